package com.alvario.ezlib;

import android.content.Context;

import com.alvario.easyview.settings.CurrentFile;
import com.alvario.ezlib.archive.ArchiveReader;
import com.alvario.ezlib.tag.TagParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The document the text viewer has open (ViewerFacade.getImageOptions()): a plain file, or an
 * archive or EPUB with one of its documents. An entry is read from a copy extracted to the
 * cache. The EPUB's documents are its html entries in natural order, a zip's its text entries
 * and, in image mode, its images. The static part holds the parse options and the embedded font
 * in use.
 */
public class EpubFontHelper {

    /** The extensions of an EPUB's documents. */
    public static final String EPUB_DOCS = ".html;.htm;.xhtml";
    private static final String FONTS = ".ttf;.otf";

    private static boolean changeRuby = false;
    private static boolean viewImage = true;
    private static boolean viewLink = true;
    private static boolean imageMode = true;
    private static boolean fontUse = false;
    private static boolean fontOption = false;
    private static boolean styleOption = false;
    private static WritingMode layoutOption = WritingMode.AUTO;
    private static int skipTextRes = 0;
    private static int listBeginRes = 0;
    /**
     * The font file in use for the open book ("" for none).
     */
    private static String fontText = "";

    /**
     * Reading position the document opened at, and the length of its local file.
     */
    public int position = 0;
    public int length = 0;

    private CacheFileHelper current = null;
    private String localPath = "";
    private String title = "";
    private ImageCache archive = null;
    private List<String> docs = new ArrayList<>();
    private int docIndex = -1;

    public static void setChangeRuby(boolean value) {
        changeRuby = value;
    }

    public static void setViewImage(boolean value) {
        viewImage = value;
    }

    public static void setViewLink(boolean value) {
        viewLink = value;
    }

    public static boolean isViewLink() {
        return viewLink;
    }

    public static void setImageMode(boolean value) {
        imageMode = value;
    }

    /**
     * Text shown in place of an image that is left out.
     */
    public static void setSkipText(int resId) {
        skipTextRes = resId;
    }

    /**
     * Text that starts a list.
     */
    public static void setListBegin(int resId) {
        listBeginRes = resId;
    }

    /**
     * Whether a book's embedded font may be used at all.
     */
    public static void setFontUse(boolean value) {
        fontUse = value;
    }

    /**
     * Whether the book's embedded font is looked for when it opens.
     */
    public static void setFontOption(boolean value) {
        fontOption = value;
    }

    /**
     * Writing mode for books; AUTO keeps the viewer's own.
     */
    public static void setLayoutOption(WritingMode mode) {
        layoutOption = mode == null ? WritingMode.AUTO : mode;
    }

    public static void setStyleOption(boolean value) {
        styleOption = value;
    }

    /**
     * True when a font is in use for the open book.
     */
    public static boolean hasText() {
        return fontUse && !fontText.isEmpty();
    }

    public static String getText() {
        return fontText;
    }

    public static void setText(String fontPath) {
        fontText = fontPath == null ? "" : fontPath;
    }

    /**
     * Registers a font that is no local file (an entry of the current file) as the font in use.
     */
    public static void registerFont(CurrentFile currentFile, String fontPath) {
        if (fontPath == null || fontPath.isEmpty()) return;
        fontText = fontPath;
    }

    /**
     * Opens the record's file at startPos. For an archive or EPUB the entry named in the record
     * is opened, else its first document; it is extracted to the cache. False when the file or
     * entry cannot be had.
     */
    public boolean open(Context context, String record, int startPos) {
        CacheFileHelper fh = CacheFileHelper.parse(record);
        if (fh == null) return false;
        String path = fh.getPath();
        if (!new File(path).isFile()) return false;
        current = new CacheFileHelper(fh);
        title = "";
        fontText = "";
        archive = null;
        docs = new ArrayList<>();
        docIndex = -1;
        localPath = path;
        FileKind kind = FileKind.of(path);
        if (kind == FileKind.ZIP || kind == FileKind.EPUB) {
            String exts = kind == FileKind.EPUB ? EPUB_DOCS
                    : FileTypes.viewableExtensions() + (imageMode ? ";" + FileTypes.archiveImageExtensions(true) : "");
            archive = new ImageCache(path, "", null, exts);
            ImageCache.Entries list = archive.getEntries();
            for (int i = 0; i < list.size(); i++) docs.add(list.get(i));
            List<String> entries = current.getEntryList();
            String entry = entries.isEmpty() ? "" : entries.get(0);
            if (!docs.contains(entry)) entry = docs.isEmpty() ? "" : docs.get(0);
            if (entry.isEmpty()) return false;
            entries.clear();
            entries.add(entry);
            docIndex = docs.indexOf(entry);
            localPath = CommonUtils.getCacheFile(context, CommonUtils.joinPath(path, entry));
            if (!list.extract(localPath, entry)) return false;
            ImageCache.register(localPath);
            if (kind == FileKind.EPUB) {
                readBookInfo(context, path);
                if (!toTaggedText(localPath)) return false;
            }
        }
        position = startPos;
        length = (int) new File(localPath).length();
        return true;
    }

