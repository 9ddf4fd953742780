/*
 * Keeps settings in memory as ordered key-value sections plus raw-text list sections, and moves
 * them to and from one text file. load reads the whole file, decodes it if needed, checks that it
 * looks like a settings file, then rebuilds both maps line by line. save writes them back in
 * insertion order and encodes them if needed. The typed getters and setters all go through
 * getString and setString, which share the per-section maps and set the modified flag when a value
 * actually changes; a successful load or save clears that flag.
 */
package com.alvario.ezlib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The settings file: a plain-text INI layout with key sections ([App], [TextView], [ImageView])
 * holding "key=value" lines, and list sections whose names start with '@' ([@History] ...) holding
 * one raw entry a line. Line breaks inside a value are written as "\n".
 */
public class ConfigStore {
    /**
     * Key sections by name, each an insertion-ordered map, so save writes sections and keys in the
     * order they were first seen or set.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    /**
     * List sections by name, including the '@'; load stores each one's entries as a single string
     * with a "\n" after every entry.
     */
    private final Map<String, String> lists = new LinkedHashMap<>();
    private Context context = null;
    private String filePath = "";
    private boolean plainText = true;
    private boolean modified = false;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFilePath(String path) {
        filePath = path == null ? "" : path;
    }

    public String getFilePath() {
        return filePath;
    }

    /** With false the whole file goes through CommonUtils.encodeText/decodeText. */
    public void setPlainText(boolean plain) {
        plainText = plain;
    }

    public boolean isModified() {
        return modified;
    }

    public synchronized boolean load(String path) {
        if (path == null || path.isEmpty()) return false;
        File file = new File(path);
        if (!file.isFile()) return false;

        String text;
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length. The loop keeps reading because one read
            // may return fewer bytes, and it stops early at end of stream, so only the pos bytes
            // actually read are turned into text.
            byte[] data = new byte[(int) file.length()];
            int pos = 0;
            while (pos < data.length) {
                int n = in.read(data, pos, data.length - pos);
                if (n < 0) break;
                pos += n;
            }
            text = new String(data, 0, pos, StandardCharsets.UTF_8);
            // Decoding happens before the header check below, so an encoded file is only
            // recognised when plainText is false.
            if (!plainText) text = CommonUtils.decodeText(text);
        } catch (Exception e) {
            return false;
        }

        // No [App], [TextView] or [ImageView] line: not a settings file, what is loaded stays.
        if (!Pattern.compile("(?m)^\\[(App|TextView|ImageView)]\\r?$").matcher(text).find())
            return false;
        // Both maps are emptied only after the check passes, so a rejected file leaves the current
        // settings intact.
        sections.clear();
        lists.clear();
        // Key lines that come before any header go into a section named "".
        String section = "";
        StringBuilder list = null;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("[") && line.endsWith("]")) {
                // A new header closes the list section being collected; a repeated list section
                // name replaces the earlier one.
                if (list != null) lists.put(section, list.toString());
                section = line.substring(1, line.length() - 1);
                list = section.startsWith("@") ? new StringBuilder() : null;
                continue;
            }
            if (list != null) {
                // Empty lines are dropped, so the blank separators that save writes never become
                // entries.
                if (!line.isEmpty()) list.append(line).append("\n");
                continue;
            }
            int eq = line.indexOf('=');
            // Lines without '=', or starting with '=' (an empty key), are skipped. For "a=b=c" the
            // key is "a" and the value is "b=c", and a repeated key keeps its last value.
            if (eq <= 0) continue;
            section(section).put(line.substring(0, eq), unescape(line.substring(eq + 1)));
        }
        // The last section has no header after it, so a list still open at the end of the text is
        // stored here.
        if (list != null) lists.put(section, list.toString());
        modified = false;
        return true;
    }

    public synchronized boolean save(Context context, String path) {
        if (path == null || path.isEmpty()) return false;
        StringBuilder sb = new StringBuilder();
        // Key sections come first, each followed by a blank line, then list sections written as
        // stored plus a newline; load skips blank lines, so a save and reload gives back the same
        // entries.
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            sb.append('[').append(s.getKey()).append("]\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                sb.append(e.getKey()).append('=').append(escape(e.getValue())).append('\n');
            }
            sb.append('\n');
        }
        for (Map.Entry<String, String> l : lists.entrySet()) {
            sb.append('[').append(l.getKey()).append("]\n").append(l.getValue()).append('\n');
        }
        String text = plainText ? sb.toString() : CommonUtils.encodeText(sb.toString());
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are created so that a first save into a new folder can open
        // the file.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        // The flag is cleared only after the write succeeded, so a failed save still reports
        // unsaved changes.
        modified = false;
        return true;
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = sections.get(section);
        String v = s == null ? null : s.get(key);
        // A missing section or key gives defaultValue, while a stored empty string is returned as
        // it is.
        return v == null ? defaultValue : v;
    }

    public int getInt(String section, String key, int defaultValue) {
        try {
            // A missing key yields "", which fails to parse, so defaultValue comes back; " 42 "
            // parses to 42 after the trim.
            return Integer.parseInt(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String section, String key, float defaultValue) {
        try {
            return Float.parseFloat(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        String v = getString(section, key, "").trim();
        // Only 1/0 and true/false in any case are recognised; anything else, such as "yes" or a
        // missing key, gives defaultValue.
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    public synchronized void setString(String section, String key, String value) {
        if (value == null) value = "";
        // For a new key put returns null, and value.equals(null) is false, so adding a key always
        // sets modified; writing the same value again does not.
        String old = section(section).put(key, value);
        if (!value.equals(old)) modified = true;
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    public void setFloat(String section, String key, float value) {
        setString(section, key, String.valueOf(value));
    }

    public void setBoolean(String section, String key, boolean value) {
        // Stored as "1" or "0", which getBoolean reads back.
        setString(section, key, value ? "1" : "0");
    }

    /** The entries of a list section, one a line, empty lines left out. */
    public synchronized String[] getSection(String name) {
        String text = lists.get(name);
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) out.add(line);
            }
        }
        return out.toArray(new String[0]);
    }

    public synchronized void setSection(String name, String text) {
        if (text == null) text = "";
        // The text is kept exactly as given and save writes it raw, so each of its lines becomes
        // an entry on the next load.
        String old = lists.put(name, text);
        if (!text.equals(old)) modified = true;
    }

    /**
     * Creates the section on first use so that setters and load can write into new names;
     * getString reads sections directly, so a lookup never creates one.
     */
    private Map<String, String> section(String name) {
        Map<String, String> s = sections.get(name);
        if (s == null) {
            s = new LinkedHashMap<>();
            sections.put(name, s);
        }
        return s;
    }

    private static String escape(String v) {
        // Backslashes are doubled first. If that came after the newline step, the backslash it
        // adds would be doubled too, and a line break would read back as a backslash followed by
        // the letter n.
        return v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String v) {
        // Text with no backslash needs no work and is returned unchanged.
        if (v.indexOf('\\') < 0) return v;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // A backslash before n or r becomes that control character, and before any other
            // character it is dropped: a doubled backslash gives one backslash, and a backslash
            // before t gives t. A backslash at the very end is kept.
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
