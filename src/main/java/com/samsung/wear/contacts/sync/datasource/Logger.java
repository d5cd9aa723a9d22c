package com.samsung.wear.contacts.sync.datasource;

/**
 * Interface for logging operations.
 */
public interface Logger {
    /**
     * Check if logging is enabled for the given tag and level.
     */
    boolean isLoggable(String tag, int level);

    /**
     * Log an info message.
     */
    int info(String tag, String message);

    /**
     * Log an error message.
     */
    int error(String tag, String message);

    /**
     * Log a warning message.
     */
    int warning(String tag, String message);

    /**
     * Log a debug message.
     */
    int debug(String tag, String message);

    /**
     * Log an info message only when security logging is enabled.
     */
    int infoIfSecLevel(String tag, String message);
}
