/*
 * Axes along which scrolling may apply: none, vertical, horizontal or all.
 */
package com.alvario.easyview.ezview;

public enum ScrollAxis
{
    NONE,
    VERT,
    HORZ,
    ALL;
}
