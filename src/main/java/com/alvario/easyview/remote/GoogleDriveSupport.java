package com.alvario.easyview.remote;

import android.content.Context;

import com.alvario.easyview.remote.cloud.GoogleDriveService;

/**
 * Google Drive device. The service and its sign-in are served here by the GoogleDriveService stand-in
 * (stubs/), a local folder.
 */
public class GoogleDriveSupport {

    public static boolean isSupported() {
        return true;
    }

    static GoogleDriveService open(Context context) {
        return new GoogleDriveService(context);
    }
}
