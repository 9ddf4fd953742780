/*
 * Names the word-wrap modes, each tied to a fixed int code (CHAR 0, ENG_WORD 1, ALL_WORD 2);
 * fromValue finds a mode by a linear search over those codes.
 */
package com.alvario.easyview.ezview;

public enum WordWrapType
{
    CHAR(0),
    ENG_WORD(1),
    ALL_WORD(2);

    private int value = 0;

    WordWrapType(int value)
    {
        this.value = value;
    }
    /**
     * Unknown values fall back to ENG_WORD.
     */
    public static WordWrapType fromValue(int value) {
        for (WordWrapType m : WordWrapType.values()) {
            if (m.getValue() == value) return m;
        }
        return ENG_WORD;
    }
    public int getValue() {
        return value;
    }
}
