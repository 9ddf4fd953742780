package com.alvario.easyview.ezview;

//제스처 방향 열거형
public enum SwipeDirection
{
    /**
     * There are no numeric codes; the ordinals follow declaration order.
     */
    LEFT_RIGHT,
    RIGHT_LEFT,
    UP_DOWN,
    DOWN_UP;
}
