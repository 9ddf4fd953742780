/*
 * Ties each thumbnail mode of the file list to an integer code, so that a stored number reads back
 * as a mode.
 */
package com.alvario.easyview.settings;

/**
 * Thumbnail mode of the file list.
 */
public enum CacheMode {
    NONE(0),
    FILE(1),
    ALL(2);

    private final int value;

    CacheMode(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0, 1 or 2, such as 7 or -1, falls back to NONE.
     */
    public static CacheMode fromValue(int value) {
        for (CacheMode m : CacheMode.values()) {
            if (m.value == value) return m;
        }
        return NONE;
    }

    public int getValue() {
        return value;
    }
}
