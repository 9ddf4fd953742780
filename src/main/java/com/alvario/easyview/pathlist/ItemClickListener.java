package com.alvario.easyview.pathlist;

import android.view.View;

/**
 * Row click of a path or device list: the row's view, its position and its path string. The
 * result tells whether the click was consumed.
 */
public interface ItemClickListener
{
    boolean onItemClick(View view, int position, String path);
}
