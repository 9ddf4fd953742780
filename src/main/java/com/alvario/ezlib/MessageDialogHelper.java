package com.alvario.ezlib;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A message box with a title, a body and an OK button.
 */
public class MessageDialogHelper {

    /**
     * Shows the message. With finishOnClose, closing the box also closes the activity, for a
     * message after which the screen's contents no longer hold (a restored settings file).
     */
    public static void show(Activity activity, String title, String body, boolean finishOnClose) {
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(title).setMessage(body).setPositiveButton(android.R.string.ok, null);

        if (finishOnClose)
            dlg.setOnDismissListener(d -> activity.finish());

        dlg.show();
    }
}
