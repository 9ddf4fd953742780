package com.alvario.ezlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's language codes (an array resource) and the chosen one, kept in the app's
 * preferences. An empty or unknown code means the system language.
 */
public class LangList {

    private static final String PREFS = "ezlang";
    private static final String KEY_CODE = "code";

    private final Context context;
    private final List<String> codes = new ArrayList<>();

    public LangList(Context context, int arrayRes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            codes.addAll(Arrays.asList(context.getResources().getStringArray(arrayRes)));
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * The stored code when the list holds it, else the system language when the list holds
     * that, else the first code of the list.
     */
    public String getCurrentLang() {
        String code = prefs().getString(KEY_CODE, "");
        for (String c : codes) {
            if (c.equalsIgnoreCase(code)) return c;
        }
        String system = Locale.getDefault().getLanguage();
        for (String c : codes) {
            if (c.equalsIgnoreCase(system)) return c;
        }
        return codes.isEmpty() ? code : codes.get(0);
    }

    /**
     * Stores the code and sets its locale as the default and on the context's resources.
     * Codes may carry a region ("zh-TW" or "zh_TW"). Returns the locale set.
     */
    public Locale applyLocale(Context context, String code) {
        if (code == null) return null;
        Locale locale;
        String[] parts = code.split("[-_]");
        if (code.isEmpty()) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else if (parts.length > 1) {
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(parts[0]);
        }
        prefs().edit().putString(KEY_CODE, code).apply();
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return locale;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
