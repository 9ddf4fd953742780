package com.alvario.easyview.pathlist;

/**
 * Selection values of a device strip.
 */
public class SelectConstants
{
    /** Row index meaning "no row". */
    public final int noRow = -1;
}
