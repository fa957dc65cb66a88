package com.huawei.agconnect.crash.symbol.lib.log;

/**
 * The library's logger: each message goes to stderr with its level, so a caller's own output on
 * stdout stays apart.
 */
public final class AGCLogger {
    private AGCLogger() {
    }

    public static void info(String message) {
        log("INFO", message);
    }

    public static void debug(String message) {
        log("DEBUG", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    private static void log(String level, String message) {
        System.err.println("[" + level + "] " + message);
    }
}
