/*
 * Binds a PathListAdapter to a RecyclerView with one reusable LinearLayoutManager and lets callers
 * replace the path list or switch between horizontal and vertical layout. setPaths copies the
 * given list into the adapter and rebinds every row. setHorizontal re-orients the same manager and
 * scrolls back to the first item that was visible. The constructor starts in horizontal
 * orientation.
 */
package com.alvario.easyview.pathlist;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PathListController
{
    protected PathListAdapter adapter = null;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starts true, so a new controller lays rows out horizontally.
     */
    private boolean horizontal = true;

    public PathListController(Context context, RecyclerView recyclerView, PathListAdapter adapter) {
        this.layoutManager = new LinearLayoutManager(context);
        this.adapter = adapter;
        this.recyclerView = recyclerView;

        this.recyclerView.setAdapter(adapter);

        // Routed through setHorizontal so the layout manager is attached and oriented in one place.
        setHorizontal(this.horizontal);
    }

    public void refresh()
    {
        if (adapter==null) return;

        adapter.notifyDataSetChanged();
    }

    public void setPaths(List<String> paths)
    {
        if (adapter==null) return;

        // The entries are copied, so later changes to the caller's list do not show until setPaths
        // runs again.
        adapter.paths.clear();
        adapter.paths.addAll(paths);

        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener clickListener)
    {
        if (adapter!=null) adapter.setItemClickListener(clickListener);
    }

    public void setHorizontal(boolean horizontal)
    {
        if (recyclerView==null) return;

        this.horizontal = horizontal;

        int position = 0;
        if (recyclerView.getLayoutManager() !=null) {
            // When no layout manager is attached yet, position stays 0.
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        // Recreated only if the field was cleared; otherwise the instance made in the constructor
        // is reused.
        if (layoutManager==null) layoutManager = new LinearLayoutManager(recyclerView.getContext());

        if (this.horizontal) {
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        }

        // Attached before the scrollToPosition call, which gets the position read before the orientation change.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(position);
    }
}
