package com.alvario.easyview.other;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.FileKind;

/**
 * Touch-zone editor shown in the settings screen's touch layer. The viewer screen is split into a
 * 3 x 3 grid; a tap on a zone steps its action through arrTouchAction (the ViewAction codes in
 * order). OK stores every zone for the file kind and tells the listener; the layer's close button
 * (the screen's btnTouchCloseClick) leaves the stored zones as they were.
 */
public class TouchSettingDialog {

    public interface Listener {
        void onConfirm(TouchSettingDialog dlg);

        void onCancel(TouchSettingDialog dlg);
    }

    /** Zone views by [column][row]. */
    private static final int[][] ZONE_IDS = {
            {R.id.txtTouch_0_0, R.id.txtTouch_0_1, R.id.txtTouch_0_2},
            {R.id.txtTouch_1_0, R.id.txtTouch_1_1, R.id.txtTouch_1_2},
            {R.id.txtTouch_2_0, R.id.txtTouch_2_1, R.id.txtTouch_2_2}};

    private final Activity activity;
    private final FileKind kind;
    private final Listener listener;
    private final int[][] actions = new int[3][3];

    public TouchSettingDialog(Activity activity, FileKind kind, Listener listener) {
        this.activity = activity;
        this.kind = kind;
        this.listener = listener;
    }

    /**
     * Loads the stored zones and shows the layer. Without the layer nothing shows.
     */
    public void show() {
        View layer = activity.findViewById(R.id.layerDialog_Touch);
        if (layer == null)
            return;

        String[] names = activity.getResources().getStringArray(R.array.arrTouchAction);

        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                final int c = col, r = row;
                actions[c][r] = ViewerFacade.getTouchActionValue(kind, c, r);
                TextView zone = activity.findViewById(ZONE_IDS[c][r]);
                if (zone == null)
                    continue;
                zone.setText(names[ViewAction.fromValue(actions[c][r]).ordinal()]);
                zone.setOnClickListener(v -> {
                    actions[c][r] = ViewAction.values()[(ViewAction.fromValue(actions[c][r]).ordinal() + 1)
                            % ViewAction.values().length].getValue();
                    zone.setText(names[ViewAction.fromValue(actions[c][r]).ordinal()]);
                });
            }
        }

        View btnOk = activity.findViewById(R.id.btnTouch_OK);
        if (btnOk != null)
            btnOk.setOnClickListener(v -> {
                for (int col = 0; col < 3; col++)
                    for (int row = 0; row < 3; row++)
                        ViewerFacade.setTouchActionValue(kind, col, row, actions[col][row]);
                layer.setVisibility(View.GONE);
                listener.onConfirm(this);
            });

        layer.setVisibility(View.VISIBLE);
    }
}
