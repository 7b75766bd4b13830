/*
 * Stand-in for the host server's RB: a message from the bundle RB in a class's own package, read
 * through that class's loader.
 */
package coldfusion.util;

import java.util.ResourceBundle;

public class RB {

    public static String getString(Class<?> cls, String key) {
        return ResourceBundle.getBundle(cls.getPackageName() + ".RB", java.util.Locale.getDefault(), cls.getClassLoader())
                .getString(key);
    }
}
