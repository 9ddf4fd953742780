package com.alvario.easyview.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Migrates a legacy settings file (easyview.ini, same INI layout) to the current settings file:
 * when the current file does not exist yet and the legacy one does, it is copied over.
 */
public class IniFileConverter {
    /**
     * @param password  unused for plain files (null)
     * @param iniPath   the legacy file
     * @param oldPath   the legacy file name as stored before (kept; same file here)
     * @param cfgPath   the current settings file
     * @return true when a file was converted
     */
    public boolean convert(Context context, String password, String iniPath, String oldPath, String cfgPath) {
        if (iniPath == null || cfgPath == null || iniPath.equals(cfgPath)) return false;
        File src = new File(iniPath);
        File dst = new File(cfgPath);
        if (dst.exists() || !src.isFile()) return false;
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            dst.delete();
            return false;
        }
    }
}
