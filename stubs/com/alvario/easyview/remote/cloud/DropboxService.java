/*
 * STAND-IN for the Dropbox service and its sign-in (the real SDK and account cannot be had
 * here). It serves the local folder "cloud/dropbox" under the app's files folder; signing in
 * only sets a flag that lasts while the app runs.
 */
package com.alvario.easyview.remote.cloud;

import android.content.Context;

public class DropboxService extends LocalDriveService {

    public DropboxService(Context context) {
        super(context, "dropbox");
    }
}
