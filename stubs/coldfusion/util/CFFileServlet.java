/*
 * Stand-in for the host server's CFFileServlet: only its clean-up of a temp cache folder.
 */
package coldfusion.util;

import java.io.File;

public class CFFileServlet {

    /** Deletes the files in dir that are older than the given minutes. */
    public static void cleanupTempCache(File dir, int minutes) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - minutes * 60_000L;
        for (File file : files) {
            if (file.lastModified() < oldest) {
                IOUtils.delete(file);
            }
        }
    }
}