    /**
     * Rewrites an extracted book document as text with tags (TagParser), which the text viewer
     * reads in place of a book's HTML; the parse options are the ones set here.
     */
    private static boolean toTaggedText(String file) {
        try {
            CharBuffer html = new CharBuffer(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            CharBuffer text = new CharBuffer();
            if (!TagParser.parseHtml(text, 0, html, new File(file).getParent(), "", changeRuby, false, viewImage)) return true;
            Files.write(Paths.get(file), text.asString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The book's title from its package file, and its first font when fonts are wanted.
     */
    private void readBookInfo(Context context, String path) {
        ArchiveReader reader = new ArchiveReader();
        try {
            if (!reader.open(path, true) || !reader.scan("", 0)) return;
            String font = "";
            for (String name : reader.getEntries()) {
                if (name.toLowerCase().endsWith(".opf") && title.isEmpty()) {
                    byte[] data = reader.read(name);
                    if (data == null) continue;
                    Matcher m = Pattern.compile("<dc:title[^>]*>([^<]*)</dc:title>").matcher(new String(data, StandardCharsets.UTF_8));
                    if (m.find()) title = m.group(1).trim();
                } else if (font.isEmpty() && CommonUtils.hasExtension(name, FONTS)) {
                    font = name;
                }
            }
            fontText = "";
            if (fontUse && fontOption && !font.isEmpty()) {
                String dest = CommonUtils.getCacheFile(context, CommonUtils.joinPath(path, font));
                if (archive.getEntries().extract(dest, font)) fontText = dest;
            }
        } finally {
            reader.close();
        }
    }

    public String getTitle(Context context) {
        return title;
    }

    /**
     * The file the text is read from: the file itself, or the extracted entry.
     */
    public String getLocalPath(Context context) {
        return localPath;
    }

    /**
     * The record of the open document (the live one).
     */
    public CacheFileHelper getCurrentInfo(Context context) {
        if (current == null) current = new CacheFileHelper();
        return current;
    }

    public CacheFileHelper newCacheFile(Context context) {
        return new CacheFileHelper(getCurrentInfo(context));
    }

    /**
     * The book's title, else the open document's name.
     */
    public String getDisplayName(Context context) {
        if (!title.isEmpty()) return title;
        return current == null ? "" : current.getDisplayName(true);
    }

    /**
     * The open archive or EPUB; null for a plain file.
     */
    public ImageCache getArchive() {
        return archive;
    }

    public ImageCache getNextCache() {
        return docAt(docIndex + 1);
    }

    public ImageCache getPrevCache() {
        return docAt(docIndex - 1);
    }

    private ImageCache docAt(int index) {
        if (archive == null || docIndex < 0 || index < 0 || index >= docs.size()) return null;
        return new ImageCache(current.getPath(), docs.get(index), archive, null);
    }

    /**
     * The record that opens the node's document: the open file with that entry.
     */
    public CacheFileHelper openCache(Context context, ImageCache node) {
        if (node == null || current == null) return null;
        CacheFileHelper h = new CacheFileHelper();
        h.setPart(0, current.getPath());
        if (!node.getEntry().isEmpty()) h.setPart(1, node.getEntry());
        return h;
    }

    /**
     * The node of the open document: its entry in the archive, or the file in its folder.
     */
    public ImageCache getCurrentCache() {
        if (current == null) return null;
        if (archive != null && docIndex >= 0) return new ImageCache(current.getPath(), docs.get(docIndex), archive, null);
        String folder = CommonUtils.getParentPath(current.getPath());
        ImageCache parent = new ImageCache(folder, "", null, FileTypes.imageExtensions(false));
        return new ImageCache(folder, CommonUtils.getFileName(current.getPath()), parent, null);
    }

    /**
     * The node of the open image, whose group holds the images beside it; null when the open
     * document is no image.
     */
    public ImageCache getCurrentItem() {
        ImageCache node = getCurrentCache();
        if (node == null || FileKind.of(node.getPath()) != FileKind.IMAGE) return null;
        if (archive != null) {
            ImageCache group = new ImageCache(current.getPath(), "", null, FileTypes.archiveImageExtensions(true));
            return new ImageCache(current.getPath(), node.getEntry(), group, null);
        }
        return node;
    }

    /**
     * Points parts (path, then entries) at a link target, taken from the folder of the
     * innermost part.
     */
    public void loadPages(Context context, List<String> parts, String target) {
        if (parts == null || parts.isEmpty() || target == null || target.isEmpty()) return;
        int last = parts.size() - 1;
        String inner = parts.get(last);
        int slash = inner.lastIndexOf('/');
        String resolved = resolve(slash < 0 ? "" : inner.substring(0, slash), target);
        parts.set(last, resolved);
    }

    /**
     * folder/target with "." and ".." parts worked out.
     */
    private static String resolve(String folder, String target) {
        List<String> out = new ArrayList<>();
        String joined = target.startsWith("/") ? target : (folder.isEmpty() ? target : folder + "/" + target);
        for (String seg : joined.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                if (!out.isEmpty()) out.remove(out.size() - 1);
            } else {
                out.add(seg);
            }
        }
        String s = android.text.TextUtils.join("/", out);
        return joined.startsWith("/") ? "/" + s : s;
    }

    /**
     * True when a writing mode is set for books.
     */
    public boolean hasWritingMode() {
        return layoutOption != WritingMode.AUTO;
    }

    public WritingMode getWritingMode() {
        return layoutOption;
    }
}
