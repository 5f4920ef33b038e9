package com.app.notify;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class ErrorLogger {
    private static final String TAG = "TradeSDK";
    private static int level = Log.VERBOSE;
    private static File logFile = null;
    private static int maxFiles;
    private static long maxBytes;

    // Also writes the lines to <name>.log in the app's files, keeping up to maxFiles files of
    // at most maxSizeMb megabytes each (<name>.log, <name>.log.1, ...)
    public static synchronized void init(Context context, String name, int maxFiles, int maxSizeMb) {
        ErrorLogger.logFile = new File(context.getFilesDir(), name + ".log");
        ErrorLogger.maxFiles = maxFiles;
        ErrorLogger.maxBytes = maxSizeMb * 1024L * 1024L;
    }

    // Only lines at or above this android.util.Log priority are printed
    public static synchronized void setLevel(int priority) {
        level = priority;
    }

    public static void log(String message) {
        print(Log.DEBUG, message);
    }

    public static void log(Throwable e) {
        print(Log.ERROR, Log.getStackTraceString(e));
    }

    public static void warn(String message) {
        print(Log.WARN, message);
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    private static synchronized void print(int priority, String message) {
        if (priority < level) {
            return;
        }
        Log.println(priority, TAG, String.valueOf(message));
        if (logFile == null) {
            return;
        }
        if (logFile.length() > maxBytes) {
            for (int i = maxFiles - 1; i > 0; i--) {
                new File(logFile.getPath() + (i > 1 ? "." + (i - 1) : "")).renameTo(new File(logFile.getPath() + "." + i));
            }
            logFile.delete();
        }
        try {
            Writer out = new FileWriter(logFile, true);
            try {
                out.write(priority + " " + message + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + logFile, e);
        }
    }
}
