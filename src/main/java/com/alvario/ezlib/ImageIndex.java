package com.alvario.ezlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A string map kept sorted by key, with access by index. Callers rely on the key order: lists
 * built from it follow it.
 */
public class ImageIndex {

    private final List<String> keys = new ArrayList<>();
    private final HashMap<String, String> values = new HashMap<>();

    /**
     * Position of the key in key order, or -1.
     */
    public int indexOf(String key) {
        if (key == null || !values.containsKey(key)) return -1;
        return search(key);
    }

    /**
     * Adds or replaces the value of the key.
     */
    public void put(String key, String value) {
        if (key == null) return;
        if (!values.containsKey(key)) {
            int pos = search(key);
            keys.add(pos < 0 ? -(pos + 1) : pos, key);
        }
        values.put(key, value);
    }

    /**
     * Value of the key, or "" when absent.
     */
    public String get(String key) {
        String v = key == null ? null : values.get(key);
        return v == null ? "" : v;
    }

    /**
     * Value at the index, in key order.
     */
    public String get(int index) {
        return getValue(index);
    }

    /**
     * Key at the index, in key order; "" when out of range.
     */
    public String getKey(int index) {
        if (index < 0 || index >= keys.size()) return "";
        return keys.get(index);
    }

    /**
     * Value at the index, in key order; "" when out of range.
     */
    public String getValue(int index) {
        if (index < 0 || index >= keys.size()) return "";
        return values.get(keys.get(index));
    }

    /**
     * Value of the key read as a number; 0 when absent or not a number.
     */
    public int getInt(String key) {
        try {
            String v = get(key);
            return v.isEmpty() ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void remove(String key) {
        if (key == null || !values.containsKey(key)) return;
        keys.remove(search(key));
        values.remove(key);
    }

    public int size() {
        return keys.size();
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    /**
     * Fills the index from "key=value" records: records end at lineSep, key and value part at
     * the first pairSep. Records without pairSep are skipped.
     */
    public void parse(byte[] data, byte lineSep, byte pairSep) {
        if (data == null) return;
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == lineSep) {
                int eq = -1;
                for (int j = start; j < i; j++) {
                    if (data[j] == pairSep) {
                        eq = j;
                        break;
                    }
                }
                if (eq > start) {
                    String key = new String(data, start, eq - start, java.nio.charset.StandardCharsets.UTF_8).trim();
                    String value = new String(data, eq + 1, i - eq - 1, java.nio.charset.StandardCharsets.UTF_8).trim();
                    if (!key.isEmpty()) put(key, value);
                }
                start = i + 1;
            }
        }
    }

    private int search(String key) {
        int lo = 0;
        int hi = keys.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = keys.get(mid).compareTo(key);
            if (c < 0) lo = mid + 1;
            else if (c > 0) hi = mid - 1;
            else return mid;
        }
        return -(lo + 1);
    }
}
