package com.alvario.easyview.pathlist;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds a PathListAdapter to a RecyclerView and keeps one linear layout manager whose orientation
 * can be switched.
 */
public class PathListController
{
    protected PathListAdapter adapter = null;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean vertical = true;

    public PathListController(Context context, RecyclerView recyclerView, PathListAdapter adapter) {
        this.layoutManager = new LinearLayoutManager(context);
        this.adapter = adapter;
        this.recyclerView = recyclerView;

        this.recyclerView.setAdapter(adapter);

        // Routed through setVertical so the layout manager is attached and oriented in one place.
        setVertical(this.vertical);
    }

    public void refresh()
    {
        if (adapter==null) return;

        adapter.notifyDataSetChanged();
    }

    public void setPaths(List<String> paths)
    {
        if (adapter==null) return;

        // The list is cleared before addAll runs, so a null argument throws after the old paths
        // are already gone.
        adapter.paths.clear();
        adapter.paths.addAll(paths);

        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener clickListener)
    {
        if (adapter!=null) adapter.setItemClickListener(clickListener);
    }

    public void setVertical(boolean vertical)
    {
        if (recyclerView==null) return;

        this.vertical = vertical;

        // Stays 0 when no layout manager was attached yet.
        int position = 0;
        if (recyclerView.getLayoutManager() !=null) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        if (layoutManager==null) layoutManager = new LinearLayoutManager(recyclerView.getContext());

        if (this.vertical) {
            ((LinearLayoutManager) layoutManager).setOrientation(0);
        } else {
            ((LinearLayoutManager) layoutManager).setOrientation(1);
        }

        // Attached before the scrollToPosition call, which gets the position read before the orientation change.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(position);
    }
}
