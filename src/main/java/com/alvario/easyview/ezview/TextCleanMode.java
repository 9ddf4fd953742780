/*
 * Text cleanup modes coded 0 to 3; fromValue scans every constant and returns NONE for any code
 * without a match, such as -1 or 4.
 */
package com.alvario.easyview.ezview;

public enum TextCleanMode
{
    NONE(0),            //00: 사용안함
    REARRANGE(1),       //01: 행 재배치
    DELETE_LINE(2),     //02: 행 제거
    ALL(3);             //03: 전체

    private int value = 0;

    TextCleanMode(int value)
    {
        this.value = value;
    }
    public static TextCleanMode fromValue(int value) {
        for (TextCleanMode m : TextCleanMode.values()) {
            if (m.getValue() == value) return m;
        }
        return NONE;
    }

    public int getValue() {
        return value;
    }
}
