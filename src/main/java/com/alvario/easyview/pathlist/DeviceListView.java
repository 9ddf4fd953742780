/*
 * Drives a horizontal RecyclerView whose adapter, DeviceList, keeps the device strings in its
 * items list. The outer class edits that list directly and then calls refresh or a notify method,
 * because the adapter sees no change by itself. Each row is bound by parsing its string with
 * CacheType.fromPath. The holder's click handlers read the row's current adapter position and pass
 * the view, that position and its string to the listeners set on the outer class.
 */
package com.alvario.easyview.pathlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Horizontal strip of remote devices; each row is a device's CacheType string and shows the
 * device's icon and name.
 */
public class DeviceListView
{
    private final RecyclerView recyclerView;
    private final SelectConstants selectConstants;
    private final DeviceList deviceList = new DeviceList();
    private ItemClickListener clickListener;
    private ItemClickListener longClickListener;

    public DeviceListView(Context context, RecyclerView recyclerView, SelectConstants selectConstants)
    {
        this.recyclerView = recyclerView;
        this.selectConstants = selectConstants;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(deviceList);
    }

    public void setItemClickListener(ItemClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClick(ItemClickListener longClickListener)
    {
        this.longClickListener = longClickListener;
    }

    public DeviceList getDeviceList()
    {
        return deviceList;
    }

    public void clear()
    {
        // Does not notify the adapter; call refresh afterwards so the strip drops the rows.
        deviceList.items.clear();
    }

    public void addItem(String device, boolean refresh)
    {
        deviceList.items.add(device);
        // Passing false lets a caller add many devices and refresh once at the end.
        if (refresh) refresh();
    }

    public void refresh()
    {
        deviceList.notifyDataSetChanged();
    }

    /**
     * Swaps the rows at from and to, as the device list itself was swapped.
     */
    public void notifyMoved(int from, int to)
    {
        // Out-of-range indices are ignored. Both positions are reported as changed rather than
        // moved, so each row is rebound in place: swapping 0 and 2 of [A, B, C] gives [C, B, A]
        // with rows 0 and 2 redrawn.
        if (from < 0 || to < 0 || from >= getCount() || to >= getCount()) return;
        Collections.swap(deviceList.items, from, to);
        deviceList.notifyItemChanged(from);
        deviceList.notifyItemChanged(to);
    }

    public int getCount()
    {
        return deviceList.items.size();
    }

    public int getLastIndex()
    {
        return getCount() - 1;
    }

    public void scrollTo(int index)
    {
        // Indices at or below selectConstants.noRow leave the scroll position as it is.
        if (index > selectConstants.noRow) recyclerView.scrollToPosition(index);
    }

    public class DeviceList extends RecyclerView.Adapter<DeviceList.DeviceViewHolder>
    {
        public final List<String> items = new ArrayList<>();

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position)
        {
            CacheType device = CacheType.fromPath(items.get(position));
            // When fromPath returns null the row is left as it is.
            if (device == null) return;
            holder.name.setText(device.getName());
            // The icon is looked up through ButtonStyler by the name the facade gives for the
            // device type, with "dark" passed as the variant.
            holder.icon.setImageResource(ButtonStyler.getDrawableId(holder.icon.getContext(), ViewerFacade.getDeviceIcon(device.getType()), "dark"));
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder
        {
            final ImageView icon;
            final TextView name;

            DeviceViewHolder(View view)
            {
                super(view);
                icon = view.findViewById(R.id.imgDeviceIcon);
                name = view.findViewById(R.id.txtDeviceName);
                view.setOnClickListener(v -> {
                    // The position is read at click time, so a row swapped since binding reports
                    // its current item. getBindingAdapterPosition is negative (NO_POSITION) while
                    // the adapter has pending changes, and such clicks are dropped.
                    int position = getBindingAdapterPosition();
                    if (clickListener != null && position >= 0) clickListener.onItemClick(v, position, items.get(position));
                });
                view.setOnLongClickListener(v -> {
                    int position = getBindingAdapterPosition();
                    // The long click counts as consumed only when a listener is set and returns
                    // true; a false result lets the view's normal long-press handling go on.
                    return longClickListener != null && position >= 0 && longClickListener.onItemClick(v, position, items.get(position));
                });
            }
        }
    }
}
