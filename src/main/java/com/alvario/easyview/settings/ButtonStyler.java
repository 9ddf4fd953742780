package com.alvario.easyview.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvario.easyview.text.R;
import com.alvario.easyview.theme.ThemeMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Skins the screens. A skin is one of the theme names of arrAppTheme (black, dark, light, pink,
 * brown, blue), stored by ViewerFacade as App.Theme. applySkin points the ColorPalette slots at
 * the skin's colour resources; drawables are found by name, and a name looked up with the skin
 * gets the skin's variant ("<name>_<skin>") when one exists, the plain name otherwise.
 */
public class ButtonStyler {

    /**
     * Skin names in the row order of arrAppTheme. Row 0, black, is the plain look the drawables
     * are drawn for.
     */
    private static final String[] SKINS = {"black", "dark", "light", "pink", "brown", "blue"};

    /**
     * The skin applied last; null until the first applySkin or getThemeName reads the setting.
     */
    private static String skinName = null;

    /**
     * Reads the skin from the settings when reset is true or none was read yet, and points the
     * ColorPalette slots at its colours: slot one the screen background, slot two the in-screen
     * dialog background, slot three the dialog title.
     */
    public static void applySkin(Activity activity, boolean reset) {
        if (reset || skinName == null)
            skinName = SKINS[getSkinIndex(ViewerFacade.getAppTheme())];

        loadSkinColors(skinName);
    }

    /**
     * Sets the ColorPalette slots for one skin name; an unknown name gets the black skin.
     */
    public static void loadSkinColors(String name) {
        switch (getSkinIndex(name)) {
            case 1:
                setSlots(R.color.skin_dark_back, R.color.skin_dark_dialog, R.color.skin_dark_title);
                break;
            case 2:
                setSlots(R.color.skin_light_back, R.color.skin_light_dialog, R.color.skin_light_title);
                break;
            case 3:
                setSlots(R.color.skin_pink_back, R.color.skin_pink_dialog, R.color.skin_pink_title);
                break;
            case 4:
                setSlots(R.color.skin_brown_back, R.color.skin_brown_dialog, R.color.skin_brown_title);
                break;
            case 5:
                setSlots(R.color.skin_blue_back, R.color.skin_blue_dialog, R.color.skin_blue_title);
                break;
            default:
                setSlots(R.color.skin_black_back, R.color.skin_black_dialog, R.color.skin_black_title);
                break;
        }
    }

    private static void setSlots(int back, int dialog, int title) {
        ColorPalette.colorSlotOne = back;
        ColorPalette.colorSlotTwo = dialog;
        ColorPalette.colorSlotThree = title;
    }

    /**
     * The name of the skin in use, read from the settings the first time.
     */
    public static String getThemeName() {
        if (skinName == null)
            skinName = SKINS[getSkinIndex(ViewerFacade.getAppTheme())];
        return skinName;
    }

    /**
     * Row of a skin name in arrAppTheme, ignoring case; an empty or unknown name gives 0 (black).
     */
    public static int getSkinIndex(String name) {
        if (name == null)
            return 0;
        for (int n = 0; n < SKINS.length; n++) {
            if (SKINS[n].equalsIgnoreCase(name.trim()))
                return n;
        }
        return 0;
    }

