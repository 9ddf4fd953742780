package com.alvario.ezlib;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.app.AlertDialog;

import com.alvario.ezlib.charset.CharsetCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: views and dialogs, resources, paths and storage roots, colours ("#AARRGGBB"
 * strings), files, handler messages, screen and text helpers.
 */
public class CommonUtils {

    /**
     * Storage roots found by getStoragePath; callers clear them to look again.
     */
    public static String sdCardRoot = "";
    public static String extSdRoot = "";
    public static String usbRoot = "";
    /**
     * Name of a file the cache cleaners leave in place ("" for none).
     */
    public static String keepFileName = "";
    /**
     * Status text of the cache cleanup running now ("" when none runs).
     */
    public static String statusText = "";

    private static Toast currentToast = null;
    private static Rect cutoutRect = new Rect();
    private static boolean immersive = false;
    private static String logPath = "";

    // Views -------------------------------------------------------------------------------

    /**
     * Hides the view (GONE); returns true when it was shown before.
     */
    public static boolean hideView(View view) {
        if (view == null) return false;
        boolean wasShown = view.getVisibility() == View.VISIBLE;
        view.setVisibility(View.GONE);
        return wasShown;
    }

    public static void showView(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the view; true when that changed it (the screens' back key asks "was a
     * layer open and is it closed now?").
     */
    public static boolean setVisible(View view, boolean visible) {
        boolean changed = view != null && isVisible(view) != visible;
        if (visible) showView(view);
        else hideView(view);
        return changed;
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Tints the view's image (an ImageView) or its background.
     */
    public static void setTint(View view, int color) {
        if (view == null) return;
        if (view instanceof android.widget.ImageView) {
            ((android.widget.ImageView) view).setColorFilter(color);
        } else if (view.getBackground() != null) {
            view.getBackground().mutate().setTint(color);
        }
    }

    public static void setText(View view, String text) {
        if (view instanceof TextView) ((TextView) view).setText(text == null ? "" : text);
    }

    public static void setTextRes(View view, int resId) {
        if (view instanceof TextView) ((TextView) view).setText(resId);
    }

    public static void setTag(View view, int value) {
        if (view != null) view.setTag(value);
    }

    /**
     * Sets the array item at index as the text of the view with that id.
     */
    public static void setArrayText(Activity activity, int viewId, int arrayRes, int index) {
        if (activity == null) return;
        setArrayLabel(activity, activity.findViewById(viewId), arrayRes, index);
    }

    public static void setArrayText(Context context, int viewId, int arrayRes, int index) {
        Activity activity = activityOf(context);
        if (activity != null) setArrayText(activity, viewId, arrayRes, index);
    }

    public static void setArrayLabel(Context context, TextView view, int arrayRes, int index) {
        if (view == null) return;
        view.setText(getArrayItem(context, arrayRes, index));
    }

    public static void setSpinnerSelection(Activity activity, int viewId, int position) {
        View v = activity.findViewById(viewId);
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            if (position >= 0 && (s.getAdapter() == null || position < s.getAdapter().getCount())) {
                s.setSelection(position);
            }
        }
    }

    public static void setCheckState(Activity activity, int viewId, boolean checked) {
        View v = activity.findViewById(viewId);
        if (v instanceof CompoundButton) ((CompoundButton) v).setChecked(checked);
    }

    /**
     * Lays the view out full screen: with hideNavigation the navigation bar hides too (sticky
     * immersive).
     */
    public static void applyScreenMode(View view, boolean hideNavigation) {
        if (view == null) return;
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (hideNavigation) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        view.setSystemUiVisibility(flags);
    }

    public static void setHardwareAccel(View view, boolean enabled) {
        if (view != null) view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void playTouchFeedback(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    // Messages and dialogs ------------------------------------------------------------------

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showToast(Context context, int resId) {
        showToastText(context, getString(context, resId));
    }

    /**
     * Shows the text in a short toast, in place of the one showing.
     */
    public static void showToastText(Context context, String text) {
        if (context == null || text == null) return;
        cancelToast();
        currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    public static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    /**
     * A message box with an OK button.
     */
    public static void showMessage(Context context, int resId) {
        showMessageText(context, getString(context, resId));
    }

    public static void showMessageText(Context context, String text) {
        Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing()) return;
        createDialogBuilder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public static boolean openMailTo(Context context, String address) {
        try {
            String a = address.startsWith("mailto:") ? address : "mailto:" + address;
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(a));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void sendMessage(Handler handler, int what) {
        if (handler != null) handler.sendEmptyMessage(what);
    }

    /**
     * False when there is no handler or its looper is quitting.
     */
    public static boolean sendMessageDelayed(Handler handler, int what, long delayMillis) {
        return handler != null && handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    // Resources ------------------------------------------------------------------------------

    /**
     * The string resource, or "" for id 0 or a missing one.
     */
    public static String getString(Context context, int resId) {
        if (context == null || resId == 0) return "";
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    public static List<String> getArrayList(Context context, int arrayRes) {
        try {
            return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayRes)));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The array item at index, or "" when out of range.
     */
    public static String getArrayItem(Context context, int arrayRes, int index) {
        return getListItem(getArrayList(context, arrayRes), index);
    }

    public static String getListItem(List<String> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return "";
        return list.get(index);
    }

    public static String[] toArray(List<String> list) {
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    // Paths ----------------------------------------------------------------------------------

    /**
     * Null-safe: trims, joins doubled slashes and drops a trailing slash ("/" stays).
     */
    public static String normalizePath(String path) {
        if (path == null) return "";
        String p = path.trim();
        while (p.contains("//")) p = p.replace("//", "/");
        return p.length() > 1 ? removeTrailingSlash(p) : p;
    }

    /**
     * Lower-case key of a path, for lookups that ignore case.
     */
    public static String toKey(String path) {
        return normalizePath(path).toLowerCase();
    }

    public static String removeTrailingSlash(String path) {
        if (path == null) return "";
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    public static String withTrailingSlash(String path) {
        if (path == null || path.isEmpty()) return "/";
        return path.endsWith("/") ? path : path + "/";
    }

    public static String joinPath(String folder, String name) {
        if (folder == null || folder.isEmpty()) return name == null ? "" : name;
        if (name == null || name.isEmpty()) return folder;
        return withTrailingSlash(folder) + (name.startsWith("/") ? name.substring(1) : name);
    }

    /**
     * The folder part of a path, without a trailing slash: "/" for "/a", and "" for "/" and for
     * a path without a slash (a device key), so walking up always ends.
     */
    public static String getParentPath(String path) {
        String p = removeTrailingSlash(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0 || p.equals("/")) return "";
        if (slash == 0) return "/";
        return p.substring(0, slash);
    }

    /**
     * The last segment of a path.
     */
    public static String getFileName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Extension of the name with its dot (".txt"), or "".
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String changeExtension(String path, String extension) {
        if (path == null) return "";
        String ext = getExtension(path);
        return path.substring(0, path.length() - ext.length()) + extension;
    }

    /**
     * True when the path's extension is in the list (";"-separated, with dots), case ignored.
     */
    public static boolean hasExtension(String path, String extensions) {
        if (path == null || extensions == null || extensions.isEmpty()) return false;
        String ext = getExtension(path).toLowerCase();
        if (ext.isEmpty()) return false;
        return (";" + extensions.toLowerCase() + ";").contains(";" + ext + ";");
    }

    /**
     * True when the path contains one of the ";"-separated parts (case ignored); an empty
     * filter matches every path.
     */
    public static boolean pathMatches(String path, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        if (path == null) return false;
        String p = path.toLowerCase();
        for (String part : filter.toLowerCase().split(";")) {
            if (!part.isEmpty() && p.contains(part)) return true;
        }
        return false;
    }

    /**
     * Index of the path in the list (trailing slashes ignored), or -1. The list may hold records
     * (a folder listing): each is matched by its path.
     */
    public static int indexOfPath(List<String> list, String path, boolean ignoreSlash, boolean ignoreCase) {
        if (list == null || path == null) return -1;
        String key = ignoreSlash ? removeTrailingSlash(path) : path;
        for (int i = 0; i < list.size(); i++) {
            CacheFileHelper entry = CacheFileHelper.parse(list.get(i));
            String p = entry == null ? list.get(i) : entry.getPath();
            p = ignoreSlash ? removeTrailingSlash(p) : p;
            if (ignoreCase ? p.equalsIgnoreCase(key) : p.equals(key)) return i;
        }
        return -1;
    }

    /**
     * A name as shown: control characters become spaces.
     */
    public static String toDisplayText(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c < ' ' ? ' ' : c);
        }
        return sb.toString();
    }

    /**
     * A location inside a file ("book.zip/dir/a.jpg") as shown: "book.zip > dir > a.jpg".
     */
    public static String getRelativeLabel(Context context, String relativePath) {
        if (relativePath == null) return "";
        return removeTrailingSlash(relativePath).replace("/", " > ");
    }

    /**
     * The text cut to max characters, with "…" at the end when cut.
     */
    public static String ellipsize(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max || max < 1) return text;
        return text.substring(0, max - 1) + "\u2026";
    }

    public static String getLeadingChar(String text) {
        if (text == null || text.isEmpty()) return "";
        return new String(Character.toChars(text.codePointAt(0)));
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    /**
     * A table-of-contents title on one line: tags dropped, white space joined.
     */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        return title.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    public static String getFileTitle(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Keeps letters, digits, '_' and '-'; with allowSpace also spaces.
     */
    public static String sanitizeText(String text, boolean allowSpace) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || (allowSpace && c == ' ')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The plain reversible form settings values are written in: backslash, CR and LF escaped,
     * so a value stays on one line.
     */
    public static String encodeText(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reverses encodeText; text without escapes comes back as it is.
     */
    public static String decodeText(String text) {
        if (text == null) return "";
        if (text.indexOf('\\') < 0) return text;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(i + 1);
                if (n == '\\' || n == 'n' || n == 'r') {
                    sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Hidden data: this build holds no decoder, so it refuses.
     */
    public static byte decodeByte(byte value, byte key) {
        throw new UnsupportedOperationException("no decoder for hidden data");
    }

    // Lists ------------------------------------------------------------------------------------

    public static void sortList(List<String> list, boolean ascending) {
        if (list == null) return;
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        if (!ascending) Collections.reverse(list);
    }

    /**
     * Sorts file-list records by name; see the SortOrder form.
     */
    public static void sortFileList(List<String> list, boolean foldersFirst, boolean ascending, boolean ignoreCase, boolean includeHidden) {
        sortFileList(list, foldersFirst, com.alvario.ezlib.FileSearcher.SortOrder.NAME, ascending, includeHidden);
    }

    /**
     * Sorts file-list records (CacheFileHelper strings). Hidden entries (names starting with
     * ".") are dropped unless includeHidden; with foldersFirst folders come before files.
     * Names compare by FileSortOptions' smart sort.
     */
    public static void sortFileList(List<String> list, final boolean foldersFirst, final FileSearcher.SortOrder order, final boolean ascending, boolean includeHidden) {
        if (list == null) return;
        if (!includeHidden) {
            for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
                CacheFileHelper h = CacheFileHelper.parse(it.next());
                if (h != null && h.isHidden()) it.remove();
            }
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                CacheFileHelper ha = CacheFileHelper.parse(a);
                CacheFileHelper hb = CacheFileHelper.parse(b);
                if (ha == null || hb == null) return a.compareToIgnoreCase(b);
                if (foldersFirst && ha.isFolder() != hb.isFolder()) return ha.isFolder() ? -1 : 1;
                int c;
                if (order == FileSearcher.SortOrder.SIZE) {
                    c = Long.compare(ha.getTotal(), hb.getTotal());
                } else if (order == FileSearcher.SortOrder.DATE || order == FileSearcher.SortOrder.MODIFY_DATE) {
                    c = Long.compare(ha.getTime(), hb.getTime());
                } else {
                    c = 0;
                }
                if (c == 0) c = compareNames(ha.getName(), hb.getName());
                return ascending ? c : -c;
            }
        });
    }

    private static int compareNames(String a, String b) {
        if (FileSortOptions.isSmartSort()) return NameKey.normalize(a).compareTo(NameKey.normalize(b));
        return a.compareToIgnoreCase(b);
    }

    // Storage ----------------------------------------------------------------------------------

    /**
     * Root of a storage by its tag: "#SD" the phone's shared storage, "#EXT_SD" a removable SD
     * card, "#USB" USB storage. "" when there is none. Found roots are kept in sdCardRoot,
     * extSdRoot and usbRoot.
     */
    public static String getStoragePath(Context context, String tag) {
        if ("#SD".equals(tag)) {
            if (sdCardRoot.isEmpty()) sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            return sdCardRoot;
        }
        if ("#EXT_SD".equals(tag) || "#USB".equals(tag)) {
            if (extSdRoot.isEmpty() && usbRoot.isEmpty()) findRemovableRoots(context);
            return "#USB".equals(tag) ? usbRoot : extSdRoot;
        }
        return "";
    }

    private static void findRemovableRoots(Context context) {
        if (context == null) return;
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] == null) continue;
                String p = dirs[i].getAbsolutePath();
                int cut = p.indexOf("/Android/");
                String root = cut > 0 ? p.substring(0, cut) : p;
                boolean usb = false;
                if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StorageVolume v = sm.getStorageVolume(dirs[i]);
                    String desc = v == null ? "" : v.getDescription(context);
                    usb = desc != null && desc.toLowerCase().contains("usb");
                }
                if (usb && usbRoot.isEmpty()) usbRoot = root;
                else if (!usb && extSdRoot.isEmpty()) extSdRoot = root;
            }
        } catch (Exception e) {
            // No removable storage can be read.
        }
    }

    /**
     * A path with its storage tag replaced by the storage root ("" when that storage is
     * missing); other paths come back as they are.
     */
    public static String resolvePath(Context context, String path) {
        if (path == null) return "";
        for (String tag : new String[]{"#EXT_SD", "#USB", "#SD"}) {
            if (path.equals(tag) || path.startsWith(tag + "/")) {
                String root = getStoragePath(context, tag);
                if (root.isEmpty()) return "";
                return root + path.substring(tag.length());
            }
        }
        return path;
    }

    public static boolean isExtSdPath(Context context, String path) {
        return isUnder(path, getStoragePath(context, "#EXT_SD"));
    }

    public static boolean isUsbPath(Context context, String path) {
        return isUnder(path, getStoragePath(context, "#USB"));
    }

    /**
     * True for a path on the phone's shared storage.
     */
    public static boolean isSdCardPath(Context context, String path) {
        return isUnder(path, getStoragePath(context, "#SD"));
    }

    private static boolean isUnder(String path, String root) {
        if (path == null || root == null || root.isEmpty()) return false;
        String r = removeTrailingSlash(root);
        return path.equals(r) || path.startsWith(r + "/");
    }

    /**
     * Other names the phone's shared storage is reached by.
     */
    public static String getRootLabel(Context context) {
        return "/sdcard";
    }

    public static String getAltRootLabel(Context context) {
        return "/mnt/sdcard";
    }

    /**
     * The app's cache folders, with a trailing slash: NONE the downloaded and extracted files,
     * ICON the thumbnails.
     */
    public static String getCacheRoot(Context context, CacheType.ScanLevel level) {
        String root = withTrailingSlash(context.getCacheDir().getAbsolutePath());
        if (level == CacheType.ScanLevel.ICON) root += "thumb/";
        new File(root).mkdirs();
        return root;
    }

    /**
     * The extra cache folders on shared storage: NONE the files, ICON the thumbnails. "" when
     * there is no shared storage.
     */
    public static String getCachePath(Context context, CacheType.ScanLevel level) {
        if (level == CacheType.ScanLevel.ICON) return getCacheRoot(context, level);
        File dir = context.getExternalCacheDir();
        return dir == null ? "" : withTrailingSlash(dir.getAbsolutePath());
    }

    // Intents ----------------------------------------------------------------------------------

    /**
     * The file path the activity was started with (its data), or "".
     */
    public static String getIntentPath(Activity activity) {
        return getIntentPath(activity, "");
    }

    public static String getIntentPath(Activity activity, String defaultPath) {
        try {
            Intent intent = activity.getIntent();
            Uri uri = intent == null ? null : intent.getData();
            if (uri == null) return defaultPath;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                String p = uri.getPath();
                return p == null || p.isEmpty() ? defaultPath : p;
            }
            if ("content".equals(uri.getScheme())) {
                String p = queryDataPath(activity, uri);
                return p.isEmpty() ? defaultPath : p;
            }
        } catch (Exception e) {
            // An unreadable intent gives the default.
        }
        return defaultPath;
    }

    private static String queryDataPath(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception e) {
            // Providers without a data column give "".
        }
        return "";
    }

    /**
     * The "file" extra of the start intent (set by shortcuts and the viewers), or "".
     */
    public static String getIntentFile(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        String file = intent == null ? null : intent.getStringExtra("file");
        return file == null ? "" : file;
    }

    /**
     * A content Uri of the file from the media store, or null when it holds none.
     */
    public static Uri getContentUri(Context context, String filePath) {
        Uri base = MediaStore.Files.getContentUri("external");
        try (Cursor c = context.getContentResolver().query(base, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null)) {
            if (c != null && c.moveToFirst()) return ContentUris.withAppendedId(base, c.getLong(0));
        } catch (Exception e) {
            // No media store entry.
        }
        return null;
    }

    // Files ------------------------------------------------------------------------------------

    public static boolean makeDirs(String path) {
        if (path == null || path.isEmpty()) return false;
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * True for an existing file of at least minSize bytes.
     */
    public static boolean fileExists(String path, int minSize) {
        if (path == null || path.isEmpty()) return false;
        File f = new File(path);
        return f.isFile() && f.length() >= minSize;
    }

    /**
     * Length of the file, 0 when it is missing.
     */
    public static long getFileSize(String path) {
        if (path == null || path.isEmpty()) return 0;
        return new File(path).length();
    }

    /**
     * True for an existing file of at most max bytes.
     */
    public static boolean isSizeWithin(String path, long max) {
        return fileExists(path, 0) && getFileSize(path) <= max;
    }

    /**
     * Marks a cache file as used now (its modified time), so age-based cleanup keeps it.
     */
    public static void markRecent(String path) {
        if (path == null || path.isEmpty()) return;
        File f = new File(path);
        if (f.exists()) f.setLastModified(System.currentTimeMillis());
    }

    /**
     * The cache file an archive entry is extracted to: one per entry path, keeping its extension.
     */
    public static String getCacheFile(Context context, String entryPath) {
        String dir = getCacheRoot(context, CacheType.ScanLevel.NONE) + "entry/";
        new File(dir).mkdirs();
        return dir + Integer.toHexString(entryPath.hashCode()) + "_" + entryPath.length() + getExtension(entryPath);
    }

    /**
     * Deletes the file, or the files in the folder (with recursive also in its sub-folders,
     * which are removed when empty); keepFileName is left. Returns the bytes deleted.
     */
    public static long deleteFolderFiles(Context context, String path, boolean recursive) {
        if (path == null || path.isEmpty()) return 0;
        return deleteFiles(new File(path), recursive);
    }

    private static long deleteFiles(File f, boolean recursive) {
        if (!f.exists()) return 0;
        if (f.isFile()) {
            if (!keepFileName.isEmpty() && f.getName().equals(keepFileName)) return 0;
            long len = f.length();
            return f.delete() ? len : 0;
        }
        long total = 0;
        File[] list = f.listFiles();
        if (list == null) return 0;
        for (File c : list) {
            if (c.isDirectory()) {
                if (recursive) {
                    total += deleteFiles(c, true);
                    c.delete();
                }
            } else {
                total += deleteFiles(c, false);
            }
        }
        return total;
    }

    /**
     * Empties the download cache (keepFileName left); returns the bytes deleted.
     */
    public static long deleteCacheFiles(Context context, boolean recursive) {
        return deleteFolderFiles(context, getCacheRoot(context, CacheType.ScanLevel.NONE), recursive);
    }

    /**
     * Deletes the folder thumbnails ("_temp_" in their names), made again when shown.
     */
    public static void clearTempFiles(Context context) {
        File[] list = new File(getCacheRoot(context, CacheType.ScanLevel.ICON)).listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isFile() && f.getName().contains("_temp_")) f.delete();
        }
    }

