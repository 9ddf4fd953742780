/*
 * A View that paints the saturation/brightness square for the current hue. A fixed vertical
 * white-to-black gradient is multiplied by a horizontal white-to-hue gradient, giving white at
 * top-left, the pure hue at top-right and black along the bottom. setHue stores a new hue and
 * redraws.
 */
package com.alvario.easyview.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class TEzColorDialogSquare extends View {

    /**
     * Saturation and value stay at 1, so HSVToColor gives the pure hue; only hsv[0] is ever
     * changed.
     */
    final float[] hsv = {1, 1, 1};
    Paint         paint;
    Shader        shader;

    public TEzColorDialogSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("DrawAllocation")
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical gradient is built once, on the first draw, from the height measured at that
        // moment; later draws reuse it.
        if(paint == null) {
            paint = new Paint();
            shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        }
        int rgb = Color.HSVToColor(hsv);
        Shader s = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xffffffff, rgb, Shader.TileMode.CLAMP);
        // MULTIPLY combines the two gradients.
        Shader shader = new ComposeShader(this.shader, s, PorterDuff.Mode.MULTIPLY);
        paint.setShader(shader);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}