    /**
     * The navigation bar colour of a soft-key colour setting (row of arrSoftKeyColor): 1 black,
     * 2 the skin's background, 0 the colour the window's theme gives.
     */
    public static int getSoftKeyColor(Context context, int setting) {
        if (setting == 1)
            return Color.BLACK;
        if (setting == 2 && ColorPalette.colorSlotOne != 0)
            return context.getResources().getColor(ColorPalette.colorSlotOne);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.navigationBarColor, value, true);
        return value.data;
    }

    /**
     * The skin in use as a ThemeMode.
     */
    public static ThemeMode getThemeMode(Context context) {
        switch (getSkinIndex(getThemeName())) {
            case 1:
                return ThemeMode.DARK;
            case 2:
                return ThemeMode.LIGHT;
            case 3:
                return ThemeMode.PINK;
            case 4:
                return ThemeMode.BROWN;
            case 5:
                return ThemeMode.BLUE;
            default:
                return ThemeMode.BLACK;
        }
    }

    /**
     * Stores the skin of a ThemeMode (TIMED resolved by the hour) as the app theme and applies it.
     */
    public static void setThemeMode(Activity activity, ThemeMode mode) {
        ViewerFacade.setAppTheme(getSkinName(mode));
        applySkin(activity, true);
    }

    /**
     * The skin name of a ThemeMode; TIMED is resolved to LIGHT or DARK first.
     */
    public static String getSkinName(ThemeMode mode) {
        switch (mode.resolve()) {
            case LIGHT:
                return "light";
            case DARK:
                return "dark";
            case PINK:
                return "pink";
            case BROWN:
                return "brown";
            case BLUE:
                return "blue";
            default:
                return "black";
        }
    }

    /**
     * Drawable id of a name, 0 when the app has none. With useSkin, a skin other than black looks
     * for "<name>_<skin>" first.
     */
    public static int getDrawableId(Context context, String name, boolean useSkin) {
        if (useSkin && getSkinIndex(getThemeName()) != 0) {
            int id = getDrawableId(context, name + "_" + getThemeName());
            if (id != 0)
                return id;
        }
        return getDrawableId(context, name);
    }

    /**
     * Drawable id of a name with the given variant ("<name>_<variant>"), or of the plain name
     * when there is no such variant.
     */
    public static int getDrawableId(Context context, String name, String variant) {
        int id = getDrawableId(context, name + "_" + variant);
        return id != 0 ? id : getDrawableId(context, name);
    }

    /**
     * Drawable id of exactly this name, 0 when the app has none.
     */
    public static int getDrawableId(Context context, String name) {
        if (name == null || name.isEmpty())
            return 0;
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets the named drawable as the background of the views with these ids.
     */
    public static void setBackground(Activity activity, String name, boolean useSkin, int... ids) {
        setBackground(activity.getWindow().getDecorView(), name, useSkin, ids);
    }

    /**
     * Sets the named drawable as the background of the views with these ids inside root.
     */
    public static void setBackground(View root, String name, boolean useSkin, int... ids) {
        if (root == null)
            return;
        int resId = getDrawableId(root.getContext(), name, useSkin);
        if (resId == 0)
            return;
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view != null)
                view.setBackgroundResource(resId);
        }
    }

    /**
     * Sets the named drawable as the background of these views; null views are skipped.
     */
    public static void setBackground(Context context, String name, boolean useSkin, View... views) {
        int resId = getDrawableId(context, name, useSkin);
        if (resId == 0)
            return;
        for (View view : views) {
            if (view != null)
                view.setBackgroundResource(resId);
        }
    }

    /**
     * Sets a background colour on the views with these ids. A pressable view gets a background
     * that turns lighter while it is pressed, so a tap shows.
     */
    public static void setBackColor(Activity activity, boolean pressable, int color, int... ids) {
        for (int id : ids)
            setBackColor(activity.findViewById(id), pressable, color);
    }

    /**
     * Sets a background colour on these views; null views are skipped.
     */
    public static void setBackColor(Activity activity, boolean pressable, int color, View... views) {
        for (View view : views)
            setBackColor(view, pressable, color);
    }

    private static void setBackColor(View view, boolean pressable, int color) {
        if (view == null)
            return;
        if (!pressable) {
            view.setBackgroundColor(color);
            return;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.argb(Math.max(Color.alpha(color), 0x60),
                        0x80 + Color.red(color) / 2, 0x80 + Color.green(color) / 2, 0x80 + Color.blue(color) / 2)));
        states.addState(new int[]{}, new ColorDrawable(color));
        view.setBackground(states);
    }

    /**
     * Sets the colour resource as the text colour of the text views with these ids.
     */
    public static void setTextColors(Activity activity, int colorRes, int... ids) {
        int color = activity.getResources().getColor(colorRes);
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view instanceof TextView)
                ((TextView) view).setTextColor(color);
        }
    }

    /**
     * Sets the named drawable, with the skin, as the image of the image view with this id.
     */
    public static void setImageByName(Activity activity, int id, String name) {
        setImageByName(activity, (View) activity.findViewById(id), name);
    }

    /**
     * Sets the named drawable, with the skin, as the image of this image view.
     */
    public static void setImageByName(Activity activity, View view, String name) {
        int resId = getDrawableId(activity, name, true);
        if (resId != 0 && view instanceof ImageView)
            ((ImageView) view).setImageResource(resId);
    }

    /**
     * Gives a floating option button the skin's title colour.
     */
    public static void styleFab(FloatingActionButton fab) {
        if (fab == null)
            return;
        if (skinName == null)
            applySkin(null, false);
        fab.setBackgroundTintList(ColorStateList.valueOf(
                fab.getContext().getResources().getColor(ColorPalette.colorSlotThree)));
    }

    /**
     * Creates and shows the dialog built by the builder.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        if (builder == null)
            return;
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
