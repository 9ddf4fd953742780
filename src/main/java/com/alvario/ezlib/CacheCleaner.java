/*
 * Empties the app's internal cache folder, and with all the external one too, adding up the
 * lengths of the files it finds as it goes.
 */
package com.alvario.ezlib;

import android.content.Context;

import java.io.File;

/**
 * Deletes the app's cache files: the internal cache folder, and with all also the external one.
 */
public final class CacheCleaner {
    private CacheCleaner() {
    }

    public static long clear(Context context, boolean all) {
        if (context == null) return 0L;
        long size = deleteChildren(context.getCacheDir());
        if (all) size += deleteChildren(context.getExternalCacheDir());
        return size;
    }

    private static long deleteChildren(File dir) {
        long size = 0L;
        // A folder that is null or cannot be listed adds 0.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return 0L;
        for (File f : files) {
            if (f.isDirectory()) {
                size += deleteChildren(f);
            } else {
                size += f.length();
            }
            // Runs after the recursion, so a folder is emptied before it is deleted itself.
            f.delete();
        }
        return size;
    }
}
