package com.alvario.easyview.theme.colors;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.theme.ThemeMode;

/**
 * Loads the colours of the theme stored under "theme" (a ThemeMode code, TIMED resolved by the
 * hour) into the ColorPalette slots, through the skin of the same name.
 */
public class ThemeColorLoader {

    public void load(Context context, SharedPreferences preferences) {
        int code = 0;
        try {
            String raw = preferences.getString("theme", "0");
            code = Integer.parseInt(raw == null || raw.isEmpty() ? "0" : raw);
        } catch (Exception ignored) {
        }
        ButtonStyler.loadSkinColors(ButtonStyler.getSkinName(ThemeMode.fromCode(code)));
    }
}
