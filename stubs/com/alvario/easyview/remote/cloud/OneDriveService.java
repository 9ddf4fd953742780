/*
 * STAND-IN for the OneDrive service and its sign-in (the real SDK and account cannot be had
 * here). It serves the local folder "cloud/onedrive" under the app's files folder; signing in
 * only sets a flag that lasts while the app runs.
 */
package com.alvario.easyview.remote.cloud;

import android.content.Context;

public class OneDriveService extends LocalDriveService {

    public OneDriveService(Context context) {
        super(context, "onedrive");
    }
}
