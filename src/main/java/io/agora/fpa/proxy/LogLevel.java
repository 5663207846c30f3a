/*
 * Log thresholds; getLevel gives 0 for INFO, 1 for WARN and 2 for ERROR.
 */
package io.agora.fpa.proxy;

/**
 * The native core writes log lines at or above the configured level.
 */
public enum LogLevel {
    INFO(0),
    WARN(1),
    ERROR(2);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
