package com.alvario.easyview.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view under the viewers. The bitmap is fitted into the view and can be zoomed between
 * the minimum and maximum scale around a focus point given as a fraction of the view size.
 */
public class BaseCanvasView extends AppCompatImageView
{
    private final Matrix imageMatrix = new Matrix();
    private boolean zoomEnabled = true;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float focusX = 0.5f;
    private float focusY = 0.5f;

    public BaseCanvasView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setZoomEnabled(boolean enabled)
    {
        this.zoomEnabled = enabled;
    }

    public void setMinZoom(float min)
    {
        this.minZoom = min;
    }

    public void setMaxZoom(float max)
    {
        this.maxZoom = max;
    }

    /**
     * Sets the scale, kept between the minimum and maximum zoom, around the focus point
     * (0.5, 0.5 is the centre of the view).
     */
    public void setZoom(float scale, float fx, float fy)
    {
        this.zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        this.focusX = fx;
        this.focusY = fy;
        updateImageMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        updateImageMatrix();
    }

    /**
     * Size of the root view, used before this view is laid out.
     */
    public int getRootWidth()
    {
        View root = getRootView();
        return root != null && root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    public int getRootHeight()
    {
        View root = getRootView();
        return root != null && root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void updateImageMatrix()
    {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        imageMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        float s = zoomEnabled ? zoom : 1f;
        imageMatrix.postScale(s, s, vw * focusX, vh * focusY);
        setImageMatrix(imageMatrix);
    }
}
