package com.alvario.ezlib;

/**
 * The storage session of the running app: active from start until released on exit.
 */
public final class AppSession {
    private static volatile boolean active = true;

    private AppSession() {
    }

    public static void release() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }
}
