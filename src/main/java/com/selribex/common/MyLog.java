package com.selribex.common;

public class MyLog {
    public static  int LEVEL = 3;
    public static  String logName = "MyLog";

    // Log output is disabled; messages are discarded.
    public static  void logWithTag(String TAG, String message, Object ... arguments) {
    }

    public static  void log(String message) {
        MyLog.logWithTag(logName, message);
    }

    public static void logError(String error, Throwable exception) {
        MyLog.logErrorWithTag(logName, exception, error);
    }

    // Log output is disabled; errors are discarded.
    public static void logErrorWithTag (String TAG, Throwable exception, String message, Object ... arguments) {
    }

    // Log output is disabled; debug messages are discarded.
    public static void d(String message) {
    }

    public static void d(String TAG, String message) {
    }

    public static void d(String TAG, String message, Throwable exception) {
    }
}
