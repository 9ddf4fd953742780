/*
 * Theme choices coded 0 to 6; fromCode maps a stored code back to a constant, and resolve turns
 * TIMED into LIGHT or DARK by the current local hour and leaves every other mode as it is.
 */
package com.alvario.easyview.theme;

import java.util.Calendar;

public enum ThemeMode
{
    LIGHT(0),
    DARK(1),
    TIMED(2),
    BLACK(3),
    PINK(4),
    BROWN(5),
    BLUE(6);

    private final int code;

    ThemeMode(int code) {
        this.code = code;
    }

    public static ThemeMode fromCode(int code) {
        // Any code outside 1 to 6, including 0, gives LIGHT.
        switch (code) {
            case 1:
                return DARK;
            case 2:
                return TIMED;
            case 3:
                return BLACK;
            case 4:
                return PINK;
            case 5:
                return BROWN;
            case 6:
                return BLUE;
            default:
                return LIGHT;
        }
    }

    public int getCode() {
        return this.code;
    }

    public ThemeMode resolve() {
        if (this.code == 2) {
            final Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // LIGHT covers hours 7 through 17: at 6:59 the hour is 6 and DARK is chosen, at 17:59
            // LIGHT is chosen, and at 18:00 DARK.
            if ((hour > 6) && (hour < 18))
                return LIGHT;
            else
                return DARK;
        } else {
            return fromCode(this.code);
        }
    }

}
