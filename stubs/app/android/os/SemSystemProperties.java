/*
 * Stand-in for the device maker's framework class android.os.SemSystemProperties, which the SDK
 * does not have. It answers from the platform's android.os.SystemProperties.
 */
package android.os;

public class SemSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
