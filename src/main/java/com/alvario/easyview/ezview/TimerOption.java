/*
 * Timer presets coded 0 to 4; fromValue scans every constant and returns NONE for any code without
 * a match, such as 5 or -1.
 */
package com.alvario.easyview.ezview;

public enum TimerOption
{
    NONE(0),      //0. 없음
    MIN_30(1),    //1. 30분
    MIN_60(2),    //2. 60분
    MIN_90(3),    //3. 90분
    HOUR_2(4);    //4. 2시간

    private int value = 0;

    TimerOption(int value)
    {
        this.value = value;
    }
    public static TimerOption fromValue(int value) {
        for (TimerOption m : TimerOption.values()) {
            if (m.getValue() == value) return m;
        }
        return NONE;
    }
    public int getValue() {
        return value;
    }
}
