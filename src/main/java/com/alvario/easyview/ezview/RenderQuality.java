/*
 * Rendering quality levels, NORMAL or HIGH, compared by constant identity.
 */
package com.alvario.easyview.ezview;

public enum RenderQuality
{
    NORMAL(0),
    HIGH(1);

    RenderQuality(int value)
    {
    }
}
