/*
 * Hanja display modes coded 0 to 3; fromValue returns the matching constant, or NONE for any other
 * code such as 4.
 */
package com.alvario.easyview.ezview;

public enum HanjaMode
{
    NONE(0),
    SPEC(1),
    HANJA(2),
    SPEC_HANJA(3);

    private int value = 0;

    HanjaMode(int value)
    {
        this.value = value;
    }
    public static HanjaMode fromValue(int value) {
        for (HanjaMode m : HanjaMode.values()) {
            if (m.getValue() == value) return m;
        }
        return NONE;
    }
    public int getValue() {
        return value;
    }
}
