package com.alvario.easyview.other;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved bookmarks; a tap hands the bookmark's encoded name to the listener, which opens it
 * (the dialog then closes when the listener returns true and closeOnSelect is set). With
 * deletable set, a long tap removes the bookmark from the list.
 */
public class BookmarkListDialog
{
    public interface Listener {
        boolean onSelected(BookmarkListDialog dialog, String fileName);
        void onDismiss(BookmarkListDialog dialog);
    }

    private final Context context;
    private final boolean deletable;
    private final boolean closeOnSelect;
    private final Listener listener;
    private final List<String> names = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private AlertDialog dialog = null;

    public BookmarkListDialog(Context context, boolean deletable, boolean closeOnSelect, Listener listener)
    {
        this.context = context;
        this.deletable = deletable;
        this.closeOnSelect = closeOnSelect;
        this.listener = listener;
    }

    private void load()
    {
        names.clear();
        labels.clear();
        String[] paths = ViewerFacade.getBookmarkPaths();
        if (paths == null) return;
        for (String name : paths) {
            names.add(name);
            // What the bookmark keeps of its place (a name, then its text), as the Bookmarks tab
            // shows it; without it, the name, and for a picture or archive its page as the image
            // viewer shows it.
            CacheFileHelper cf = CacheFileHelper.parse(name);
            String label = ViewerFacade.formatPageTitle(cf.getTitle());
            if (label.isEmpty()) label = CacheFileHelper.extractName(name);
            if (ViewerFacade.isFileImageType(label, true) || ViewerFacade.isArchiveFile(label)) {
                label += " " + (cf.getPage() + 1) + "/" + cf.getTotal();
            }
            labels.add(label == null || label.isEmpty() ? name : label);
        }
    }

    public void show()
    {
        load();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, labels);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.bookmark_list)
                .setAdapter(adapter, null)
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
                if (position < 0 || position >= names.size()) return;
                boolean done = listener == null || listener.onSelected(this, names.get(position));
                if (done && closeOnSelect) dialog.dismiss();
            });
            if (deletable) {
                dialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
                    if (position < 0 || position >= names.size()) return false;
                    ViewerFacade.removeBookmarkByPath(names.get(position));
                    names.remove(position);
                    labels.remove(position);
                    adapter.notifyDataSetChanged();
                    return true;
                });
            }
        });
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismiss(this);
        });
        dialog.show();
    }
}
