package com.alvario.easyview.settings;

import android.content.Context;

import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;

/**
 * Converts between real paths and the portable form stored in the settings file, where a storage
 * root is written as its token (#SD, #EXT_SD, #USB).
 */
public final class PathHelper {
    private static final String[] TOKENS = {"#SD", "#EXT_SD", "#USB"};
    /** The folder remote files are downloaded to, one sub-folder a device (its seq). */
    public static String cacheRoot = "";

    private PathHelper() {
    }

    /** A stored path with its token replaced by the real storage root. */
    public static String toRealPath(Context context, String path) {
        if (path == null) return "";
        initCacheRoot(context);
        for (String token : TOKENS) {
            if (path.equals(token) || path.startsWith(token + "/") || path.startsWith(token + "|")) {
                String root = CommonUtils.resolvePath(context, token);
                if (root == null || root.isEmpty()) return path;
                return CommonUtils.removeTrailingSlash(root) + path.substring(token.length());
            }
        }
        return path;
    }

    /** A real path with its storage root written as its token. */
    public static String toSavePath(Context context, String path) {
        if (path == null) return "";
        initCacheRoot(context);
        for (String token : TOKENS) {
            String root = CommonUtils.resolvePath(context, token);
            if (root == null || root.isEmpty() || root.equals("/")) continue;
            root = CommonUtils.removeTrailingSlash(root);
            if (path.equals(root) || path.startsWith(root + "/") || path.startsWith(root + "|")) {
                return token + path.substring(root.length());
            }
        }
        return path;
    }

    /** A line read from the settings file, in the stored (token) form. */
    public static String fromSavePath(Context context, String path) {
        return path == null ? "" : path.trim();
    }

    /** A path given by a caller (stored or real) as a real file path. */
    public static String toFilePath(Context context, String path) {
        return toRealPath(context, fromSavePath(context, path));
    }

    private static void initCacheRoot(Context context) {
        if (cacheRoot.isEmpty() && context != null) {
            cacheRoot = CommonUtils.withTrailingSlash(CommonUtils.getCacheRoot(context, CacheType.ScanLevel.NONE));
        }
    }
}
