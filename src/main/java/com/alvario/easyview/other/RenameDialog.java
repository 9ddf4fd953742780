/*
 * Shows a single-line field preset to the old name and reports the outcome through the listener:
 * onConfirm with the old and new names, or onCancel.
 */
package com.alvario.easyview.other;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CommonUtils;

/**
 * Asks for a new name of a file or folder, the old name filled in.
 */
public class RenameDialog {

    public interface Listener {
        void onConfirm(RenameDialog dialog, String oldName, String newName);

        void onCancel(RenameDialog dialog);
    }

    private final Context context;
    private final String oldName;
    private final Listener listener;

    public RenameDialog(Context context, String path, Listener listener) {
        this.context = context;
        CacheFileHelper entry = CacheFileHelper.parse(path);
        // When parse recognises the path, the name comes from the entry's own path; when parse
        // returns null, it comes from the given path as is.
        this.oldName = CommonUtils.getFileName(entry != null ? entry.getPath() : path);
        this.listener = listener;
    }

    public void show() {
        final EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setText(oldName);
        new AlertDialog.Builder(context)
                .setTitle(R.string.file_rename)
                .setView(edit)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    String newName = edit.getText().toString().trim();
                    // The input is trimmed, and a blank name or one equal to the old name counts
                    // as a cancel. For example, " a.txt " with oldName "a.txt" gives onCancel. The
                    // comparison is case-sensitive, so "A.txt" gives onConfirm.
                    if (!newName.isEmpty() && !newName.equals(oldName)) listener.onConfirm(this, oldName, newName);
                    else listener.onCancel(this);
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> listener.onCancel(this))
                .show();
    }
}
