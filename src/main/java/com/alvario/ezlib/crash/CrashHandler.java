package com.alvario.ezlib.crash;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to crash.log in the app's files folder, then hands it on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final File logFile;

    public CrashHandler(Activity activity) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        logFile = new File(activity.getApplicationContext().getFilesDir(), "crash.log");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println("--- " + new java.util.Date() + " in " + thread.getName());
            error.printStackTrace(out);
        } catch (Exception ignored) {
        }
        if (previous != null) previous.uncaughtException(thread, error);
    }

    /** Shows an error report to the user. */
    public static void showReport(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
