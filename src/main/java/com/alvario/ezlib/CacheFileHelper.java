package com.alvario.ezlib;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A file-list entry: a path, the chain of entries inside it (an archive folder or entry, an
 * EPUB chapter), whether it is a folder, and the reading state kept with it (page or position,
 * offset, total, times, title, excerpt).
 * <p>
 * toString() gives the record the lists and the settings file hold: the path, then "|k=v"
 * fields for what is set ("e" entries in order, "d" folder flag, "p" page or position, "o"
 * offset, "t" total, "m" time, "l" last modified, "T" title, "x" excerpt, "s" sub index, "L" last
 * position).
 * A plain path is a record too: parse("/sd/a.txt") gives that file.
 */
public class CacheFileHelper {

    private final List<String> parts = new ArrayList<>();
    private boolean folder = false;
    private int page = -1;
    public int offset = 0;
    private long total = 0;
    private long time = 0;
    private long lastModified = 0;
    private String title = "";
    private String excerpt = "";
    private int subIndex = 0;
    private int lastPos = 0;

    public CacheFileHelper() {
        parts.add("");
    }

    public CacheFileHelper(CacheFileHelper other) {
        this();
        copyFrom(other);
    }

    /**
     * Reads a record made by toString() or a plain path; null for null or empty text.
     */
    public static CacheFileHelper parse(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] fields = text.split("\\|", -1);
        CacheFileHelper h = new CacheFileHelper();
        h.parts.set(0, unescape(fields[0]));
        Boolean dir = null;
        for (int i = 1; i < fields.length; i++) {
            String f = fields[i];
            int eq = f.indexOf('=');
            if (eq < 1) continue;
            String k = f.substring(0, eq);
            String v = unescape(f.substring(eq + 1));
            try {
                switch (k) {
                    case "e": h.parts.add(v); break;
                    case "d": dir = v.equals("1"); break;
                    case "p": h.page = Integer.parseInt(v); break;
                    case "o": h.offset = Integer.parseInt(v); break;
                    case "t": h.total = Long.parseLong(v); break;
                    case "m": h.time = Long.parseLong(v); break;
                    case "l": h.lastModified = Long.parseLong(v); break;
                    case "T": h.title = v; break;
                    case "x": h.excerpt = v; break;
                    case "s": h.subIndex = Integer.parseInt(v); break;
                    case "L": h.lastPos = Integer.parseInt(v); break;
                    default: break;
                }
            } catch (NumberFormatException e) {
                // A damaged number keeps its default.
            }
        }
        h.folder = dir != null ? dir : looksLikeFolder(h.parts.get(0));
        return h;
    }

    /**
     * The name a record shows as a title: its last entry's name, else its file name.
     */
    public static String extractName(String text) {
        CacheFileHelper h = parse(text);
        if (h == null) return "";
        return h.getDisplayName(true);
    }

    /**
     * True when both name the same path and entries (case ignored).
     */
    public static boolean isSameFile(CacheFileHelper a, CacheFileHelper b) {
        if (a == null || b == null) return false;
        if (a.parts.size() != b.parts.size()) return false;
        for (int i = 0; i < a.parts.size(); i++) {
            String pa = CommonUtils.removeTrailingSlash(a.parts.get(i));
            String pb = CommonUtils.removeTrailingSlash(b.parts.get(i));
            if (!pa.equalsIgnoreCase(pb)) return false;
        }
        return true;
    }

    public String getPath() {
        return parts.get(0);
    }

    /**
     * Part 0 is the path, the next ones the entries. Setting past the end adds empty parts.
     */
    public void setPart(int index, String value) {
        if (index < 0) return;
        while (parts.size() <= index) parts.add("");
        parts.set(index, value == null ? "" : value);
    }

    public String getPart(int index) {
        if (index < 0 || index >= parts.size()) return "";
        return parts.get(index);
    }

    /**
     * The live list of parts: path first, then the entries.
     */
    public List<String> getParts() {
        return parts;
    }

    /**
     * The live list of entries (the parts after the path); empty means the whole file.
     */
    public List<String> getEntryList() {
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                return parts.get(index + 1);
            }

            @Override
            public String set(int index, String element) {
                return parts.set(index + 1, element);
            }

            @Override
            public void add(int index, String element) {
                parts.add(index + 1, element);
            }

            @Override
            public String remove(int index) {
                return parts.remove(index + 1);
            }

            @Override
            public int size() {
                return parts.size() - 1;
            }
        };
    }

    /**
     * File name of the path.
     */
    public String getName() {
        return CommonUtils.getFileName(CommonUtils.removeTrailingSlash(getPath()));
    }

    /**
     * Name of the last entry when withEntries and there is one, else the file name.
     */
    public String getDisplayName(boolean withEntries) {
        if (withEntries) {
            for (int i = parts.size() - 1; i > 0; i--) {
                String e = CommonUtils.removeTrailingSlash(parts.get(i));
                if (!e.isEmpty()) return CommonUtils.getFileName(e);
            }
        }
        return getName();
    }

    /**
     * The file name and entries joined by sep; withName starts with the file name, withFolder
     * with the whole path.
     */
    public String getRelativePath(String sep, boolean withName, boolean withFolder) {
        StringBuilder sb = new StringBuilder();
        if (withFolder) sb.append(CommonUtils.removeTrailingSlash(getPath()));
        else if (withName) sb.append(getName());
        for (int i = 1; i < parts.size(); i++) {
            String e = parts.get(i);
            if (e.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(e);
        }
        return sb.toString();
    }

    /**
     * Extension of the file name, with its dot.
     */
    public String getExtension() {
        return CommonUtils.getExtension(getName());
    }

    /**
     * Key of the file's cached images.
     */
    public String getKey() {
        return CommonUtils.toKey(getPath());
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isFileEntry() {
        return !folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isHidden() {
        return getName().startsWith(".");
    }

    public int getPage() {
        return page;
    }

    /**
     * -1 marks no saved page.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPosition() {
        return page;
    }

    public void setPosition(int position) {
        page = position;
    }

    /**
     * The whole the position or page runs to: the page count, the text length or, in a
     * folder listing, the file size.
     */
    public long getTotal() {
        return total;
    }

    public void setSize(long size) {
        total = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt == null ? "" : excerpt;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public int getLastPos() {
        return lastPos;
    }

    public void setLastPos(int lastPos) {
        this.lastPos = lastPos;
    }

    /**
     * Clears every part and value.
     */
    public void reset() {
        copyFrom(new CacheFileHelper());
    }

    public void copyFrom(CacheFileHelper other) {
        if (other == null || other == this) return;
        parts.clear();
        parts.addAll(other.parts);
        folder = other.folder;
        page = other.page;
        offset = other.offset;
        total = other.total;
        time = other.time;
        lastModified = other.lastModified;
        title = other.title;
        excerpt = other.excerpt;
        subIndex = other.subIndex;
        lastPos = other.lastPos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(escape(getPath()));
        for (int i = 1; i < parts.size(); i++) {
            if (!parts.get(i).isEmpty()) sb.append("|e=").append(escape(parts.get(i)));
        }
        if (folder != looksLikeFolder(getPath())) sb.append("|d=").append(folder ? "1" : "0");
        if (page != -1) sb.append("|p=").append(page);
        if (offset != 0) sb.append("|o=").append(offset);
        if (total != 0) sb.append("|t=").append(total);
        if (time != 0) sb.append("|m=").append(time);
        if (lastModified != 0) sb.append("|l=").append(lastModified);
        if (!title.isEmpty()) sb.append("|T=").append(escape(title));
        if (!excerpt.isEmpty()) sb.append("|x=").append(escape(excerpt));
        if (subIndex != 0) sb.append("|s=").append(subIndex);
        if (lastPos != 0) sb.append("|L=").append(lastPos);
        return sb.toString();
    }

    /**
     * What a plain path says: a trailing slash or a local folder.
     */
    private static boolean looksLikeFolder(String path) {
        if (path.endsWith("/")) return true;
        return path.startsWith("/") && new File(path).isDirectory();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'p' ? '|' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
