/*
 * Image tone choices coded 0 to 3; fromValue returns AUTO for any other code, such as 4.
 */
package com.alvario.easyview.ezview;

public enum ImageTone
{
    AUTO(0),
    AUTO_2(1),
    BLACK(2),
    WHITE(3);

    private int value = 0;

    ImageTone(int value)
    {
        this.value = value;
    }
    public static ImageTone fromValue(int value) {
        for (ImageTone m : ImageTone.values()) {
            if (m.value == value) return m;
        }
        return AUTO;
    }
}
