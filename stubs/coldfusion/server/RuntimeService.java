/*
 * Stand-in for the host server's runtime service: where its lib and temp cache folders are. They
 * come from the system properties coldfusion.lib.dir and coldfusion.temp.cache.dir (defaults:
 * "lib" and the JVM temp folder) as canonical absolute paths.
 */
package coldfusion.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class RuntimeService {

    public String getLibDir() {
        return canonical(System.getProperty("coldfusion.lib.dir", "lib"));
    }

    public String getTempCacheDirectory() {
        return canonical(System.getProperty("coldfusion.temp.cache.dir", System.getProperty("java.io.tmpdir")));
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
