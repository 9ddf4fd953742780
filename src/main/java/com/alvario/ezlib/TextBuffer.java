package com.alvario.ezlib;

/**
 * Read-only view of a file's characters for the content search. A null array is an empty text.
 */
class TextBuffer {

    private final char[] chars;

    TextBuffer(char[] chars) {
        this.chars = chars == null ? new char[0] : chars;
    }

    /**
     * Position of the first occurrence of key at or after from, or -1.
     */
    public int indexOf(int from, String key, boolean ignoreCase) {
        int keyLen = key.length();
        if (keyLen == 0) {
            return -1;
        }
        for (int i = Math.max(from, 0); i + keyLen <= chars.length; i++) {
            int j = 0;
            while (j < keyLen && same(chars[i + j], key.charAt(j), ignoreCase)) {
                j++;
            }
            if (j == keyLen) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text from before chars ahead of pos to after chars past it, line breaks as spaces.
     */
    public String excerpt(int pos, int before, int after) {
        int start = Math.max(0, pos - before);
        int end = Math.min(chars.length, pos + after);
        if (start >= end) {
            return "";
        }
        return new String(chars, start, end - start).replace('\r', ' ').replace('\n', ' ');
    }

    private static boolean same(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        return ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
    }
}
