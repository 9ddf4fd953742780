/*
 * Finds the permissions not yet held and asks the system only for those. If the system says a
 * rationale is due for any of them, it first shows a dialog that cannot be cancelled, and its OK
 * button sends the request. The answer comes back through the activity, which must pass it on to
 * onResult so the flag can be set. Once true, granted never turns false again.
 */
package com.alvario.ezlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions a screen needs, after a rationale dialog when the system says
 * one is due. Granted once every permission is held or one of them was allowed.
 */
public class PermissionRequester {

    public static final int REQUEST_CODE = 30001;

    private final int titleRes;
    private final int msgRes;
    /**
     * True when request found nothing missing or when onResult saw any grant; nothing in this
     * class resets it.
     */
    private boolean granted = false;

    public PermissionRequester(Activity activity, int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    public void request(Activity activity, List<String> permissions) {
        List<String> missing = new ArrayList<>();
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // The rationale flags are ORed together, so one due rationale puts the dialog in
                // front of the whole request.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            granted = true;
            return;
        }
        // Held as a final array because the dialog's OK callback runs the request later.
        final String[] asked = missing.toArray(new String[0]);
        if (rationale) {
            new AlertDialog.Builder(activity)
                    .setTitle(titleRes)
                    .setMessage(msgRes)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE))
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
        }
    }

    public void onResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        for (int result : grantResults) {
            // Any single grant counts, so with two asked and one refused, granted still becomes
            // true.
            if (result == PackageManager.PERMISSION_GRANTED) granted = true;
        }
    }

    public boolean isGranted() {
        return granted;
    }
}
