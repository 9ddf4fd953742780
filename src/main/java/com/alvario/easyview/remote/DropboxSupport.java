package com.alvario.easyview.remote;

import android.content.Context;

import com.alvario.easyview.remote.cloud.DropboxService;

/**
 * Dropbox device. The service and its sign-in are served here by the DropboxService stand-in
 * (stubs/), a local folder.
 */
public class DropboxSupport {

    public static boolean isSupported() {
        return true;
    }

    static DropboxService open(Context context) {
        return new DropboxService(context);
    }
}
