/*
 * Confirmation setting stored as an int code; fromCode searches all values and maps any unknown
 * code, such as 7, to NONE.
 */
package com.alvario.easyview.settings;

public enum ConfirmPolicy {
    NONE(0),
    CONFIRM(1),
    NO_ASK(2),
    ;
    private int smCode = 0;

    private ConfirmPolicy(int code) {
        smCode = code;
    }

    public static ConfirmPolicy fromCode(int code) {
        for (ConfirmPolicy eCode : ConfirmPolicy.values()) {
            if (eCode.smCode == code) {
                return eCode;
            }
        }
        return ConfirmPolicy.NONE;
    }

    public int getCode() {
        return smCode;
    }
}
