/*
 * Stand-in for the host server's NeoException, the base of its runtime errors.
 */
package coldfusion.runtime;

public class NeoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }
}
