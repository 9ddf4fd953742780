/*
 * Transition and page-move kinds coded from -1 to 10; fromValue maps -1 to NONE but falls back to
 * TOP_BOTTOM for any unknown code, such as 11.
 */
package com.alvario.easyview.ezview;

public enum PageTransition
{
    NONE(-1),
    TOP_BOTTOM(0),
    TOP_BOTTOM_REVERSE(1),
    LEFT_RIGHT(2),
    LEFT_RIGHT_REVERSE(3),
    NEXT_PAGE(4),
    DRAG_VERT(5),
    DRAG_HORZ(6),

    USER_TOUCH(7),
    PAGE_MOVE(8),
    SCROLL(9),
    FLING(10);

    private int value = 0;

    PageTransition(int value)
    {
        this.value = value;
    }
    public static PageTransition fromValue(int value) {
        for (PageTransition m : PageTransition.values()) {
            if (m.value == value) return m;
        }
        return TOP_BOTTOM;
    }
}
