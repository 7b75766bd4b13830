/*
 * Stand-in for the host server's ServiceException.
 */
package coldfusion.server;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
