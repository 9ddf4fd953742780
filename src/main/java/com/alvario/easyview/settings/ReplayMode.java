/*
 * Replay setting stored as an int code; fromCode returns NONE for any code other than 0 or 1.
 */
package com.alvario.easyview.settings;

public enum ReplayMode {
    NONE(0),
    REWIND(1),
    ;
    private int smCode = 0;

    private ReplayMode(int code) {
        smCode = code;
    }
    public static ReplayMode fromCode(int code) {
        for (ReplayMode eCode : ReplayMode.values()) {
            if (eCode.smCode == code) {
                return eCode;
            }
        }
        return ReplayMode.NONE;
    }

    public int getCode() {
        return smCode;
    }
}
