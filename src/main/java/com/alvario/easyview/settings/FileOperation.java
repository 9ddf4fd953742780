/*
 * File operation kind stored as an int code; fromCode maps any unknown code, such as -1, to COPY.
 */
package com.alvario.easyview.settings;

public enum FileOperation {
    COPY(0),
    MOVE(1),
    DELETE(2),
    ;
    private int smCode = 0;

    private FileOperation(int code) {
        smCode = code;
    }

    public static FileOperation fromCode(int code) {
        for (FileOperation eCode : FileOperation.values()) {
            if (eCode.smCode == code) {
                return eCode;
            }
        }
        return FileOperation.COPY;
    }

    public int getCode() {
        return smCode;
    }
}
