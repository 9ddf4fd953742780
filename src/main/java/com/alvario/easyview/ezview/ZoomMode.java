/*
 * Zoom fitting modes coded 0 to 5; fromValue scans all constants and returns NONE for any other
 * code, such as 6 or -1.
 */
package com.alvario.easyview.ezview;

public enum ZoomMode
{
    NONE(0),        //Z.원본크기
    AUTO(1),        //A.전체맞춤
    HALF(2),        //A2.절반맞춤
    FIT_WIDTH(3),   //B.폭맞춤
    FIT_HEIGHT(4),  //C.높이맞춤
    TWO_PAGE(5);    //D.가로2페이지

    private int value = 0;

    ZoomMode(int value)
    {
        this.value = value;
    }
    public static ZoomMode fromValue(int value) {
        for (ZoomMode m : ZoomMode.values()) {
            if (m.getValue() == value) return m;
        }
        return NONE;
    }
    public int getValue() {
        return value;
    }
}
