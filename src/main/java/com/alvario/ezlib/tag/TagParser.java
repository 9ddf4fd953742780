package com.alvario.ezlib.tag;

import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.ImageIndex;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Tags embedded in the decoded text. A tag is 7 chars: MARK, a code char and a 5-digit key.
 * The key leads to the tag's data in one of the registries: the ruby text, the image path or
 * the link target. Anchors (link destinations inside a document) are tags too; they take no
 * room on the page and read as CMT_END, which only closes a link.
 */
public final class TagParser
{
    public static final int TAG_LENGTH = 7;
    private static final char MARK = '\u001F';
    public static final char CODE_IMG = '\u0001';
    public static final char CODE_RUBY = '\u0002';
    public static final char CODE_ANCHOR = '\u0003';
    public static final char CODE_CMT_BEG = '\u0004';
    public static final char CODE_CMT_END = '\u0005';

    private static final ImageIndex images = new ImageIndex();
    private static final ImageIndex rubies = new ImageIndex();
    private static final ImageIndex comments = new ImageIndex();
    private static final ImageIndex anchors = new ImageIndex();
    private static boolean hasTags = false;
    private static boolean hasImages = false;

    private TagParser() {}

    public static TagType typeAt(char[] chars, int index)
    {
        if (chars == null || index < 0 || index + TAG_LENGTH > chars.length || chars[index] != MARK) {
            return TagType.NONE;
        }
        switch (chars[index + 1]) {
            case CODE_IMG: return TagType.IMG;
            case CODE_RUBY: return TagType.RUBY;
            case CODE_CMT_BEG: return TagType.CMT_BEG;
            case CODE_CMT_END:
            case CODE_ANCHOR: return TagType.CMT_END;
            default: return TagType.NONE;
        }
    }

    /**
     * A start position that does not fall inside a tag: a position inside one moves to the
     * tag's end.
     */
    public static int findSafeStart(char[] chars, int start, int length)
    {
        for (int i = Math.max(0, start - TAG_LENGTH + 1); i < start; i++) {
            if (typeAt(chars, i) != TagType.NONE) {
                return Math.min(i + TAG_LENGTH, start + length);
            }
        }
        return start;
    }

    /** Image key to image path; keys are the page numbers "%05d". */
    public static ImageIndex images() { return images; }

    /** Link key to link target. */
    public static ImageIndex comments() { return comments; }

    /** Ruby key to ruby text. */
    public static ImageIndex rubies() { return rubies; }

    /** Anchor name to anchor key. */
    public static ImageIndex getAnchors() { return anchors; }

    public static ImageIndex getTags() { return rubies; }

    public static ImageIndex getImages() { return images; }

    public static boolean hasTags() { return hasTags; }

    public static void setHasTags(boolean value) { hasTags = value; }

    public static boolean hasImages() { return hasImages; }

    public static void setHasImages(boolean value) { hasImages = value; }

    public static void clearImages() { images.clear(); }

    public static void addImage(String key, String path) { images.put(key, path); }

    /**
     * Appends the tag of the code with the key's chars (at most 5, zero-padded in front).
     */
    public static void appendTag(CharBuffer dst, char code, char[] key, int offset, int length)
    {
        dst.append(MARK);
        dst.append(code);
        int n = Math.min(5, length);
        for (int i = n; i < 5; i++) dst.append('0');
        for (int i = 0; i < n; i++) dst.append(key[offset + length - n + i]);
    }

    private static void appendTag(CharBuffer dst, char code, ImageIndex registry, String value)
    {
        String key = String.format(Locale.ROOT, "%05d", registry.size() + 1);
        registry.put(key, value);
        appendTag(dst, code, key.toCharArray(), 0, 5);
    }

