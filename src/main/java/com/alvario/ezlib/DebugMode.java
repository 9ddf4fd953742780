package com.alvario.ezlib;

/**
 * Debug logging switch, turned on for debuggable builds.
 */
public final class DebugMode {
    public static boolean enabled = false;

    private DebugMode() {
    }

    public static void enable() {
        enabled = true;
    }
}
