package com.alvario.easyview.remote;

import android.content.Context;

import com.alvario.easyview.remote.cloud.OneDriveService;

/**
 * OneDrive device. The service and its sign-in are served here by the OneDriveService stand-in
 * (stubs/), a local folder; OneDriveApi is what the main screen calls.
 */
public class OneDriveSupport {

    public static boolean isSupported() {
        return true;
    }

    static OneDriveService open(Context context) {
        return new OneDriveService(context);
    }
}
