package com.alvario.easyview.settings;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams on the app's own files (settings, device list, password file).
 */
public final class StorageFiles {
    private StorageFiles() {
    }

    /** An input stream on the file, or null when it does not exist. */
    public static InputStream openInput(Context context, String path) {
        try {
            File file = new File(path);
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** An output stream that replaces the file, its folder made when missing. */
    public static OutputStream openOutput(Context context, String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            return new FileOutputStream(file);
        } catch (Exception e) {
            return null;
        }
    }
}
