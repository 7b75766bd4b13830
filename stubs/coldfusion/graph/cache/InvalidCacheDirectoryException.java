/*
 * Stand-in for the host server's InvalidCacheDirectoryException: a chart cache path that is not a
 * folder.
 */
package coldfusion.graph.cache;

public class InvalidCacheDirectoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidCacheDirectoryException(String cacheDir) {
        super("Invalid chart cache directory: " + cacheDir);
    }
}
