/*
 * Builds the read-aloud options dialog in code and hands every user action to the Listener, which
 * keeps the settings and writes the row texts. show() stacks the rows in a vertical layout and
 * wires each click to a list picker or a step callback. It then calls each listener method once so
 * the rows show their current values, and finally opens the AlertDialog. Pickers pass the chosen
 * index, or for the delay the milliseconds read from the array entry; steppers pass plus or minus
 * STEP. Closing the dialog in any way reaches onDismiss.
 */
package com.alvario.easyview.ezview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

/**
 * Read-aloud options: pause between sentences, sleep timer (start/stop and its length), stop on a
 * phone call, pitch and speed. The listener stores each change and writes the row texts; on show
 * every row is filled once (index -1, delta 0, play state true), which changes nothing.
 */
public class TtsOptionDialog
{
    /**
     * Each callback receives the view it should rewrite, so the listener sets the text itself and
     * the dialog keeps no option values of its own.
     */
    public interface Listener {
        boolean onDelaySelected(TtsOptionDialog dialog, TextView label, int delayMs);
        boolean onPlayToggled(TtsOptionDialog dialog, Button button, boolean playing);
        boolean onOptionToggled(TtsOptionDialog dialog, boolean checked);
        boolean onPitchChanged(TtsOptionDialog dialog, TextView label, int delta);
        boolean onSpeedChanged(TtsOptionDialog dialog, TextView label, int delta);
        boolean onAutoStopSelected(TtsOptionDialog dialog, TextView label, int index);
        void onDismiss(TtsOptionDialog dialog);
    }

    /** Pitch and speed step, in percent. */
    private static final int STEP = 10;

    private final Context context;
    private final String engineName;
    private final Listener listener;
    private AlertDialog dialog = null;

    public TtsOptionDialog(Context context, String engineName, Listener listener)
    {
        this.context = context;
        // Null becomes empty so show() can test isEmpty() and skip the engine row.
        this.engineName = engineName == null ? "" : engineName;
        this.listener = listener;
    }

    /** The delay of entry i of arrTTS_DelayTime: entry 0 is none, the others start with their milliseconds. */
    private static int delayOf(String item, int index)
    {
        // Index 0 means no pause; otherwise the regex cuts from the first non-digit to the end, so
        // an entry such as "500 ms" gives 500, while an entry with no leading digits fails to
        // parse and gives 0.
        if (index <= 0) return 0;
        String digits = item.replaceAll("[^0-9].*$", "");
        try {
            return Integer.parseInt(digits);
        } catch (Exception e) {
            return 0;
        }
    }

    private void chooseDelay(TextView label)
    {
        final String[] items = context.getResources().getStringArray(R.array.arrTTS_DelayTime);
        new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> listener.onDelaySelected(this, label, delayOf(items[which], which)))
                .show();
    }

    private void chooseAutoStop(TextView label)
    {
        new AlertDialog.Builder(context)
                .setItems(R.array.arrTTS_AutoStop, (d, which) -> listener.onAutoStopSelected(this, label, which))
                .show();
    }

    /**
     * Only the title goes into root here; the returned value label is placed by the caller, either
     * directly or inside a horizontal line next to a button.
     */
    private TextView row(LinearLayout root, int titleRes)
    {
        TextView title = new TextView(context);
        title.setText(titleRes);
        root.addView(title);
        TextView label = new TextView(context);
        label.setPadding(24, 8, 24, 8);
        return label;
    }

    private void stepper(LinearLayout root, TextView label, boolean pitch)
    {
        LinearLayout line = new LinearLayout(context);
        Button dec = new Button(context);
        dec.setText("-");
        Button inc = new Button(context);
        inc.setText("+");
        dec.setOnClickListener(v -> step(label, pitch, -STEP));
        inc.setOnClickListener(v -> step(label, pitch, STEP));
        line.addView(dec);
        // Width 0 with weight 1 and wrap_content height (-2) lets the label fill all the space
        // between the - and + buttons.
        line.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        line.addView(inc);
        root.addView(line);
    }

    private void step(TextView label, boolean pitch, int delta)
    {
        if (pitch) listener.onPitchChanged(this, label, delta);
        else listener.onSpeedChanged(this, label, delta);
    }

    public void show()
    {
        // Without a listener nothing is shown, since every row relies on it for its text and its
        // effect.
        if (listener == null) return;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 16, 32, 16);

        if (!engineName.isEmpty()) {
            TextView engine = new TextView(context);
            engine.setText(engineName);
            root.addView(engine);
        }

        TextView delay = row(root, R.string.tts_delay);
        delay.setOnClickListener(v -> chooseDelay(delay));
        root.addView(delay);

        TextView autoStop = row(root, R.string.tts_auto_stop);
        autoStop.setOnClickListener(v -> chooseAutoStop(autoStop));
        LinearLayout timer = new LinearLayout(context);
        Button play = new Button(context);
        // Clicks report false, while the single call from show() passes true, so the listener can
        // tell a real toggle from the initial fill.
        play.setOnClickListener(v -> listener.onPlayToggled(this, play, false));
        timer.addView(autoStop, new LinearLayout.LayoutParams(0, -2, 1f));
        timer.addView(play);
        root.addView(timer);

        CheckBox option = new CheckBox(context);
        option.setText(R.string.tts_stop_tel);
        // The stored state is set before the change listener is attached, so opening the dialog
        // does not write it back through onOptionToggled.
        option.setChecked(ViewerFacade.isTtsStopTel());
        option.setOnCheckedChangeListener((b, checked) -> listener.onOptionToggled(this, checked));
        root.addView(option);

        TextView pitch = new TextView(context);
        stepper(root, pitch, true);
        TextView speed = new TextView(context);
        stepper(root, speed, false);

        // These calls run after every view exists, so the listener can write the current values
        // into the labels and the button before the dialog appears.
        listener.onDelaySelected(this, delay, -1);
        listener.onAutoStopSelected(this, autoStop, -1);
        listener.onPlayToggled(this, play, true);
        listener.onPitchChanged(this, pitch, 0);
        listener.onSpeedChanged(this, speed, 0);

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.tts_option)
                .setView(root)
                .setPositiveButton(R.string.close, null)
                .create();
        dialog.setOnDismissListener(d -> listener.onDismiss(this));
        dialog.show();
    }
}
