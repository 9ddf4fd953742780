package com.alvario.ezlib;

/**
 * Phase of the running text decode: 0 or more while it runs, a negative code when it ended
 * (-2 stopped, -100 failed to open, -102 failed to read).
 */
public class ProgressStatus {

    private static volatile int status = 0;

    public static void set(int value) {
        status = value;
    }
}
