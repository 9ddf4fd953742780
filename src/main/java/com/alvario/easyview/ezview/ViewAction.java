/*
 * Actions a touch area can trigger, each with a fixed int code from 0 to 13;
 * BaseViewer.resolveTouchArea obtains one of these from ViewerFacade for a touch event.
 */
package com.alvario.easyview.ezview;

// TouchArea 기능 열거형
public enum ViewAction
{
    NONE              (0),
    PAGE_PREV         (1),
    PAGE_NEXT         (2),
    VIEW_OPTION       (3),
    OPTION            (4),
    ZOOM              (5),
    ROTATE_LEFT       (6),
    ROTATE_RIGHT      (7),
    TTS_PLAY_PAUSE    (8),
    FILE_DELETE       (9),
    APP_EXIT          (10),
    FILE_PREV         (11),
    FILE_NEXT         (12),
    AUTO_SCROLL       (13);

    private int value = 0;

    ViewAction(int value)
    {
        this.value = value;
    }
    /**
     * A linear scan over all constants; a code outside 0 to 13, such as 14 or -1, gives NONE.
     */
    public static ViewAction fromValue(int value)
    {
        for (ViewAction m : ViewAction.values()) {
            if (m.getValue() == value) return m;
        }

        return NONE;
    }
    public int getValue() {
        return value;
    }

}
