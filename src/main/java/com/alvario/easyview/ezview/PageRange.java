/*
 * Scope of a page operation: the current page or all pages.
 */
package com.alvario.easyview.ezview;

public enum PageRange
{
    PAGE_CUR(0),
    PAGE_ALL(1);

    PageRange(int value)
    {
    }
}
