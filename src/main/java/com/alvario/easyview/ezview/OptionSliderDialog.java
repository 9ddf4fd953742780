package com.alvario.easyview.ezview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

/**
 * Auto-scroll and auto-slide option dialog: an item row that steps through the types
 * (AutoScrollUnit) and a value row that steps the time by one second. The listener writes the
 * new values and fills the row texts; the dialog only reports which way the user stepped. On
 * show both rows are filled once, with index -1 and delta 0, which change nothing.
 */
public class OptionSliderDialog
{
    public interface Listener {
        boolean onItemChanged(OptionSliderDialog dialog, TextView textView, int index);
        boolean onValueChanged(OptionSliderDialog dialog, TextView textView, int delta);
        void onClosed(OptionSliderDialog dialog);
    }

    private final Activity activity;
    private final int titleRes;
    /**
     * True for the text viewer's auto scroll, whose type is its own [TextView] setting; false for
     * the image viewer's slide show.
     */
    private final boolean textView;
    private final Listener listener;
    private AlertDialog dialog = null;
    private TextView txtItem = null;
    private TextView txtValue = null;

    public OptionSliderDialog(Activity activity, int titleRes, boolean textView, Listener listener)
    {
        this.activity = activity;
        this.titleRes = titleRes;
        this.textView = textView;
        this.listener = listener;
    }

    /**
     * Steps the type by one, wrapping at both ends; NONE (0) is skipped, since a slide of
     * type NONE would stop at once.
     */
    private void stepItem(int step)
    {
        int count = AutoScrollUnit.values().length;
        int index = (textView ? ViewerFacade.getAutoScrollTypeText() : ViewerFacade.getAutoScrollType()).getValue() + step;
        if (index < 1) {
            index = count - 1;
        } else if (index >= count) {
            index = 1;
        }
        if (listener != null) {
            listener.onItemChanged(this, txtItem, index);
        }
    }

    private void stepValue(int sign)
    {
        if (listener != null) {
            listener.onValueChanged(this, txtValue, sign * 1000);
        }
    }

    public void show()
    {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_option_slider, null);
        txtItem = view.findViewById(R.id.txtSlider_Item);
        txtValue = view.findViewById(R.id.txtSlider_Value);
        view.findViewById(R.id.btnSlider_ItemPrev).setOnClickListener(v -> stepItem(-1));
        view.findViewById(R.id.btnSlider_ItemNext).setOnClickListener(v -> stepItem(1));
        view.findViewById(R.id.btnSlider_ValueDec).setOnClickListener(v -> stepValue(-1));
        view.findViewById(R.id.btnSlider_ValueInc).setOnClickListener(v -> stepValue(1));

        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(view)
                .setPositiveButton(R.string.close, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onClosed(OptionSliderDialog.this);
                }
            }
        });
        if (listener != null) {
            listener.onItemChanged(this, txtItem, -1);
            listener.onValueChanged(this, txtValue, 0);
        }
        dialog.show();
    }
}
