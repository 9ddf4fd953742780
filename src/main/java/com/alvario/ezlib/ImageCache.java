package com.alvario.ezlib;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvario.ezlib.archive.ArchiveReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of an open document: an archive or a folder (entry ""), or one entry in it. The
 * entries of a container are read when first asked for. The static part keeps the thumbnails
 * the file list shows.
 */
public class ImageCache {

    private static String thumbRoot = "";

    private final String container;
    private final String entry;
    private final ImageCache parent;
    private final String extensions;
    private Entries entries = null;

    /**
     * The entries of a container: names inside an archive, or file names in a folder.
     */
    public static class Entries {
        private final String container;
        private final boolean archive;
        private final List<String> names;

        Entries(String container, boolean archive, List<String> names) {
            this.container = container;
            this.archive = archive;
            this.names = names;
        }

        public int size() {
            return names.size();
        }

        public String get(int index) {
            return names.get(index);
        }

        /**
         * Writes the entry to the file dest; true when dest holds it after.
         */
        public boolean extract(String dest, String name) {
            File out = new File(dest);
            if (out.isFile() && out.length() > 0) return true;
            if (!archive) return false;
            ArchiveReader reader = new ArchiveReader();
            try {
                if (!reader.open(container, false)) return false;
                byte[] data = reader.read(name);
                if (data == null) return false;
                File dir = out.getParentFile();
                if (dir != null) dir.mkdirs();
                File tmp = new File(dest + ".part");
                if (!CommonUtils.writeBytes(null, new FileOutputStream(tmp), data) || !tmp.renameTo(out)) {
                    tmp.delete();
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                reader.close();
            }
        }
    }

    /**
     * A node: container is an archive or folder path; entry "" stands for the container itself.
     * extensions (";"-list) chooses the entries listed, "" lists them all.
     */
    public ImageCache(String container, String entry, ImageCache parent, String extensions) {
        this.container = container == null ? "" : container;
        this.entry = entry == null ? "" : entry;
        this.parent = parent;
        this.extensions = extensions == null ? "" : extensions;
    }

    public static void init(Context context) {
        thumbRoot = CommonUtils.getCacheRoot(context, CacheType.ScanLevel.ICON);
    }

    /**
     * The thumbnail file of a file: key is a record or path, or with isKey a key made already
     * (CommonUtils.toKey and a suffix).
     */
    public static String getCachePath(Context context, String key, boolean isKey) {
        if (thumbRoot.isEmpty()) init(context);
        String k = key == null ? "" : key;
        if (!isKey) {
            CacheFileHelper h = CacheFileHelper.parse(k);
            k = CommonUtils.toKey(h == null ? k : h.getPath());
        }
        return thumbRoot + k.replace('/', '_').replace(':', '_') + ".png";
    }

    /**
     * Stores the bitmap as the thumbnail of the file (a record); false when it cannot be written.
     */
    public static boolean save(Context context, String fileName, Bitmap bitmap, boolean isKey) {
        if (bitmap == null || fileName == null || fileName.isEmpty()) return false;
        try (FileOutputStream out = new FileOutputStream(getCachePath(context, fileName, isKey))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An extracted entry counts as used now.
     */
    public static void register(String path) {
        CommonUtils.markRecent(path);
    }

    private boolean isArchive() {
        return new File(container).isFile();
    }

    /**
     * The container ready to read: itself, or null when its file is gone.
     */
    public ImageCache open() {
        return new File(container).exists() ? getParentOrSelf() : null;
    }

    private ImageCache getParentOrSelf() {
        return entry.isEmpty() ? this : new ImageCache(container, "", null, extensions);
    }

    /**
     * The container's entries in natural order (read again after refresh).
     */
    public Entries getEntries() {
        if (entries == null) {
            List<String> names = new ArrayList<>();
            String exts = extensions.isEmpty() ? "" : ";" + extensions.toLowerCase() + ";";
            if (isArchive()) {
                ArchiveReader reader = new ArchiveReader();
                try {
                    if (reader.open(container, true) && reader.scan(exts, 0)) names.addAll(reader.getEntries());
                } finally {
                    reader.close();
                }
            } else {
                File[] files = new File(container).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile() && (exts.isEmpty() || CommonUtils.hasExtension(f.getName(), extensions))) {
                            names.add(f.getName());
                        }
                    }
                }
                Collections.sort(names, ArchiveReader.NATURAL_ORDER);
            }
            entries = new Entries(container, isArchive(), names);
        }
        return entries;
    }

    /**
     * Position of the entry named by path (a whole path or an entry name) in entries, or -1.
     */
    public int indexOfEntry(Entries list, String path) {
        if (list == null || path == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (path.equals(name) || path.equals(CommonUtils.joinPath(container, name))) return i;
        }
        return -1;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * The whole path: the container, and the entry after it.
     */
    public String getPath() {
        return entry.isEmpty() ? container : CommonUtils.joinPath(container, entry);
    }

    public ImageCache getParentCache() {
        return parent;
    }

    public ImageCache getGroup() {
        return parent;
    }

    /**
     * Forgets the entries read, so they are read again.
     */
    public void refresh() {
        entries = null;
        if (parent != null) parent.entries = null;
    }

    /**
     * One node for each entry of this container.
     */
    public List<ImageCache> getItems() {
        List<ImageCache> items = new ArrayList<>();
        Entries list = getEntries();
        for (int i = 0; i < list.size(); i++) items.add(new ImageCache(container, list.get(i), this, extensions));
        return items;
    }

    /**
     * The local file of the page: the folder's file, or the archive entry extracted to the cache.
     */
    public String getTextPath(Context context, ImageCache page) {
        if (page == null) return "";
        if (!page.isArchive()) return page.getPath();
        String dest = CommonUtils.getCacheFile(context, page.getPath());
        if (page.getParentOrSelf().getEntries().extract(dest, page.entry)) register(dest);
        return dest;
    }
}
