package com.alvario.ezlib;

/**
 * Kinds of the app's own storage folders, as CommonUtils.getAppPath resolves them.
 */
public final class StoragePaths {

    public enum Kind {
        NONE
    }

    private StoragePaths() {
    }
}
