package com.alvario.ezlib;

import android.graphics.Color;

/**
 * A colour split into its channels (0..255), plus colour maths on "#AARRGGBB" strings.
 */
public class ColorFilter {

    public int alpha = 255;
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    /**
     * When false the colour is read and written opaque, as "#RRGGBB".
     */
    public boolean useAlpha = true;
    private int mode = 0;

    public void setColor(int color) {
        alpha = useAlpha ? Color.alpha(color) : 255;
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
    }

    public int toColor() {
        return Color.argb(useAlpha ? clamp(alpha) : 255, clamp(red), clamp(green), clamp(blue));
    }

    public String toHexString() {
        if (useAlpha) return String.format("#%08X", toColor());
        return String.format("#%06X", toColor() & 0xFFFFFF);
    }

    /**
     * 0 keeps the channels as they are.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Brings each channel into 0..255.
     */
    public void apply() {
        alpha = clamp(alpha);
        red = clamp(red);
        green = clamp(green);
        blue = clamp(blue);
    }

    /**
     * Scales each RGB channel by factor and adds delta; alpha is kept. Returns "#AARRGGBB", or
     * the input when it is no colour.
     */
    public static String adjustBrightness(String color, float factor, int delta) {
        try {
            int c = Color.parseColor(color);
            return String.format("#%08X", Color.argb(Color.alpha(c),
                    clamp(Math.round(Color.red(c) * factor) + delta),
                    clamp(Math.round(Color.green(c) * factor) + delta),
                    clamp(Math.round(Color.blue(c) * factor) + delta)));
        } catch (Exception e) {
            return color;
        }
    }

    /**
     * Scales each RGB channel by factor (below 1 darker, above 1 lighter).
     */
    public static String adjustShade(String color, float factor) {
        return adjustBrightness(color, factor, 0);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
