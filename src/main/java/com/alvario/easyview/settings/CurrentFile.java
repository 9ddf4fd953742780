package com.alvario.easyview.settings;

import android.content.Context;

import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.archive.ArchiveReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file the viewers have open (ViewerFacade.pendingFile, else the last opened file): its kind,
 * the entries of its archive, the files of its folder, and the archive entry chosen last.
 */
public class CurrentFile {
    /** Reading position and sub index of the open file, as last saved by the text viewer. */
    public long lastPosition = 0L;
    public int subIndex = 0;
    private int index = -1;
    private int count = 0;

    private static CacheFileHelper current() {
        String text = ViewerFacade.pendingFile;
        if (text == null || text.isEmpty()) text = ViewerFacade.getLastFilePath();
        return text == null || text.isEmpty() ? null : CacheFileHelper.parse(text);
    }

    /** The kind of the open file itself (an archive gives ZIP or EPUB). */
    public FileKind getType() {
        CacheFileHelper cf = current();
        return cf == null ? FileKind.NONE : FileKind.of(cf.getPath());
    }

    /** The kind of the innermost entry open, or of the file when no entry is open. */
    public FileKind getTypeLast() {
        CacheFileHelper cf = current();
        if (cf == null) return FileKind.NONE;
        List<String> entries = cf.getEntryList();
        return FileKind.of(entries.isEmpty() ? cf.getPath() : entries.get(entries.size() - 1));
    }

    /** The chapter (entry index) chosen last, -1 when none. */
    public int getChapterIndex() {
        return index;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    /**
     * The entries of the open archive in natural order, of an EPUB its documents, so that they
     * pair with getTocList; empty for a plain file.
     */
    public List<String> getZipList(Context context) {
        CacheFileHelper cf = current();
        List<String> list = new ArrayList<>();
        if (cf == null) return list;
        ArchiveReader reader = new ArchiveReader();
        try {
            if (reader.open(cf.getPath(), true) && reader.scan(getType() == FileKind.EPUB ? ";" + EpubFontHelper.EPUB_DOCS + ";" : "", 0)) {
                list.addAll(reader.getEntries());
            }
        } finally {
            reader.close();
        }
        return list;
    }

    /** The documents of an EPUB (its html entries), in order; empty for other kinds. */
    public List<String> getTocList(Context context) {
        return getType() == FileKind.EPUB ? getZipList(context) : new ArrayList<>();
    }

    /** The files of the open file's folder that a viewer can show, sorted by name. */
    public List<String> getFolderList(Context context) {
        List<String> list = new ArrayList<>();
        CacheFileHelper cf = current();
        File folder = cf == null ? null : new File(cf.getPath()).getParentFile();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return list;
        for (File f : files) {
            if (f.isFile() && FileKind.of(f.getName()) != FileKind.NONE) {
                list.add(f.getAbsolutePath());
            }
        }
        Collections.sort(list, ArchiveReader.NATURAL_ORDER);
        return list;
    }

    /**
     * Makes name the innermost entry of entries (an entry list of a CacheFileHelper), replacing
     * the entry open before, and remembers its place among the archive's entries.
     */
    public void setEntry(Context context, List<String> entries, String name) {
        if (entries.isEmpty()) {
            entries.add(name);
        } else {
            entries.set(entries.size() - 1, name);
        }
        List<String> all = getZipList(context);
        count = all.size();
        index = all.indexOf(name);
    }

    public void selectEntry(Context context, List<String> entries, String name) {
        setEntry(context, entries, name);
    }
}
