package com.alvario.ezlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alvario.easyview.settings.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File list over an ExpandableListView. Entries (CacheFileHelper strings) are grouped by their
 * path: a path met once is a plain row, a path met several times (bookmarks, search hits) becomes
 * a header row with the entries as its children. The screen binds the rows and gets the clicks
 * through its Listener.
 */
public class FileListAdapter extends BaseExpandableListAdapter {

    public interface Listener {
        /** A new group: the listener adds it with addGroup. */
        void onFileListExpanded(FileListAdapter helper, String groupPath, boolean groupExpand, List<String> childList, HashMap<String, List<String>> childMap);

        /** A tap on a group row; false lets a header row expand or collapse. */
        boolean onFileItemClick(FileListAdapter helper, View v, String group, int groupPosition, long groupId);

        /** The row's menu icon or size text was tapped. */
        boolean onFileGroupMenu(FileListAdapter helper, View v, String group, int groupPosition, int childPosition, long childId);

        /** A long press on a plain row or a child row. */
        boolean onFileItemLongClick(FileListAdapter helper, View v, String group, int groupPosition, long groupId);

        void bindGroupViewWithIcon(FileListAdapter helper, String group, int groupPosition, boolean groupExpand, View convertView, ViewGroup parentView);

        void bindGroupView(FileListAdapter helper, String group, int groupPosition, int childPosition, boolean groupExpand, View convertView, ViewGroup parentView);

        /** A tap on a child row. */
        boolean onFileGroupLongClick(FileListAdapter helper, View v, String group, int groupPosition, int childPosition, long childPositionId);

        /** A long press on a header row. */
        boolean onFileHeaderClick(FileListAdapter helper, View v, String group);
    }

    private final Activity activity;
    private final ExpandableListView listView;
    private final int groupLayout;
    private final int childLayout;
    private Listener listener;

    private final List<String> paths = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final HashMap<String, List<String>> childMap = new HashMap<>();
    private final HashMap<String, String> groupNames = new HashMap<>();
    private final Set<String> checked = new HashSet<>();

    private boolean showChecks;
    private boolean checkable = false;
    private boolean menuVisible = true;
    private boolean treeExpanded = true;
    private boolean busy = false;
    private String sortMode = "";
    private int lastPosition = -1;

    /** The folder the list shows, as the screen last set it. */
    public String currentPath = "";

