package com.alvario.easyview.settings;

import android.app.Activity;

import com.alvario.ezlib.crash.CrashHandler;

/**
 * What every screen does once its layout is set: the crash log handler goes in, once per process.
 */
public final class AppBootstrap {

    private AppBootstrap() {
    }

    public static void init(Activity activity) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            ViewerFacade.setUncaughtHandler(activity);
        }
    }
}
