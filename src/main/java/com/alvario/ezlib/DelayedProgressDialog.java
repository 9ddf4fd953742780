/*
 * Shows a non-cancelable progress dialog only after a delay, so work that ends first never shows
 * one. show posts a delayed task to the main looper. close sets a flag that this task checks,
 * cancels the task and posts the dismiss, so close and setMessage can both be called from any
 * thread. The static active flag follows the latest show or close call across all instances.
 */
package com.alvario.ezlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that appears only once its delay has passed, so short tasks show none.
 */
public class DelayedProgressDialog {
    /** True while a dialog is waiting or showing. */
    public static boolean active = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressDialog dialog;
    private final long delayMillis;
    private boolean closed = false;
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            // The closed flag is checked again here in case close ran after the task was already
            // dispatched; any exception from show is swallowed so that the main thread keeps
            // running.
            if (closed) return;
            try {
                dialog.show();
            } catch (Exception ignored) {
            }
        }
    };

    private DelayedProgressDialog(Context context, String title, String message, long delayMillis) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        if (title != null && !title.isEmpty()) dialog.setTitle(title);
        dialog.setMessage(message);
        this.delayMillis = delayMillis;
    }

    /** Creates the dialog and starts its delay. */
    public static DelayedProgressDialog create(Context context, String title, String message, long delayMillis) {
        DelayedProgressDialog d = new DelayedProgressDialog(context, title, message, delayMillis);
        d.show();
        return d;
    }

    public void show() {
        closed = false;
        active = true;
        // Removing a pending task first restarts the delay instead of queueing a second show.
        handler.removeCallbacks(showTask);
        if (dialog.isShowing()) return;
        // A negative delay is clamped to zero, so the dialog then shows on the next pass of the
        // main loop.
        handler.postDelayed(showTask, Math.max(0L, delayMillis));
    }

    public void setMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(message);
            }
        });
    }

    public void close() {
        closed = true;
        active = false;
        handler.removeCallbacks(showTask);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog.isShowing()) dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
