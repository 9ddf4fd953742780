/*
 * STAND-IN for the Google Drive service and its sign-in (the real SDK and account cannot be had
 * here). It serves the local folder "cloud/gdrive" under the app's files folder; signing in
 * only sets a flag that lasts while the app runs.
 */
package com.alvario.easyview.remote.cloud;

import android.content.Context;

public class GoogleDriveService extends LocalDriveService {

    public GoogleDriveService(Context context) {
        super(context, "gdrive");
    }
}
