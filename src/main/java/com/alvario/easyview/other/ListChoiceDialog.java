package com.alvario.easyview.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A list to choose one entry from (archive contents, files of the folder). An item may be
 * "value\u0005label": the label is shown and the value handed to the listener. The dialog closes
 * when the listener returns true for the chosen entry.
 */
public class ListChoiceDialog
{
    public interface ChoiceListener {
        boolean onItemSelected(ListChoiceDialog dialog, String item);
        void onDismissed(ListChoiceDialog dialog);
    }

    private static final String SEPARATOR = "\u0005";

    private final Context context;
    private final int titleRes;
    private final List<String> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final ChoiceListener listener;
    private AlertDialog dialog = null;

    public ListChoiceDialog(Context context, int titleRes, List<String> items, ChoiceListener listener)
    {
        this.context = context;
        this.titleRes = titleRes;
        this.listener = listener;
        if (items != null) {
            for (String item : items) {
                if (item == null) continue;
                int sep = item.indexOf(SEPARATOR);
                values.add(sep >= 0 ? item.substring(0, sep) : item);
                labels.add(sep >= 0 ? item.substring(sep + 1) : labelOf(item));
            }
        }
    }

    /** A plain item shows the name of its file or entry. */
    private static String labelOf(String item)
    {
        CacheFileHelper fh = CacheFileHelper.parse(item);
        return fh == null ? item : fh.getDisplayName(true);
    }

    private void onChosen(DialogInterface d, int which)
    {
        if (which < 0 || which >= values.size()) return;
        if (listener == null || listener.onItemSelected(this, values.get(which))) d.dismiss();
    }

    public void show()
    {
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setItems(labels.toArray(new String[0]), null)
                .setNegativeButton(R.string.close, null)
                .create();
        // The listener decides whether a click closes the dialog.
        dialog.setOnShowListener(d -> dialog.getListView().setOnItemClickListener(
                (parent, view, position, id) -> onChosen(dialog, position)));
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismissed(this);
        });
        dialog.show();
    }

    public void dismiss()
    {
        if (dialog != null) dialog.dismiss();
    }
}
