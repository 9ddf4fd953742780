package com.alvario.ezlib;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that marks every place of its accel string (case ignored) in the text it shows,
 * with the accel colour behind it.
 */
public class EzTextView extends TextView {

    /**
     * Left without initialisers: TextView's constructor already calls setText.
     */
    private String accelString;
    private int accelColor = Color.YELLOW;
    private CharSequence plainText;

    public EzTextView(Context context) {
        super(context);
    }

    public EzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EzTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAccelString(String accel) {
        accelString = accel == null ? "" : accel;
        setText(plainText == null ? getText() : plainText);
    }

    public void setAccelColor(int color) {
        accelColor = color;
        setText(plainText == null ? getText() : plainText);
    }

    /**
     * False keeps the text on one line, cut with an ellipsis at the end.
     */
    public void setMultiLine(boolean multiLine) {
        setSingleLine(!multiLine);
        setEllipsize(multiLine ? null : TextUtils.TruncateAt.END);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        plainText = text == null ? "" : text;
        if (accelString == null || accelString.isEmpty() || plainText.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString span = new SpannableString(plainText);
        String shown = plainText.toString();
        int keyLength = accelString.length();
        int pos = 0;
        while (pos + keyLength <= shown.length()) {
            if (shown.regionMatches(true, pos, accelString, 0, keyLength)) {
                span.setSpan(new BackgroundColorSpan(accelColor), pos, pos + keyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pos += keyLength;
            } else {
                pos++;
            }
        }
        super.setText(span, BufferType.SPANNABLE);
    }
}