    public FileListAdapter(Activity activity, ExpandableListView listView, boolean showChecks, int groupLayout, int childLayout) {
        this.activity = activity;
        this.listView = listView;
        this.showChecks = showChecks;
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;

        listView.setAdapter(this);
        listView.setOnGroupClickListener((parent, v, groupPos, id) -> {
            lastPosition = getFlatPosition(groupPos, -1);
            if (this.showChecks && checkable && !isGroupRow(groupPos)) {
                setSelected(groupPos, -1, !isSelected(groupPos, -1));
                return true;
            }
            return listener != null && listener.onFileItemClick(this, v, getItemAt(groupPos, -1), groupPos, id);
        });
        listView.setOnChildClickListener((parent, v, groupPos, childPos, id) -> {
            lastPosition = getFlatPosition(groupPos, childPos);
            if (this.showChecks && checkable) {
                setSelected(groupPos, childPos, !isSelected(groupPos, childPos));
                return true;
            }
            return listener != null && listener.onFileGroupLongClick(this, v, getItemAt(groupPos, childPos), groupPos, childPos, id);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (listener == null) return false;
            long packed = listView.getExpandableListPosition(position);
            int groupPos = ExpandableListView.getPackedPositionGroup(packed);
            int childPos = -1;
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                childPos = ExpandableListView.getPackedPositionChild(packed);
            } else if (isGroupRow(groupPos)) {
                return listener.onFileHeaderClick(this, view, getItemAt(groupPos, -1));
            }
            lastPosition = position;
            return listener.onFileItemLongClick(this, view, getItemAt(groupPos, childPos), groupPos, id);
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The listener for the row menu. Tabs 0 to 3 all offer a row menu whatever the screen passed
     * to setMenuVisible, so the flag does not gate it.
     */
    public Listener getItemListener() {
        return listener;
    }

    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    // Entries ----------------------------------------------------------------

    public void addPath(String path) {
        paths.add(path);
        addToGroup(path);
    }

    private void addToGroup(String path) {
        CacheFileHelper entry = CacheFileHelper.parse(path);
        String key = entry != null ? entry.getPath() : path;
        if (!childMap.containsKey(key)) {
            if (listener != null) {
                listener.onFileListExpanded(this, key, treeExpanded, groups, childMap);
            } else {
                addGroup(key, key);
            }
        }
        List<String> children = childMap.get(key);
        if (children != null) children.add(path);
    }

    /**
     * Adds a group under key; name is what its header row shows.
     */
    public void addGroup(String key, String name) {
        if (childMap.containsKey(key)) return;
        groups.add(key);
        childMap.put(key, new ArrayList<>());
        groupNames.put(key, name);
    }

    public void clear() {
        paths.clear();
        groups.clear();
        childMap.clear();
        groupNames.clear();
        checked.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return paths.size();
    }

    public String getPathAt(int index) {
        if (index < 0 || index >= paths.size()) return "";
        return paths.get(index);
    }

    /**
     * Index of the first entry whose path, display path or file name gives key, or -1.
     */
    public int indexOf(String key) {
        if (key == null || key.isEmpty()) return -1;
        for (int i = 0; i < paths.size(); i++) {
            CacheFileHelper entry = CacheFileHelper.parse(paths.get(i));
            if (entry == null) continue;
            String path = PathUtil.getDisplayName(activity, entry.getPath());
            if (key.equalsIgnoreCase(CommonUtils.toKey(path))
                    || key.equalsIgnoreCase(CommonUtils.normalizePath(path))
                    || key.equalsIgnoreCase(CommonUtils.toKey(CommonUtils.getFileName(path)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The entry of a row; childPos -1 is the group row (a header row gives its group's name).
     */
    public String getItemAt(int groupPos, int childPos) {
        if (groupPos < 0 || groupPos >= groups.size()) return "";
        List<String> children = childMap.get(groups.get(groupPos));
        if (childPos < 0) {
            if (children != null && children.size() == 1) return children.get(0);
            return groupNames.get(groups.get(groupPos));
        }
        if (children == null || childPos >= children.size()) return "";
        return children.get(childPos);
    }

    /**
     * True for a header row, that is a group holding more than one entry.
     */
    public boolean isGroupRow(int groupPos) {
        return getChildrenCount(groupPos) > 0;
    }

    /**
     * True when some group has children.
     */
    public boolean isTreeMode() {
        for (int i = 0; i < groups.size(); i++) {
            if (isGroupRow(i)) return true;
        }
        return false;
    }

    public int getChildCount(int groupPos) {
        return getChildrenCount(groupPos);
    }

    // Redraw and rebuild -----------------------------------------------------

    /**
     * Orders the groups by the sort mode, redraws the rows and expands or collapses the headers.
     */
    public void refreshList() {
        sortGroups();
        notifyDataSetChanged();
        setTreeExpanded(treeExpanded);
    }

    /**
     * Groups every entry again from the start, then redraws.
     */
    public void reloadAll() {
        busy = true;
        try {
            groups.clear();
            childMap.clear();
            groupNames.clear();
            for (String path : paths) addToGroup(path);
            refreshList();
        } finally {
            busy = false;
        }
    }

    /**
     * True while reloadAll rebuilds the groups.
     */
    public boolean isBusy() {
        return busy;
    }

    public void onConfigChanged() {
        refreshList();
    }

    public void setTreeExpanded(boolean expanded) {
        treeExpanded = expanded;
        for (int i = 0; i < groups.size(); i++) {
            if (!isGroupRow(i)) continue;
            if (expanded) listView.expandGroup(i);
            else listView.collapseGroup(i);
        }
    }

    /**
     * The sort mode is the SortDialog key followed by "+" (ascending) or "-"; "" keeps the order
     * the entries came in.
     */
    public void setSortMode(String mode) {
        sortMode = mode == null ? "" : mode;
    }

    public String getSortMode() {
        return sortMode;
    }

    private void sortGroups() {
        if (sortMode.length() < 2) return;
        final int key = sortMode.charAt(0) - '0';
        final boolean ascending = sortMode.charAt(1) == '+';
        Collections.sort(groups, (a, b) -> {
            File fa = new File(a), fb = new File(b);
            if (fa.isDirectory() != fb.isDirectory()) return fa.isDirectory() ? -1 : 1;
            int result;
            if (key == 1) result = Long.compare(fa.lastModified(), fb.lastModified());
            else if (key == 2) result = Long.compare(fa.length(), fb.length());
            else result = fa.getName().compareToIgnoreCase(fb.getName());
            return ascending ? result : -result;
        });
    }

    // Position ---------------------------------------------------------------

    public View getRootView() {
        return listView;
    }

    public int getFlatPosition(int groupPos, int childPos) {
        long packed = childPos < 0 ? ExpandableListView.getPackedPositionForGroup(groupPos)
                : ExpandableListView.getPackedPositionForChild(groupPos, childPos);
        return listView.getFlatListPosition(packed);
    }

    /**
     * Flat position of the row last tapped or long-pressed.
     */
    public int getGroupPosition() {
        return lastPosition;
    }

    public int getSelectedIndex() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Scrolls the row at index to the top; -1 leaves the list where it is.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < listView.getCount()) listView.setSelection(index);
    }

    /**
     * The adapter keeps no highlight text; rows take the screen's.
     */
    public String getAccelText() {
        return "";
    }

    // Check mode -------------------------------------------------------------

    /**
     * Check boxes show while set; turning it off clears every check.
     */
    public void setShowChecks(boolean show) {
        showChecks = show;
        checkable = show;
        if (!show) checked.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return showChecks;
    }

    /**
     * While set, a tap in check mode toggles the row's check instead of opening it. Turning check
     * mode on sets it; a screen that shows checks only to mark rows clears it afterwards.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isSelected(int groupPos, int childPos) {
        if (childPos < 0 && isGroupRow(groupPos)) {
            for (String path : childMap.get(groups.get(groupPos))) {
                if (!checked.contains(path)) return false;
            }
            return true;
        }
        return checked.contains(getItemAt(groupPos, childPos));
    }

    /**
     * Checking a header row checks all its entries.
     */
    public void setSelected(int groupPos, int childPos, boolean selected) {
        List<String> items = new ArrayList<>();
        if (childPos < 0 && isGroupRow(groupPos)) items.addAll(childMap.get(groups.get(groupPos)));
        else items.add(getItemAt(groupPos, childPos));
        if (selected) checked.addAll(items);
        else checked.removeAll(items);
        notifyDataSetChanged();
    }

    public void selectAll(boolean selected) {
        checked.clear();
        if (selected) checked.addAll(paths);
        notifyDataSetChanged();
    }

    public void invertSelection() {
        for (String path : paths) {
            if (!checked.remove(path)) checked.add(path);
        }
        notifyDataSetChanged();
    }

    /**
     * The checked entries, in list order.
     */
    public List<String> getCheckedPaths() {
        List<String> list = new ArrayList<>();
        for (String path : paths) {
            if (checked.contains(path)) list.add(path);
        }
        return list;
    }

    // BaseExpandableListAdapter ----------------------------------------------

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPos) {
        if (groupPos < 0 || groupPos >= groups.size()) return 0;
        List<String> children = childMap.get(groups.get(groupPos));
        return children == null || children.size() < 2 ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPos) {
        return getItemAt(groupPos, -1);
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        return getItemAt(groupPos, childPos);
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(groupLayout, parent, false);
        if (listener != null) listener.bindGroupViewWithIcon(this, getItemAt(groupPos, -1), groupPos, isExpanded, view, parent);
        return view;
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(childLayout, parent, false);
        if (listener != null) listener.bindGroupView(this, getItemAt(groupPos, childPos), groupPos, childPos, isLastChild, view, parent);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }
}
