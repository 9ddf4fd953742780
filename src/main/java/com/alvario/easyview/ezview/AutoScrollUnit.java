/*
 * Auto-scroll step units coded 0 to 3; fromValue scans the constants and falls back to NONE for
 * any other code, such as 4.
 */
package com.alvario.easyview.ezview;

public enum AutoScrollUnit
{
    NONE(0),
    PIXEL(1),
    LINE(2),
    PAGE(3);

    private int value = 0;

    AutoScrollUnit(int value)
    {
        this.value = value;
    }
    public static AutoScrollUnit fromValue(int value) {
        for (AutoScrollUnit m : AutoScrollUnit.values()) {
            if (m.getValue() == value) return m;
        }
        return NONE;
    }
    public int getValue() {
        return value;
    }
}
