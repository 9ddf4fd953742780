package com.alvario.easyview.settings;

/**
 * What a media button does; the value is the row in the media-button choice list.
 */
public enum ButtonTypeMapper {
    NONE(0),
    TTS(1),
    AUTO_SCROLL(2),
    PAGE_PREV(3),
    PAGE_NEXT(4),
    FILE_PREV(5),
    FILE_NEXT(6);

    private final int value;

    ButtonTypeMapper(int value) {
        this.value = value;
    }

    /** Unknown values give NONE. */
    public static ButtonTypeMapper fromValue(int value) {
        for (ButtonTypeMapper m : values()) {
            if (m.value == value) return m;
        }
        return NONE;
    }

    public int getValue() {
        return value;
    }
}
