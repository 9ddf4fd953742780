/*
 * Reading order stored as code 0 or 1; fromValue scans the constants and returns LEFT_RIGHT for
 * any other code, such as 2.
 */
package com.alvario.easyview.ezview;

public enum ReadingDirection
{
    LEFT_RIGHT(0),                  //좌→우 읽기
    RIGHT_LEFT(1);                  //우→좌 읽기

    private int value = 0;

    ReadingDirection(int value)
    {
        this.value = value;
    }
    public static ReadingDirection fromValue(int value) {
        for (ReadingDirection m : ReadingDirection.values()) {
            if (m.getValue() == value) return m;
        }
        return LEFT_RIGHT;
    }

    public int getValue() {
        return value;
    }
}
