/*
 * Keeps the theme choice in shared preferences as a numeric string, reading it once at
 * construction and writing it back in setTheme.
 */
package com.alvario.easyview.theme;

import android.content.SharedPreferences;

public class ThemePreferences
{
    private final SharedPreferences preferences;
    private ThemeMode theme;

    public ThemePreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        try
        {
            final String raw_theme = preferences.getString("theme", "0");
            // A missing or empty value counts as code 0, LIGHT; a stored TIMED is resolved at
            // load, so theme then holds LIGHT or DARK.
            final int parsed = Integer.parseInt(raw_theme == null || raw_theme.isEmpty() ? "0" : raw_theme);
            this.theme = ThemeMode.fromCode(parsed).resolve();
        }
        catch (Exception ex)
        {
            //ignore
        }
    }

    public ThemeMode getTheme() {
        return this.theme.resolve();
    }

    public ThemePreferences setTheme(final ThemeMode theme) {
        this.theme = theme;
        // Unlike the constructor, setTheme keeps TIMED unresolved, so getTheme re-resolves it by
        // the hour on each call.
        this.preferences.edit().putString("theme", Integer.toString(theme.getCode())).apply();
        return this;
    }
}
