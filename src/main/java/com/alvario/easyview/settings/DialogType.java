package com.alvario.easyview.settings;

/**
 * Kinds of the in-screen dialog: leave the app, open the last file, open the next file, open as
 * text or image.
 */
public enum DialogType {
    APP_EXIT,
    OPEN_LAST,
    OPEN_NEXT,
    OPEN_TEXT_SELECT
}
