/*
 * Logger that forwards to android.util.Log with "[CS] " added after each tag. It gates
 * infoIfSecLevel on a system property read once when the class loads.
 */
package com.samsung.wear.contacts.sync.datasource;

import android.os.SemSystemProperties;
import android.util.Log;

/**
 * Simple logger wrapper that appends "[CS] " to tags.
 * Implements the Logger interface.
 */
public class PrefixedLogger implements Logger {
    /**
     * Appended, not prepended: tag "Sync" logs as "Sync[CS] ".
     */
    private final String tagPrefix = "[CS] ";

    // infoIfSecLevel only logs when persist.log.seclevel is "1".
    private static boolean debugEnabled = false;
    /**
     * If reading the property throws, the stack trace is printed and debugEnabled stays false.
     */
    static
    {
        try
        {
            debugEnabled = "1".equals(SemSystemProperties.get("persist.log.seclevel", "0"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    @Override
    public int info(String tag, String msg) {
        return Log.i(tag + tagPrefix, msg);
    }

    @Override
    public int error(String tag, String msg) {
        return Log.e(tag + tagPrefix, msg);
    }

    @Override
    public int warning(String tag, String msg) {
        return Log.w(tag + tagPrefix, msg);
    }

    @Override
    public int debug(String tag, String msg) {
        return Log.d(tag + tagPrefix, msg);
    }

    @Override
    public int infoIfSecLevel(String tag, String msg) {
        if (debugEnabled) {
            return Log.i(tag + tagPrefix, msg);
        }
        // Returns 0 when suppressed, since nothing was written to the log.
        return 0;
    }
}
