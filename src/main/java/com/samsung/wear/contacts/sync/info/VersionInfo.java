/*
 * Single, lazily created instance that stores a caller-supplied string; getVersion returns the
 * fixed string "2.10".
 */
package com.samsung.wear.contacts.sync.info;

public class VersionInfo {
    private String value;

    private static class VersionHolder {
        static VersionInfo instance = new VersionInfo();
    }

    public static VersionInfo getInstance() {
        return VersionHolder.instance;
    }

    public void setValue(String value) {
        VersionHolder.instance.value = value;
    }

    public String getVersion() {
        return "2.10";
    }
}
