/*
 * Verifies that ThemePreferences reads the "theme" string from the SharedPreferences it is given,
 * writes a change back so a fresh instance sees it, and reads empty or unrecognised values as
 * LIGHT.
 */
package com.alvario.easyview.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePreferencesTest
{
    /**
     * Each call returns the same named file, so values written here are what a new
     * ThemePreferences reads.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("theme_test", Context.MODE_PRIVATE);
    }

    @Test
    public void storedThemeIsReadAndAChangeIsKept() {
        // commit() writes synchronously, so the value is stored before the constructor reads it.
        prefs().edit().putString("theme", "3").commit();
        ThemePreferences themes = new ThemePreferences(prefs());
        assertEquals(ThemeMode.BLACK, themes.getTheme());

        themes.setTheme(ThemeMode.BLUE);
        // A new instance reads BLUE back, which shows setTheme wrote to the preferences and not
        // only to a field.
        assertEquals(ThemeMode.BLUE, new ThemePreferences(prefs()).getTheme());
    }

    @Test
    public void emptyOrUnknownValuesReadAsLight() {
        prefs().edit().putString("theme", "").commit();
        assertEquals(ThemeMode.LIGHT, new ThemePreferences(prefs()).getTheme());
        // A number the code doesn't map to a theme must read as LIGHT, just as the empty string
        // does.
        prefs().edit().putString("theme", "42").commit();
        assertEquals(ThemeMode.LIGHT, new ThemePreferences(prefs()).getTheme());
    }
}