    /**
     * Bytes in the folder and its sub-folders.
     */
    public static long getBytesFor(Context context, String path) {
        if (path == null || path.isEmpty()) return 0;
        return sizeOf(new File(path));
    }

    /**
     * Bytes the app's cache holds on internal storage.
     */
    public static long getInternalBytes(Context context) {
        return sizeOf(context.getCacheDir());
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] list = f.listFiles();
        if (list != null) for (File c : list) total += sizeOf(c);
        return total;
    }

    /**
     * The whole stream (closed after), or null on a read error.
     */
    public static byte[] readBytes(InputStream in) {
        return readAll(in, Integer.MAX_VALUE);
    }

    /**
     * At most max bytes of the stream (closed after), or null on a read error.
     */
    public static byte[] readAll(InputStream in, int max) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes and closes; false on a write error.
     */
    public static boolean writeBytes(Context context, OutputStream out, byte[] data) {
        if (out == null) return false;
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads at most max bytes of text and decodes them: a UTF-16 or UTF-8 byte order mark, else
     * UTF-8 when the bytes are valid UTF-8, else the Korean code page (MS949).
     */
    public static char[] readChars(Context context, InputStream in, int max) {
        byte[] bs = readAll(in, max);
        if (bs == null) return null;
        Charset cs;
        int skip = 0;
        if (bs.length >= 2 && compareBytes(bs, new byte[]{(byte) 0xFF, (byte) 0xFE}, 2) == 0) {
            cs = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (bs.length >= 2 && compareBytes(bs, new byte[]{(byte) 0xFE, (byte) 0xFF}, 2) == 0) {
            cs = StandardCharsets.UTF_16BE;
            skip = 2;
        } else if (bs.length >= 3 && compareBytes(bs, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, 3) == 0) {
            cs = StandardCharsets.UTF_8;
            skip = 3;
        } else if (CharsetCodec.isValidUtf8(bs, bs.length)) {
            cs = StandardCharsets.UTF_8;
        } else {
            cs = Charset.isSupported("MS949") ? Charset.forName("MS949") : Charset.defaultCharset();
        }
        return new String(bs, skip, bs.length - skip, cs).toCharArray();
    }

    /**
     * Reads a char table asset: one "XXXX YYYY" line per entry (table index and char, four hex
     * digits each); lines starting with '#' are comments. Unlisted places keep their value.
     * False when the asset is missing.
     */
    public static boolean loadCharTable(Context context, String assetPath, char[] table) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            byte[] bs = readBytes(in);
            if (bs == null) return false;
            for (String line : new String(bs, StandardCharsets.US_ASCII).split("\n")) {
                String l = line.trim();
                if (l.isEmpty() || l.startsWith("#")) continue;
                String[] f = l.split("\\s+");
                if (f.length < 2) continue;
                int index = Integer.parseInt(f[0], 16);
                if (index >= 0 && index < table.length) table[index] = (char) Integer.parseInt(f[1], 16);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 0 when the first len bytes of both are equal, else the sign of the first difference.
     */
    public static int compareBytes(byte[] a, byte[] b, int len) {
        if (a == null || b == null || a.length < len || b.length < len) return -1;
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) return (a[i] & 0xff) < (b[i] & 0xff) ? -1 : 1;
        }
        return 0;
    }

    /**
     * True when b (bLen chars) stands in a at off, within its first aLen chars.
     */
    public static boolean regionEquals(char[] a, int off, int aLen, char[] b, int bLen) {
        if (a == null || b == null || off < 0 || off + bLen > aLen || off + bLen > a.length) return false;
        for (int i = 0; i < bLen; i++) {
            if (a[off + i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Ends a sentence: . ! ? and their full-width forms, or a line break.
     */
    public static boolean isTerminator(char c) {
        return c == '.' || c == '!' || c == '?' || c == '\u3002' || c == '\uFF01' || c == '\uFF1F' || c == '\n';
    }

    /**
     * Takes two columns: CJK, Hangul, kana and full-width forms.
     */
    public static boolean isWideChar(char c) {
        return (c >= 0x1100 && c <= 0x11FF) || (c >= 0x2E80 && c <= 0xA4CF) || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    /**
     * A letter or digit; wide characters count only with withWide.
     */
    public static boolean isWordChar(char c, boolean withWide) {
        return Character.isLetterOrDigit(c) && (withWide || !isWideChar(c));
    }

    public static int pow(int base, int exponent) {
        int r = 1;
        for (int i = 0; i < exponent; i++) r *= base;
        return r;
    }

    // Formatting ---------------------------------------------------------------------------------

    /**
     * Bytes as text: "512 B", "1.5 KB", "2.0 MB", "1.2 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    /**
     * Five digits with leading zeros: 7 gives "00007".
     */
    public static String formatNumber(int value) {
        return String.format(Locale.US, "%05d", value);
    }

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    // Colours ("#AARRGGBB" or "#RRGGBB" strings) ---------------------------------------------

    /**
     * ratio of the first colour mixed with the rest of the second, as "#AARRGGBB".
     */
    public static String blendColor(String first, String second, float ratio) {
        try {
            return toHex(blendColor(Color.parseColor(first), Color.parseColor(second), ratio));
        } catch (Exception e) {
            return first;
        }
    }

    public static int blendColor(int first, int second, float ratio) {
        float r = 1.0f - ratio;
        return Color.argb(
                Math.round(Color.alpha(first) * ratio + Color.alpha(second) * r),
                Math.round(Color.red(first) * ratio + Color.red(second) * r),
                Math.round(Color.green(first) * ratio + Color.green(second) * r),
                Math.round(Color.blue(first) * ratio + Color.blue(second) * r));
    }

    /**
     * True when the colour's brightness is under the middle.
     */
    public static boolean isDarkColor(String color) {
        try {
            int c = Color.parseColor(color);
            return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128;
        } catch (Exception e) {
            return false;
        }
    }

    public static String darkenColor(String color) {
        return blendColor(color, "#FF000000", 0.8f);
    }

    public static String invertColor(String color) {
        try {
            int c = Color.parseColor(color);
            return toHex(Color.argb(Color.alpha(c), 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c)));
        } catch (Exception e) {
            return color;
        }
    }

    /**
     * The colour half-way to its background: towards white on a dark theme, else towards black.
     */
    public static String dimColor(String color, boolean darkTheme) {
        return blendColor(color, darkTheme ? "#FFFFFFFF" : "#FF000000", 0.5f);
    }

    /**
     * Black or white, whichever reads on the colour; with opaque the result has full alpha,
     * else the colour's own.
     */
    public static String getContrastColor(String color, boolean opaque) {
        try {
            int c = Color.parseColor(color);
            int a = opaque ? 255 : Color.alpha(c);
            return isDarkColor(color) ? toHex(Color.argb(a, 255, 255, 255)) : toHex(Color.argb(a, 0, 0, 0));
        } catch (Exception e) {
            return "#FF000000";
        }
    }

    /**
     * The bitmap's average colour as "#AARRGGBB"; with opaque its alpha is full.
     */
    public static String dominantColor(Bitmap bitmap, boolean opaque) {
        if (bitmap == null || bitmap.isRecycled()) return "";
        int c = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0);
        if (opaque) c |= 0xFF000000;
        return toHex(c);
    }

    private static String toHex(int color) {
        return String.format("#%08X", color);
    }

    // Screen -----------------------------------------------------------------------------------

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void setKeepScreenOn(Context context, boolean keep) {
        Activity a = activityOf(context);
        if (a == null) return;
        if (keep) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setStatusBarColor(Context context, int color) {
        Activity a = activityOf(context);
        if (a != null) a.getWindow().setStatusBarColor(color);
    }

    /**
     * Full screen on or off; hideNavigation hides the navigation bar, immersive keeps the bars
     * away until swiped in.
     */
    public static void setFullScreenMode(Context context, boolean fullScreen, boolean hideNavigation, boolean immersiveMode) {
        Activity a = activityOf(context);
        if (a == null) return;
        Window w = a.getWindow();
        immersive = fullScreen && immersiveMode;
        if (fullScreen) w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullScreen) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (hideNavigation) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (immersive) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Full screen as the settings say (0 off, 1 on, 2 on and immersive), with the navigation
     * bar colour; hideNavigation hides that bar.
     */
    public static void applyScreen(Context context, int fullScreen, int navigationBarColor, boolean hideNavigation) {
        Activity a = activityOf(context);
        if (a == null) return;
        setFullScreenMode(context, fullScreen > 0, hideNavigation, fullScreen > 1);
        a.getWindow().setNavigationBarColor(navigationBarColor);
    }

    public static boolean isImmersive() {
        return immersive;
    }

    /**
     * True before Android 5, which has no PDF renderer.
     */
    public static boolean isLegacyOs() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Height of the status bar (statusBar) or of the navigation bar, in pixels.
     */
    public static int getBarHeight(Context context, boolean statusBar) {
        Resources res = context.getResources();
        int id = res.getIdentifier(statusBar ? "status_bar_height" : "navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the screen in pixels; withBars takes the whole display, else the part apps get.
     */
    public static int getDisplayHeight(Context context, boolean withBars) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (withBars) wm.getDefaultDisplay().getRealMetrics(dm);
        else wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Keeps the display cutout's bounding box (empty without one) for getCutoutRect.
     */
    public static void setDisplayCutout(Activity activity, DisplayCutout cutout) {
        Rect r = new Rect();
        if (cutout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (Rect b : cutout.getBoundingRects()) r.union(b);
        }
        cutoutRect = r;
    }

    public static Rect getCutoutRect() {
        return new Rect(cutoutRect);
    }

    public static boolean hasDisplayCutout() {
        return !cutoutRect.isEmpty();
    }

    // Stored storage permission -------------------------------------------------------------------

    /**
     * Takes the persistable permission of the folder the user picked (intentData's Uri) and
     * writes that Uri to the file.
     */
    public static boolean storePermission(Context context, String file, Intent intentData) {
        if (intentData == null || intentData.getData() == null) return false;
        try {
            Uri uri = intentData.getData();
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return writeBytes(context, new FileOutputStream(file), uri.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The Uri stored in the file, or defaultValue.
     */
    public static String getStoredPermission(Context context, String file, String defaultValue) {
        try {
            byte[] bs = readBytes(new java.io.FileInputStream(file));
            String s = bs == null ? "" : new String(bs, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? defaultValue : s;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * True when a Uri is stored and it contains info (a volume name, say).
     */
    public static boolean hasStoredPermission(Context context, String file, String info) {
        String s = getStoredPermission(context, file, "");
        return !s.isEmpty() && (info == null || info.isEmpty() || s.contains(info));
    }

    /**
     * Log folder of the debug build.
     */
    public static void setLogPath(String path) {
        logPath = path == null ? "" : path;
    }
}
