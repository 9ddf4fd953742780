package com.alvario.easyview.ezview;

/**
 * The viewer that owns the media session: AUTO when none does.
 */
public enum AudioFocusMode
{
    AUTO,
    TEXT,
    IMAGE
}
