/*
 * Builds theme state from the default shared preferences. Colours are loaded into a
 * ThemeColorLoader once at construction, and a ThemePreferences wrapper reads and stores the
 * chosen ThemeMode. getTheme delegates to that wrapper, so TIMED resolves to LIGHT or DARK by the
 * hour.
 */
package com.alvario.easyview.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvario.easyview.theme.colors.ThemeColorLoader;

public class ThemeManager
{
    private final ThemePreferences preferences;
    private final ThemeColorLoader colors;

    public ThemeManager(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.colors = new ThemeColorLoader();
        this.colors.load(context, prefs);
        this.preferences = new ThemePreferences(prefs);
    }

    public ThemeMode getTheme() {
        return this.preferences.getTheme();
    }

    public ThemePreferences getPreferences() {
        return this.preferences;
    }
}
