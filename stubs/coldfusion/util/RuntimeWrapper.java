/*
 * Stand-in for the host server's RuntimeWrapper: carries a checked exception as an unchecked one.
 */
package coldfusion.util;

public class RuntimeWrapper extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeWrapper(Throwable cause) {
        super(cause);
    }
}
