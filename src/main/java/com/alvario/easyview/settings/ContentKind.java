/*
 * Content kind with a stable int code read through getCode.
 */
package com.alvario.easyview.settings;

public enum ContentKind {
    AUTO(0),
    TEXT(1),
    IMAGE(2),
    ;
    private int smCode = 0;

    private ContentKind(int code) {
        smCode = code;
    }

    public int getCode() {
        return smCode;
    }
}
