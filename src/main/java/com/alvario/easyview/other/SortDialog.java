package com.alvario.easyview.other;

import android.app.AlertDialog;
import android.content.Context;

import com.alvario.easyview.text.R;

/**
 * Picks the file list order: the key (0 name, 1 date, 2 size, the items of arrSortType) and the
 * direction. The list's own sort mode is the key followed by "+" for ascending or "-".
 */
public class SortDialog {

    public interface Listener {
        boolean onSortSelected(SortDialog dialog, int key, boolean ascending, String group);

        boolean onSortReset(SortDialog dialog);

        void onSortDismiss(SortDialog dialog);
    }

    private final Context context;
    private final boolean sortable;
    private final Listener listener;
    private int key;

    /**
     * sortable: the order is saved as the folder order (the file tab), not only the list's.
     */
    public SortDialog(Context context, boolean sortable, int sortKey, boolean ascending, Listener listener) {
        this.context = context;
        this.sortable = sortable;
        this.key = sortKey;
        this.listener = listener;
    }

    /**
     * Preselects the key of a list's sort mode; "" keeps the key given to the constructor.
     */
    public void setSortMode(String mode) {
        if (mode != null && !mode.isEmpty() && Character.isDigit(mode.charAt(0))) key = mode.charAt(0) - '0';
    }

    public void show() {
        String[] items = context.getResources().getStringArray(R.array.arrSortType);
        if (key < 0 || key >= items.length) key = 0;
        new AlertDialog.Builder(context)
                .setTitle(sortable ? R.string.sort_title_folder : R.string.sort_title)
                .setSingleChoiceItems(items, key, (dialog, which) -> key = which)
                .setPositiveButton(R.string.sort_asc, (dialog, which) -> listener.onSortSelected(this, key, true, key + "+"))
                .setNegativeButton(R.string.sort_desc, (dialog, which) -> listener.onSortSelected(this, key, false, key + "-"))
                .setNeutralButton(R.string.sort_reset, (dialog, which) -> listener.onSortReset(this))
                .setOnDismissListener(dialog -> listener.onSortDismiss(this))
                .show();
    }
}
