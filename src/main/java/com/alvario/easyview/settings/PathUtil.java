package com.alvario.easyview.settings;

import android.content.Context;
import android.net.Uri;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path forms: the real path a file has, the token form ("#SD/Books", see PathHelper) lists are
 * keyed by, device paths ("seq/folder/file", the first segment a device key), and the texts
 * shown for them. Paths may come as CacheFileHelper records; the record is kept.
 */
public class PathUtil {

    /**
     * Token form prefix of paths on the removable SD card.
     */
    public static String sdcardPrefix = "#EXT_SD";
    /**
     * Token form prefix of paths on USB storage.
     */
    public static String usbPrefix = "#USB";

    /**
     * Folders entered from the main list, the last one on top.
     */
    private static final List<String> backStack = new ArrayList<>();

    /**
     * True when the path lies on a remote device: it does not start with "/" or a storage token
     * and its first segment is a device key.
     */
    public static boolean isDevicePath(Context context, String path) {
        return getDevice(path) != null;
    }

    /**
     * The record with its path in real form (storage tokens replaced by their roots).
     */
    public static String resolvePath(Context context, String path) {
        if (path == null || path.isEmpty()) return "";
        CacheFileHelper fh = CacheFileHelper.parse(path);
        if (fh == null) return path;
        String real = PathHelper.toRealPath(context, fh.getPath());
        if (real.equals(fh.getPath())) return path;
        fh.setPart(0, real);
        return fh.toString();
    }

    /**
     * The plain real path of a record, without a trailing slash ("/" stays).
     */
    public static String toAbsolutePath(Context context, String path) {
        CacheFileHelper fh = CacheFileHelper.parse(resolvePath(context, path));
        if (fh == null) return "";
        String p = CommonUtils.removeTrailingSlash(fh.getPath());
        return p.isEmpty() ? "/" : p;
    }

    /**
     * The record of a breadcrumb: the folder at that path.
     */
    public static String toBreadcrumbPath(Context context, String path) {
        if (path == null || path.isEmpty()) return "/";
        CacheFileHelper fh = new CacheFileHelper();
        fh.setPart(0, path);
        fh.setFolder(true);
        return fh.toString();
    }

    /**
     * The local file of a path: the download cache copy for a device path, else the real path.
     */
    public static String toLocalPath(Context context, String path) {
        if (path == null || path.isEmpty()) return "";
        CacheFileHelper fh = CacheFileHelper.parse(path);
        if (fh == null) return path;
        if (getDevice(fh.getPath()) != null) {
            PathHelper.toRealPath(context, "");
            fh.setPart(0, PathHelper.cacheRoot + fh.getPath());
            return fh.toString();
        }
        return resolvePath(context, path);
    }

    /**
     * True when the path lies in the download cache.
     */
    public static boolean isCachePath(Context context, String path) {
        PathHelper.toRealPath(context, "");
        String p = toAbsolutePath(context, path);
        return !PathHelper.cacheRoot.isEmpty()
                && (p + "/").startsWith(PathHelper.cacheRoot);
    }

    /**
     * The path in token form, the form file lists are keyed by.
     */
    public static String getDisplayName(Context context, String path) {
        if (path == null) return "";
        return PathHelper.toSavePath(context, PathHelper.toRealPath(context, path));
    }

    /**
     * The path as shown: a storage root by its name (Phone, SD card, USB), a device key by the
     * device's name.
     */
    public static String getDisplayPath(Context context, String path) {
        if (path == null || path.isEmpty()) return "";
        CacheType device = getDevice(path);
        if (device != null) {
            CacheFileHelper fh = CacheFileHelper.parse(path);
            String p = fh == null ? path : fh.getPath();
            return device.getName() + p.substring(device.getSeq().length());
        }
        String token = getDisplayName(context, path);
        String[] tokens = {"#EXT_SD", "#USB", "#SD"};
        int[] ids = {R.string.device_sdcard, R.string.device_usb, R.string.device_phone};
        for (int i = 0; i < tokens.length; i++) {
            String t = tokens[i];
            if (token.equals(t) || token.startsWith(t + "/")) {
                return CommonUtils.getString(context, ids[i]) + token.substring(t.length());
            }
        }
        return token;
    }

    /**
     * A long shown path cut to its last two folders, "…/a/b".
     */
    public static String shortenPath(Context context, String path) {
        if (path == null) return "";
        String p = CommonUtils.removeTrailingSlash(path);
        String[] parts = p.split("/");
        if (parts.length <= 3) return p;
        return "\u2026/" + parts[parts.length - 2] + "/" + parts[parts.length - 1];
    }

    /**
     * The last segment of a path (its file or folder name).
     */
    public static String getShortPath(String path) {
        if (path == null) return "";
        return CommonUtils.getFileName(CommonUtils.removeTrailingSlash(path));
    }

    /**
     * A name with its %xx escapes decoded.
     */
    public static String decodeName(String name) {
        if (name == null) return "";
        try {
            return Uri.decode(name);
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * The storage root (real path) the path lies under, or "".
     */
    public static String getRootPath(Context context, String path) {
        if (path == null) return "";
        for (String tag : new String[]{"#EXT_SD", "#USB", "#SD"}) {
            String root = CommonUtils.removeTrailingSlash(CommonUtils.getStoragePath(context, tag));
            if (!root.isEmpty() && (path.equals(root) || path.startsWith(root + "/"))) return root;
        }
        return "";
    }

    public static boolean exists(Context context, String path) {
        if (path == null || path.isEmpty()) return false;
        return new File(toAbsolutePath(context, path)).exists();
    }

    /**
     * The last folder pushed, or "".
     */
    public static String getLastPath() {
        synchronized (backStack) {
            return backStack.isEmpty() ? "" : backStack.get(backStack.size() - 1);
        }
    }

    public static void pushPath(String path) {
        if (path == null) return;
        synchronized (backStack) {
            backStack.add(path);
        }
    }

    public static void resetBackStack() {
        synchronized (backStack) {
            backStack.clear();
        }
    }

    private static CacheType getDevice(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.startsWith("#")) return null;
        CacheFileHelper fh = CacheFileHelper.parse(path);
        String p = fh == null ? path : fh.getPath();
        int slash = p.indexOf('/');
        return ViewerSettings.findDevice(slash < 0 ? p : p.substring(0, slash));
    }
}
