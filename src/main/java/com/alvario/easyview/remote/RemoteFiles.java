package com.alvario.easyview.remote;

import android.content.Context;
import android.os.Handler;

import com.alvario.easyview.settings.ViewerFacade;

import java.io.File;
import java.util.Collections;

/**
 * Deletes one path. A local file or folder goes at once and the result is returned; a remote
 * path is handed to NetTransfer, which reports to the handler (5030 / 5039).
 */
public class RemoteFiles {

    public boolean delete(Context context, Handler handler, String path) {
        if (NetTransfer.deviceOf(path) != null) {
            ViewerFacade.getDownloadState().deleteFiles(context, handler, Collections.singletonList(path));
            return true;
        }
        return NetTransfer.deleteLocal(new File(path));
    }
}
