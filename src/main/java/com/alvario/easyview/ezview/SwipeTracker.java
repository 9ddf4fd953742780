package com.alvario.easyview.ezview;

import android.graphics.PointF;

/**
 * Tracks a swipe from its start point to its current point and tells along which axis it
 * moves. A swipe moves along the axis on which it travelled farther.
 */
public class SwipeTracker
{
    private final PointF start = new PointF();
    private final PointF end = new PointF();

    public void setPoints(float x1, float y1, float x2, float y2)
    {
        start.set(x1, y1);
        end.set(x2, y2);
    }

    /**
     * Records the current point of a drag that began at the start point.
     */
    public void track(PointF current, PointF begin)
    {
        setPoints(begin.x, begin.y, current.x, current.y);
    }

    public boolean isAxis(ScrollAxis axis)
    {
        return getAxis() == axis;
    }

    /**
     * True when the swipe moves along the axis and has travelled farther than distance on it.
     */
    public boolean hasMoved(ScrollAxis axis, float distance)
    {
        if (!isAxis(axis)) return false;
        float moved = axis == ScrollAxis.HORZ ? Math.abs(end.x - start.x) : Math.abs(end.y - start.y);
        return moved > distance;
    }

    private ScrollAxis getAxis()
    {
        float dx = Math.abs(end.x - start.x);
        float dy = Math.abs(end.y - start.y);
        if (dx == 0 && dy == 0) return ScrollAxis.NONE;
        return dx > dy ? ScrollAxis.HORZ : ScrollAxis.VERT;
    }
}
