/*
 * Stand-in for the host server's IOUtils.
 */
package coldfusion.util;

import java.io.File;

public class IOUtils {

    public static boolean delete(File file) {
        return file.delete();
    }
}
