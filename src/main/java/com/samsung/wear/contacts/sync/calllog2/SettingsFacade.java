/*
 * Static logging front that forwards each call, with tag and message unchanged, to one shared
 * PrefixedLogger and returns that logger's result.
 */
package com.samsung.wear.contacts.sync.calllog2;

import com.samsung.wear.contacts.sync.datasource.Logger;
import com.samsung.wear.contacts.sync.datasource.PrefixedLogger;

public class SettingsFacade {

    // Lazily initialised holder for the shared logger instance
    private static class DefaultStoreHolder {

        private static Logger instance = new PrefixedLogger();
    }

    public static int debug(String tag, String message) {
        return store().debug(tag, message);
    }

    public static int info(String tag, String message) {
        return store().info(tag, message);
    }

    public static boolean isLoggable(String tag, int level) {
        return store().isLoggable(tag, level);
    }

    public static int infoIfSecLevel(String tag, String message) {
        return store().infoIfSecLevel(tag, message);
    }

    public static int error(String tag, String message) {
        return store().error(tag, message);
    }

    public static int warning(String tag, String message) {
        return store().warning(tag, message);
    }

    private static Logger store() {
        return DefaultStoreHolder.instance;
    }
}
