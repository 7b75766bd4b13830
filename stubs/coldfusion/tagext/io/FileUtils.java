/*
 * Stand-in for the host server's FileUtils: writes and reads whole files.
 */
package coldfusion.tagext.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    /** Writes the bytes to the file; the host's page context, the third argument, is not needed. */
    public static void writeFile(String path, byte[] bytes, Object pageContext) throws IOException {
        Files.write(Path.of(path), bytes);
    }

    public static byte[] readBinaryFile(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }
}
