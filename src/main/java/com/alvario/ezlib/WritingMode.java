package com.alvario.ezlib;

public enum WritingMode
{
    AUTO(0),
    HORZ(1),
    VERT_RTL(2),
    VERT_LTR(3);

    private int value = 0;

    WritingMode(int value)
    {
        this.value = value;
    }
    /**
     * Unknown values fall back to AUTO.
     */
    public static WritingMode fromValue(int value) {
        for (WritingMode m : WritingMode.values()) {
            if (m.getValue() == value) return m;
        }
        return AUTO;
    }
    public int getValue() {
        return value;
    }
}
