/*
 * Stand-in for the host server's VFSFileFactory: a plain file for a path.
 */
package coldfusion.vfs;

import java.io.File;

public class VFSFileFactory {

    public static File getFileObject(String path) {
        return new File(path);
    }
}
