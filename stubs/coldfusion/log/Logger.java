/*
 * Stand-in for the host server's Logger: hands each message on to java.util.logging.
 */
package coldfusion.log;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger log;

    Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void error(String message) {
        log.severe(message);
    }

    public void error(String message, Throwable th) {
        log.log(Level.SEVERE, message, th);
    }

    public void warn(String message) {
        log.warning(message);
    }
}
