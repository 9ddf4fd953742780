/*
 * Kinds of content a viewer handles: images or a ZIP archive.
 */
package com.alvario.easyview.ezview;

public enum ContentKind
{
    IMAGE(0),
    ZIP(1);

    ContentKind(int value)
    {
    }
}
