/*
 * Builds an AlertDialog for choosing a colour from a hue strip, a saturation/brightness square, an
 * optional alpha strip, and red/green/blue seek bars paired with number fields and a hex label.
 * The chosen colour is kept as the shared hsv array plus the alpha int, and getColor assembles it
 * from them. A touch on a strip or the square writes hsv or alpha, then pushes the result out to
 * the preview, the cursors, the hex text and the seek bars through colorState. A seek bar change
 * goes the other way: it replaces one RGB channel in colorState and converts the result back into
 * hsv and alpha. Cursors are placed from measured view sizes, so their first placement waits for
 * the first layout pass. The Listener hears OK as a colour and hears cancel as a dismissal.
 */
package com.alvario.easyview.other;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.ColorFilter;
import com.alvario.ezlib.CommonUtils;

/**
 * Dialog tu chon mau voi hue, saturation, brightness va alpha.
 */
public class ColorPickerDialog {

    /**
     * Both cancel paths, the negative button and a dialog cancel, report onDismiss; only the
     * positive button reports a colour.
     */
    public interface Listener {
        void onColorSelected(ColorPickerDialog dialog, int color);
        void onDismiss(ColorPickerDialog dialog);
    }

    /**
     * Current colour in HSV form: hue in degrees from 0 to 360, saturation and brightness from 0
     * to 1, as filled by Color.colorToHSV. Every handler reads and writes this array.
     */
    final float[] hsv        = new float[3];
    /**
     * Scratch RGB form of the current colour, used to fill the seek bars and the hex text and to
     * rebuild the colour after one channel changes.
     */
    final ColorFilter colorState = new ColorFilter();
    final ColorPickerDialog   self       = this;

    /**
     * Set only as the last step of the constructor; show() does nothing while it is false.
     */
    private       boolean          initialized = false;
    /**
     * Set by a key handler when the typed value differs from its seek bar's progress. The next
     * onProgressChanged then applies that value as if the user had dragged, but leaves the text
     * field alone. Each progress callback clears it.
     */
    private       boolean          textEdited  = false;
    private final Listener listener;
    private final AlertDialog      dialog;
    private final boolean          alphaEnabled;

    /**
     * Alpha from 0 to 255, kept apart from hsv and shifted into the top byte by getColor.
     */
    int            alpha;
    final View              hueView;
    final TEzColorDialogSquare satBriView;
    final ImageView         cursorView;
    final View              oldColorView;
    final View              newColorView;
    final ImageView         targetView;
    final ViewGroup         container;
    final View              overlayView;
    final ImageView         alphaCursorView;
    final ImageView         alphaCheckeredView;
    final SeekBar           redSeek;
    final SeekBar           greenSeek;
    final SeekBar           blueSeek;
    final EditText          blueEdit;
    final EditText          redEdit;
    final EditText          greenEdit;
    final TextView          hexText;

    public ColorPickerDialog(Context context, int color, Listener listener) {
        this(context, color, false, listener);
    }

    /**
     * Reports the colour built from the current hsv and alpha, not the colour the dialog was
     * opened with.
     */
    private void onPositive(DialogInterface d, int w) {
        if(listener != null) listener.onColorSelected(this, getColor());
    }

    private void onNegative(DialogInterface d, int w) {
        if(listener != null) listener.onDismiss(this);
    }

    private void onCancel(DialogInterface d) {
        if(listener != null) listener.onDismiss(this);
    }

    private void setAlpha(int a) { alpha = a; }

    private void setHue(float h) { hsv[0] = h; }

    private void setSaturation(float s) { hsv[1] = s; }

    private void setBrightness(float b) { hsv[2] = b; }

