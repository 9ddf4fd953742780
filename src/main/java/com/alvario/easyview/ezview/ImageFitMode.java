/*
 * Image placement modes coded 0 to 4, with fromValue falling back to TILE; value is declared last,
 * yet its initializer runs before the constructor body, so each constant keeps its code.
 */
package com.alvario.easyview.ezview;

public enum ImageFitMode
{
    TILE(0),        //타일 모드
    STRETCH(1),     //화면맞춤: 확대/축소
    CENTER(2),      //가운데 정렬
    TOP(3),
    BOTTOM(4);

    ImageFitMode(int value)
    {
        this.value = value;
    }
    public static ImageFitMode fromValue(int value) {
        for (ImageFitMode m : ImageFitMode.values()) {
            if (m.getValue() == value) return m;
        }
        return TILE;
    }
    private int value = 0;

    public int getValue() {
        return value;
    }
}
