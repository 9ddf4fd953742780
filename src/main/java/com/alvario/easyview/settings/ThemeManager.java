package com.alvario.easyview.settings;

/**
 * The name of the app theme in use ("black", "dark", "light", ...), kept for ViewerSettings,
 * which stores it as App.Theme.
 */
public final class ThemeManager {
    private static String theme = "";

    private ThemeManager() {
    }

    public static String getTheme() {
        return theme;
    }

    public static void setTheme(String name) {
        theme = name == null ? "" : name;
    }
}