    /**
     * Converts the HTML in src (from offset) to text with tags in dst: block tags become line
     * breaks, ruby becomes ruby tags (when ruby is off, the ruby text is shown inline between
     * the two chars of rubyMarks, or dropped when rubyMarks is empty), links become link tags, id and name attributes anchors, and, with
     * imagePreview, img tags image tags (relative sources taken from basePath). Other tags are
     * dropped and the common entities decoded. Source line breaks are kept only with
     * keepNewlines. False when src holds no tag.
     */
    public static boolean parseHtml(CharBuffer dst, int offset, CharBuffer src, String basePath, String rubyMarks,
                                    boolean ruby, boolean keepNewlines, boolean imagePreview)
    {
        String s = src.asString();
        if (s.indexOf('<') < 0) return false;
        dst.clear();
        rubies.clear();
        comments.clear();
        anchors.clear();
        images.clear();
        hasTags = false;
        hasImages = false;
        StringBuilder rubyText = null;
        boolean inRt = false;
        boolean skip = false;
        int i = Math.max(0, offset);
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (s.startsWith("<!--", i)) {
                int close = s.indexOf("-->", i + 4);
                if (close < 0) break;
                i = close + 3;
                continue;
            }
            if (c == '<') {
                int end = s.indexOf('>', i);
                if (end < 0) break;
                String tag = s.substring(i + 1, end).trim();
                i = end + 1;
                boolean closing = tag.startsWith("/");
                String name = tagName(closing ? tag.substring(1) : tag);
                switch (name) {
                    case "head": case "script": case "style": case "title": case "rp":
                        skip = !closing;
                        break;
                    case "br":
                        if (!skip) dst.append('\n');
                        break;
                    case "p": case "div": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                    case "li": case "tr": case "blockquote": case "pre":
                        if (!skip && dst.count > 0 && dst.chars[dst.count - 1] != '\n') dst.append('\n');
                        break;
                    case "rt":
                        inRt = !closing;
                        if (inRt) rubyText = new StringBuilder();
                        else if (rubyText != null) {
                            appendRuby(dst, rubyText.toString(), ruby, rubyMarks);
                            rubyText = null;
                        }
                        break;
                    case "a":
                        String href = closing ? "" : attribute(tag, "href");
                        if (closing) appendTag(dst, CODE_CMT_END, new char[] {'0'}, 0, 1);
                        else if (!href.isEmpty() && com.alvario.ezlib.EpubFontHelper.isViewLink()) appendTag(dst, CODE_CMT_BEG, comments, href);
                        break;
                    case "img": case "image":
                        String img = attribute(tag, "src");
                        if (img.isEmpty()) img = attribute(tag, "xlink:href");
                        if (imagePreview && !img.isEmpty()) {
                            if (!img.startsWith("/") && basePath != null && !basePath.isEmpty()) {
                                img = new File(basePath, img).getPath();
                            }
                            if (dst.count > 0 && dst.chars[dst.count - 1] != '\n') dst.append('\n');
                            appendTag(dst, CODE_IMG, images, img);
                            dst.append('\n');
                            hasImages = true;
                        }
                        break;
                    default:
                        break;
                }
                String id = closing ? "" : attribute(tag, "id");
                if (id.isEmpty() && !closing && name.equals("a")) id = attribute(tag, "name");
                if (!id.isEmpty()) {
                    String key = String.format(Locale.ROOT, "%05d", anchors.size() + 1);
                    anchors.put(id, key);
                    appendTag(dst, CODE_ANCHOR, key.toCharArray(), 0, 5);
                }
                continue;
            }
            if (c == '&') {
                int semi = s.indexOf(';', i);
                if (semi > i && semi - i <= 8) {
                    String ent = s.substring(i + 1, semi);
                    int cp = codePoint(ent);
                    if (cp > 0xFFFF && Character.isValidCodePoint(cp)) {
                        i = semi + 1;
                        for (char ch : Character.toChars(cp)) put(dst, ch, skip, inRt, rubyText);
                        continue;
                    }
                    char e = entity(ent);
                    if (e != 0) {
                        i = semi + 1;
                        put(dst, e, skip, inRt, rubyText);
                        continue;
                    }
                }
            }
            i++;
            if (c == '\r') continue;
            if (c == '\n' && !keepNewlines) c = ' ';
            put(dst, c, skip, inRt, rubyText);
        }
        return true;
    }

    private static void put(CharBuffer dst, char c, boolean skip, boolean inRt, StringBuilder rubyText)
    {
        if (skip) return;
        if (inRt && rubyText != null) rubyText.append(c);
        else dst.append(c);
    }

    /**
     * The ruby tag is placed before the first char of its base text: it is drawn over the
     * glyph that follows it.
     */
    private static void appendRuby(CharBuffer dst, String text, boolean ruby, String marks)
    {
        text = text.trim();
        if (text.isEmpty()) return;
        if (!ruby) {
            if (marks.length() < 2) return;
            for (char ch : (marks.charAt(0) + text + marks.charAt(1)).toCharArray()) dst.append(ch);
            return;
        }
        int start = baseStart(dst, dst.count);
        String base = new String(dst.chars, start, dst.count - start);
        dst.count = start;
        appendTag(dst, CODE_RUBY, rubies, text);
        for (char ch : base.toCharArray()) dst.append(ch);
        hasTags = true;
    }

    /** Start of the run of ideographs (or, failing that, letters) that ends at end. */
    private static int baseStart(CharBuffer dst, int end)
    {
        int i = end;
        while (i > 0 && isIdeograph(dst.chars[i - 1]) && typeAt(dst.chars, Math.max(0, i - TAG_LENGTH)) == TagType.NONE) i--;
        if (i == end) {
            while (i > 0 && Character.isLetterOrDigit(dst.chars[i - 1]) && typeAt(dst.chars, Math.max(0, i - TAG_LENGTH)) == TagType.NONE) i--;
        }
        if (i > 0 && (dst.chars[i - 1] == '\uFF5C' || dst.chars[i - 1] == '|')) {
            System.arraycopy(dst.chars, i, dst.chars, i - 1, end - i);
            dst.count--;
            return i - 1;
        }
        return i;
    }

    private static boolean isIdeograph(char c)
    {
        return Character.isIdeographic(c) || c == '\u3005' || c == '\u3006' || c == '\u30F6';
    }

    /**
     * Turns "base" + open + "ruby" + close (one of the given pairs) in src into ruby tags in
     * dst, as parseHtml does. False when src holds no such pair.
     */
    public static boolean parseRuby(CharBuffer dst, int offset, CharBuffer src, List<String> open, List<String> close)
    {
        String s = src.asString();
        boolean found = false;
        for (String o : open) {
            if (!o.isEmpty() && s.contains(o)) found = true;
        }
        if (!found) return false;
        dst.clear();
        rubies.clear();
        hasTags = false;
        int i = Math.max(0, offset);
        outer:
        while (i < s.length()) {
            for (int k = 0; k < open.size() && k < close.size(); k++) {
                String o = open.get(k);
                if (!o.isEmpty() && s.startsWith(o, i)) {
                    int end = s.indexOf(close.get(k), i + o.length());
                    int eol = s.indexOf('\n', i);
                    if (end > i && (eol < 0 || end < eol)) {
                        appendRuby(dst, s.substring(i + o.length(), end), true, "");
                        i = end + close.get(k).length();
                        continue outer;
                    }
                }
            }
            dst.append(s.charAt(i++));
        }
        return true;
    }

    private static String tagName(String tag)
    {
        int n = 0;
        while (n < tag.length() && !Character.isWhitespace(tag.charAt(n)) && tag.charAt(n) != '/') n++;
        return tag.substring(0, n).toLowerCase(Locale.ROOT);
    }

    private static String attribute(String tag, String name)
    {
        String lower = tag.toLowerCase(Locale.ROOT);
        int i = 0;
        while ((i = lower.indexOf(name, i)) >= 0) {
            int j = i + name.length();
            boolean wordStart = i > 0 && Character.isWhitespace(lower.charAt(i - 1));
            while (j < lower.length() && lower.charAt(j) == ' ') j++;
            if (wordStart && j < lower.length() && lower.charAt(j) == '=') {
                j++;
                while (j < tag.length() && tag.charAt(j) == ' ') j++;
                if (j >= tag.length()) return "";
                char q = tag.charAt(j);
                if (q == '"' || q == '\'') {
                    int e = tag.indexOf(q, j + 1);
                    return e < 0 ? tag.substring(j + 1) : tag.substring(j + 1, e);
                }
                int e = j;
                while (e < tag.length() && !Character.isWhitespace(tag.charAt(e)) && tag.charAt(e) != '/') e++;
                return tag.substring(j, e);
            }
            i = j;
        }
        return "";
    }

    private static char entity(String name)
    {
        switch (name) {
            case "amp": return '&';
            case "lt": return '<';
            case "gt": return '>';
            case "quot": return '"';
            case "apos": return '\'';
            case "nbsp": return ' ';
            default:
                return (char) codePoint(name);
        }
    }

    private static int codePoint(String name)
    {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) return Integer.parseInt(name.substring(2), 16);
            if (name.startsWith("#")) return Integer.parseInt(name.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
        return 0;
    }
}
