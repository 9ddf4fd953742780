package com.alvario.easyview.other;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

/**
 * Title-bar picker shown in the settings screen's title-bar layer: one row per style of
 * arrViewTitleBar, and the keep-screen and battery options. It starts from the stored values and
 * hands the choice to the listener; the caller stores it.
 */
public class TitleBarDialog {

    public interface Listener {
        void onSelected(TitleBarDialog dlg, int nStyle, boolean keepFlag, boolean batteryFlag);

        void onCancel(TitleBarDialog dlg);
    }

    private final Activity activity;
    private final Listener listener;

    public TitleBarDialog(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Fills the layer from the stored values and shows it. Without the layer nothing shows.
     */
    public void show() {
        View layer = activity.findViewById(R.id.layerDialog_TitleBar);
        RadioGroup group = activity.findViewById(R.id.rgTitleBar_Style);
        CheckBox chkKeep = activity.findViewById(R.id.chkTitleBar_KeepScreen);
        CheckBox chkBattery = activity.findViewById(R.id.chkTitleBar_Battery);

        if (layer == null || group == null || chkKeep == null || chkBattery == null)
            return;

        String[] styles = activity.getResources().getStringArray(R.array.arrViewTitleBar);
        int style = ViewerFacade.getTitleMode();

        group.removeAllViews();
        for (int n = 0; n < styles.length; n++) {
            RadioButton row = new RadioButton(activity);
            row.setId(View.generateViewId());
            row.setText(styles[n]);
            group.addView(row);
            if (n == style)
                group.check(row.getId());
        }

        chkKeep.setChecked(ViewerFacade.isTitleBelow());
        chkBattery.setChecked(ViewerFacade.isTitleBatteryShow());

        View btnOk = activity.findViewById(R.id.btnTitleBar_OK);
        View btnCancel = activity.findViewById(R.id.btnTitleBar_Cancel);

        if (btnOk != null)
            btnOk.setOnClickListener(v -> {
                layer.setVisibility(View.GONE);
                int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                listener.onSelected(this, Math.max(checked, 0), chkKeep.isChecked(), chkBattery.isChecked());
            });

        if (btnCancel != null)
            btnCancel.setOnClickListener(v -> {
                layer.setVisibility(View.GONE);
                listener.onCancel(this);
            });

        layer.setVisibility(View.VISIBLE);
    }
}
