package com.alvario.easyview;

/**
 * Literal attribute id, not looked up by name at run time.
 */
public final class ResourceIds {
    // attribute resource ids
    public static final int[] IDS = {
            2130969157
    };
}
