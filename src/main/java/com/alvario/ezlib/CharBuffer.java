package com.alvario.ezlib;

/**
 * A growable char array. chars holds the text in its first count places; callers read and
 * write both directly.
 */
public class CharBuffer {

    public char[] chars;
    public int count = 0;
    /**
     * True while setText, setUtf16 or copyFrom refill the buffer.
     */
    private volatile boolean busy = false;

    public CharBuffer() {
        chars = new char[256];
    }

    public CharBuffer(String text) {
        chars = new char[Math.max(16, text == null ? 0 : text.length())];
        setText(text);
    }

    public static char[] toChars(String text) {
        return text == null ? new char[0] : text.toCharArray();
    }

    /**
     * Makes room for at least capacity chars, keeping the text.
     */
    public void ensureCapacity(int capacity) {
        if (capacity <= chars.length) return;
        char[] n = new char[Math.max(capacity, chars.length * 2)];
        System.arraycopy(chars, 0, n, 0, count);
        chars = n;
    }

    /**
     * Takes the array as the text, whole.
     */
    public void setChars(char[] data) {
        chars = data == null ? new char[16] : data;
        count = data == null ? 0 : data.length;
    }

    public void setText(String text) {
        busy = true;
        count = 0;
        if (text != null) {
            ensureCapacity(text.length());
            text.getChars(0, text.length(), chars, 0);
            count = text.length();
        }
        busy = false;
    }

    /**
     * Decodes len bytes of UTF-16LE from off as the text.
     */
    public void setUtf16(byte[] data, int off, int len) {
        busy = true;
        count = 0;
        int n = data == null || len <= 0 ? 0 : len / 2;
        ensureCapacity(n);
        for (int i = 0; i < n; i++) {
            chars[i] = (char) ((data[off + i * 2] & 0xff) | ((data[off + i * 2 + 1] & 0xff) << 8));
        }
        count = n;
        busy = false;
    }

    public void append(char c) {
        ensureCapacity(count + 1);
        chars[count++] = c;
    }

    public void appendChars(char[] src, int off, int len) {
        if (src == null || len <= 0) return;
        ensureCapacity(count + len);
        System.arraycopy(src, off, chars, count, len);
        count += len;
    }

    /**
     * Takes the first len chars of src as the text.
     */
    public void copyFrom(char[] src, int len) {
        busy = true;
        count = 0;
        appendChars(src, 0, len);
        busy = false;
    }

    /**
     * Takes len chars of src from off as the text.
     */
    public void copyFrom(char[] src, int off, int len) {
        busy = true;
        count = 0;
        appendChars(src, off, len);
        busy = false;
    }

    public void copyFrom(CharBuffer src) {
        if (src == null || src == this) return;
        copyFrom(src.chars, src.count);
    }

    public void copyTo(CharBuffer dest) {
        if (dest != null) dest.copyFrom(this);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Swaps the contents of the two buffers.
     */
    public void swap(CharBuffer other) {
        if (other == null || other == this) return;
        char[] c = chars;
        int n = count;
        chars = other.chars;
        count = other.count;
        other.chars = c;
        other.count = n;
    }

    /**
     * Replaces every place of from at or after start with to; returns how many.
     */
    public int replaceText(int start, String from, String to, boolean ignoreCase) {
        if (from == null || from.isEmpty() || to == null) return 0;
        int n = 0;
        int pos = indexOf(start, from, ignoreCase);
        while (pos >= 0) {
            String tail = new String(chars, pos + from.length(), count - pos - from.length());
            count = pos;
            appendChars(to.toCharArray(), 0, to.length());
            appendChars(tail.toCharArray(), 0, tail.length());
            n++;
            pos = indexOf(pos + to.length(), from, ignoreCase);
        }
        return n;
    }

    public void clear() {
        count = 0;
    }

    public int length() {
        return count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    /**
     * Drops white space at both ends.
     */
    public void trim() {
        int start = 0;
        int end = count;
        while (start < end && chars[start] <= ' ') start++;
        while (end > start && chars[end - 1] <= ' ') end--;
        if (start > 0) System.arraycopy(chars, start, chars, 0, end - start);
        count = end - start;
    }

    /**
     * First place of c at or after start, or -1.
     */
    public int indexOf(int start, char c, boolean ignoreCase) {
        char lc = Character.toLowerCase(c);
        for (int i = Math.max(0, start); i < count; i++) {
            char x = chars[i];
            if (x == c || (ignoreCase && Character.toLowerCase(x) == lc)) return i;
        }
        return -1;
    }

    /**
     * First place of c in the maxLen chars from start, or -1.
     */
    public int indexOf(int start, int maxLen, char c, boolean ignoreCase) {
        int pos = indexOf(start, c, ignoreCase);
        return pos >= 0 && pos < start + maxLen ? pos : -1;
    }

    /**
     * First place of key within the maxLen chars from start, or -1.
     */
    public int indexOf(int start, int maxLen, String key, boolean ignoreCase) {
        int pos = indexOf(start, key, ignoreCase);
        return pos >= 0 && key != null && pos + key.length() <= start + maxLen ? pos : -1;
    }

    /**
     * First place of key at or after start, or -1.
     */
    public int indexOf(int start, String key, boolean ignoreCase) {
        if (key == null || key.isEmpty()) return -1;
        int n = key.length();
        for (int i = Math.max(0, start); i + n <= count; i++) {
            if (String.valueOf(chars, i, n).regionMatches(ignoreCase, 0, key, 0, n)) return i;
        }
        return -1;
    }

    /**
     * Length of the line from start to end (both included) without the line break at end;
     * -1 when the range is outside the text.
     */
    public int segmentLength(int start, int end) {
        if (start < 0 || end >= count || end < start - 1) return -1;
        if (end < start) return 0;
        int len = end - start + 1;
        if (chars[end] == '\n' || chars[end] == '\r') len--;
        return len;
    }

    /**
     * The chars from start up to end (excluded).
     */
    public String substring(int start, int end) {
        start = Math.max(0, start);
        end = Math.min(count, end);
        if (end <= start) return "";
        return new String(chars, start, end - start);
    }

    public String asString() {
        return new String(chars, 0, count);
    }

    @Override
    public String toString() {
        return asString();
    }
}