    /**
     * Paints the overlay with a vertical gradient from the current colour at the top to
     * transparent (0) at the bottom. HSVToColor always gives full alpha, so the top stays opaque
     * whatever alpha is set. The overlay is shown only when alpha is enabled.
     */
    private void updateOverlay() {
        int c = Color.HSVToColor(hsv);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{c, 0});
        overlayView.setBackground(gd);
    }

    private float getAlpha() { return alpha; }

    /**
     * Takes RGB from hsv and puts alpha in bits 24 to 31. For example, hsv {0, 1, 1} with alpha
     * 128 gives 0x80FF0000.
     */
    private int getColor() { return Color.HSVToColor(hsv) & 0x00FFFFFF | (alpha << 24); }

    private float getHue() { return hsv[0]; }

    private float getSaturation() { return hsv[1]; }

    private float getBrightness() { return hsv[2]; }

    /**
     * Runs whenever the root view's focus changes, whether focus is gained or lost, and dismisses
     * the dialog. Any failure is ignored.
     */
    private void onFocusChanged(View v, boolean f) {
        try {
            self.getDialog().dismiss();
        } catch(Exception e) {}
    }

    /**
     * Runs on every key event in the red field. Text that does not parse, such as an empty field,
     * clears textEdited. A value outside 0..255 leaves the seek bar unchanged. Otherwise the seek
     * bar is moved, and its listener applies the value. Returning false lets the EditText still
     * process the key.
     */
    private boolean onRedKey(View v, int k, KeyEvent e) {
        try {
            int val = Integer.parseInt(((EditText) v).getText().toString());
            if(val < 0 || val > 255) return false;
            textEdited = val != redSeek.getProgress();
            redSeek.setProgress(val);
        } catch(Exception ex) { textEdited = false; }
        return false;
    }

    /**
     * Same steps as onRedKey, for the green field and seek bar.
     */
    private boolean onGreenKey(View v, int k, KeyEvent e) {
        try {
            int val = Integer.parseInt(((EditText) v).getText().toString());
            if(val < 0 || val > 255) return false;
            textEdited = val != greenSeek.getProgress();
            greenSeek.setProgress(val);
        } catch(Exception ex) { textEdited = false; }
        return false;
    }

    /**
     * Same steps as onRedKey, for the blue field and seek bar.
     */
    private boolean onBlueKey(View v, int k, KeyEvent e) {
        try {
            int val = Integer.parseInt(((EditText) v).getText().toString());
            if(val < 0 || val > 255) return false;
            textEdited = val != blueSeek.getProgress();
            blueSeek.setProgress(val);
        } catch(Exception ex) { textEdited = false; }
        return false;
    }

    /**
     * Handles only DOWN, MOVE and UP; any other action returns false and is not consumed.
     */
    private boolean onHueTouch(View v, MotionEvent event) {
        if(event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                CommonUtils.playTouchFeedback(v.getContext());
            float y = event.getY();
            if(y < 0.f) y = 0.f;
            // A y value above the strip height is clamped to just below it, so the lowest
            // reachable hue is slightly above 0.
            if(y > hueView.getMeasuredHeight()) y = hueView.getMeasuredHeight() - 0.001f;

            // Top of the hue bar is 360, bottom is 0; 360 wraps to 0
            float hue = 360f - 360f / hueView.getMeasuredHeight() * y;
            if(hue == 360f) hue = 0f;
            setHue(hue);

            satBriView.setHue(getHue());
            updateHueCursor();
            newColorView.setBackgroundColor(getColor());
            updateOverlay();

            // Each setProgress below fires that seek bar's listener with fromUser false when the
            // value changes. Because textEdited is normally false, the listener rewrites the
            // number field and recomputes hsv and alpha from colorState.
            colorState.setColor(getColor());
            hexText.setText(colorState.toHexString());
            redSeek.setProgress(colorState.red);
            greenSeek.setProgress(colorState.green);
            blueSeek.setProgress(colorState.blue);
            return true;
        }
    }

    /**
     * Handles the same actions as onHueTouch, mapping the touch height on the alpha strip to an
     * alpha value.
     */
    private boolean onAlphaTouch(View v, MotionEvent event) {
        if(event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                CommonUtils.playTouchFeedback(v.getContext());
            float y = event.getY();
            if(y < 0.f) y = 0.f;
            if(y > this.alphaCheckeredView.getMeasuredHeight())
                y = this.alphaCheckeredView.getMeasuredHeight() - 0.001f;

            // The top of the strip gives 255 and the bottom gives 0. For example, height 200 and y
            // = 50 give 255 - 63.75 = 191.25, which rounds to 191.
            int a = Math.round(255.f - 255.f / this.alphaCheckeredView.getMeasuredHeight() * y);
            setAlpha(a);
            updateAlphaCursor();

            int color = a << 24 | getColor() & 0x00FFFFFF;
            this.newColorView.setBackgroundColor(color);

            colorState.setColor(color);
            hexText.setText(colorState.toHexString());
            redSeek.setProgress(colorState.red);
            greenSeek.setProgress(colorState.green);
            blueSeek.setProgress(colorState.blue);
            return true;
        }
    }

    /**
     * Handles the same actions as the other touch handlers. x and y are clamped to the square's
     * measured size, so saturation and brightness stay in 0..1.
     */
    private boolean onSatBriTouch(View v, MotionEvent event) {
        if(event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                CommonUtils.playTouchFeedback(v.getContext());
            float x = event.getX();
            float y = event.getY();
            if(x < 0.f) x = 0.f;
            if(x > satBriView.getMeasuredWidth())
                x = satBriView.getMeasuredWidth();
            if(y < 0.f) y = 0.f;
            if(y > satBriView.getMeasuredHeight())
                y = satBriView.getMeasuredHeight();

            // Saturation is x divided by the width, and brightness is 1 minus y divided by the
            // height. For example, on a 200 × 200 square, x = 50 and y = 50 give saturation 0.25
            // and brightness 0.75.
            setSaturation(1.f / satBriView.getMeasuredWidth() * x);
            setBrightness(1.f - 1.f / satBriView.getMeasuredHeight() * y);
            updateSatBriCursor();

            newColorView.setBackgroundColor(getColor());
            updateOverlay();

            colorState.setColor(getColor());
            hexText.setText(colorState.toHexString());
            redSeek.setProgress(colorState.red);
            greenSeek.setProgress(colorState.green);
            blueSeek.setProgress(colorState.blue);
            return true;
        }
    }

    /**
     * With supportsAlpha false, the incoming colour is forced opaque, so alpha starts at 255 and
     * the alpha views stay hidden with no touch listener. The views are filled before any listener
     * is attached, then the seek, key, focus and touch handlers are wired, then the dialog is
     * built.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ColorPickerDialog(Context context, int color, boolean supportsAlpha, Listener listener) {
        this.alphaEnabled = supportsAlpha;
        this.listener     = listener;
        this.colorState.useAlpha = false;
        if(!supportsAlpha) color |= 0xFF000000;

        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);
        // Applies the app's language setting to the inflated view's context; any failure is
        // ignored.
        try { ViewerFacade.initLanguage(root.getContext()); } catch(Exception e) {}

        this.hueView           = root.findViewById(R.id.ambilwarna_viewHue);
        this.satBriView        = root.findViewById(R.id.ambilwarna_viewSatBri);
        this.cursorView        = root.findViewById(R.id.ambilwarna_cursor);
        this.oldColorView      = root.findViewById(R.id.ambilwarna_oldColor);
        this.newColorView      = root.findViewById(R.id.ambilwarna_newColor);
        this.targetView        = root.findViewById(R.id.ambilwarna_target);
        this.container         = root.findViewById(R.id.ambilwarna_viewContainer);
        this.overlayView       = root.findViewById(R.id.ambilwarna_overlay);
        this.alphaCursorView   = root.findViewById(R.id.ambilwarna_alphaCursor);
        this.alphaCheckeredView= root.findViewById(R.id.ambilwarna_alphaCheckered);

        this.redSeek   = root.findViewById(R.id.seekBar_Red);
        this.greenSeek = root.findViewById(R.id.seekBar_Green);
        this.blueSeek  = root.findViewById(R.id.seekBar_Blue);
        this.redEdit   = root.findViewById(R.id.edColor_Red);
        this.greenEdit = root.findViewById(R.id.edColor_Green);
        this.blueEdit  = root.findViewById(R.id.edColor_Blue);
        this.hexText   = root.findViewById(R.id.txtColor_Hex);

        overlayView.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        alphaCursorView.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        this.alphaCheckeredView.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        satBriView.setHue(getHue());

        // Both previews start from the incoming colour, after it has been forced opaque when alpha
        // is off; only newColorView changes afterwards.
        oldColorView.setBackgroundColor(color);
        newColorView.setBackgroundColor(color);
        colorState.setColor(getColor());
        // The seek bar listeners are not attached yet, so these setProgress calls fire no
        // callbacks. That is why the number fields are filled explicitly below.
        redSeek.setProgress(colorState.red);
        greenSeek.setProgress(colorState.green);
        blueSeek.setProgress(colorState.blue);
        hexText.setText(colorState.toHexString());
        redEdit.setText(String.valueOf(colorState.red));
        greenEdit.setText(String.valueOf(colorState.green));
        blueEdit.setText(String.valueOf(colorState.blue));

        root.setOnFocusChangeListener((v, f) -> onFocusChanged(v, f));
        redEdit.setOnKeyListener((v, k, e) -> onRedKey(v, k, e));
        greenEdit.setOnKeyListener((v, k, e) -> onGreenKey(v, k, e));
        blueEdit.setOnKeyListener((v, k, e) -> onBlueKey(v, k, e));

        // On each change, colorState is first reloaded from the current hsv and alpha, so the
        // other two channels match the shown colour. A drag or a typed value replaces the red
        // channel and updates hsv, alpha, the preview, the overlay and the hex text. A change that
        // did not come from typed text also rewrites the red field, recomputes hsv (forcing full
        // alpha when alpha is off) and moves both cursors and the square's hue.
        redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                colorState.setColor(getColor());
                if(fromUser || textEdited) {
                    colorState.red = p;
                    int c = colorState.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);
                    updateOverlay();
                    hexText.setText(colorState.toHexString());
                }
                if(!textEdited) {
                    redEdit.setText(String.valueOf(colorState.red));
                    int c = colorState.toColor();
                    if(!supportsAlpha) c |= 0xFF000000;
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEdited = false;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { CommonUtils.playTouchFeedback(seekBar.getContext()); }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Same steps as the red listener, applied to the green channel and field.
        greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                colorState.setColor(getColor());
                if(fromUser || textEdited) {
                    colorState.green = p;
                    int c = colorState.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);
                    updateOverlay();
                    hexText.setText(colorState.toHexString());
                }
                if(!textEdited) {
                    greenEdit.setText(String.valueOf(colorState.green));
                    int c = colorState.toColor();
                    if(!supportsAlpha) c |= 0xFF000000;
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEdited = false;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { CommonUtils.playTouchFeedback(seekBar.getContext()); }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Same steps as the red listener, applied to the blue channel and field.
        blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                colorState.setColor(getColor());
                if(fromUser || textEdited) {
                    colorState.blue = p;
                    int c = colorState.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);
                    updateOverlay();
                    hexText.setText(colorState.toHexString());
                }
                if(!textEdited) {
                    blueEdit.setText(String.valueOf(colorState.blue));
                    int c = colorState.toColor();
                    if(!supportsAlpha) c |= 0xFF000000;
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEdited = false;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { CommonUtils.playTouchFeedback(seekBar.getContext()); }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        hueView.setOnTouchListener((v, e) -> onHueTouch(v, e));

        if(supportsAlpha) {
            alphaCheckeredView.setOnTouchListener((v, e) -> onAlphaTouch(v, e));
        }

        satBriView.setOnTouchListener((v, e) -> onSatBriTouch(v, e));

        // OK reports the colour. Both the Cancel button and a back or outside cancel report
        // onDismiss.
        this.dialog = new AlertDialog.Builder(context, R.style.MyDialogStyle)
                .setPositiveButton(android.R.string.ok, (d, w) -> onPositive(d, w))
                .setNegativeButton(android.R.string.cancel, (d, w) -> onNegative(d, w))
                .setOnCancelListener(d -> onCancel(d))
                .create();

        dialog.setView(root, 0, 0, 0, 0);
        // Cursor positions use measured sizes and positions, which are zero before layout. This
        // listener places the cursors, and the overlay when alpha is enabled, after the first
        // layout, then removes itself so it runs only once.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                updateHueCursor();
                if(ColorPickerDialog.this.alphaEnabled) updateAlphaCursor();
                updateSatBriCursor();
                if(ColorPickerDialog.this.alphaEnabled) updateOverlay();
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        this.initialized = true;
    }

    /**
     * Failures while showing are ignored.
     */
    public void show() {
        try {
            if(this.initialized) self.getDialog().show();
        } catch(Exception e) {}
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * This is the reverse of onHueTouch. For example, a 360 px strip with hue 90 gives y = 270.
     * Hue 0 gives y equal to the height, which is moved to the top to match the 360-to-0 wrap. The
     * cursor is centred on the strip's left edge and at height y, offset by the container's
     * padding.
     */
    protected void updateHueCursor() {
        float y = hueView.getMeasuredHeight() - getHue() * hueView.getMeasuredHeight() / 360f;
        if(y == hueView.getMeasuredHeight()) y = 0.f;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        p.leftMargin = (int) (hueView.getLeft()
                - Math.floor(cursorView.getMeasuredWidth() / 2f) - container.getPaddingLeft());
        p.topMargin  = (int) (hueView.getTop() + y
                - Math.floor(cursorView.getMeasuredHeight() / 2f) - container.getPaddingTop());
        cursorView.setLayoutParams(p);
    }

    /**
     * Alpha 255 puts the cursor at the top and 0 at the bottom. For example, height 200 with alpha
     * 191 gives y ≈ 50.2. It is centred on the strip's left edge in the same way as the hue
     * cursor.
     */
    protected void updateAlphaCursor() {
        float height = alphaCheckeredView.getMeasuredHeight();
        float y = height - (getAlpha() * height / 255.f);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) alphaCursorView.getLayoutParams();
        p.leftMargin = (int) (alphaCheckeredView.getLeft()
                - Math.floor(alphaCursorView.getMeasuredWidth() / 2f) - container.getPaddingLeft());
        p.topMargin  = (int) (alphaCheckeredView.getTop() + y
                - Math.floor(alphaCursorView.getMeasuredHeight() / 2f) - container.getPaddingTop());
        alphaCursorView.setLayoutParams(p);
    }

    /**
     * This is the reverse of onSatBriTouch. For example, saturation 0.25 and brightness 0.75 on a
     * 200 × 200 square put the target centre at x = 50, y = 50.
     */
    protected void updateSatBriCursor() {
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = (1f - getBrightness()) * satBriView.getMeasuredHeight();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
        p.leftMargin = (int) (satBriView.getLeft() + x
                - Math.floor(targetView.getMeasuredWidth() / 2f) - container.getPaddingLeft());
        p.topMargin  = (int) (satBriView.getTop() + y
                - Math.floor(targetView.getMeasuredHeight() / 2f) - container.getPaddingTop());
        targetView.setLayoutParams(p);
    }
}
