package com.alvario.ezlib;

/**
 * The file kinds the viewers open, as extension lists: lower case, with the dot, separated by
 * ';' (".txt;.htm"), the form CommonUtils.hasExtension and the folder filters read.
 */
public class FileTypes {

    private static final String TEXT = ".txt;.text;.log;.csv;.ini;.xml;.htm;.html;.xhtml;.md;.smi;.srt";
    private static final String EPUB = ".epub";
    private static final String IMAGE = ".jpg;.jpeg;.png;.gif;.bmp;.webp";
    private static final String IMAGE_EXTRA = ".tif;.tiff";
    private static final String ARCHIVE = ".zip;.cbz";
    private static final String PDF = ".pdf";
    private static final String BZ2 = ".bz2";
    private static final String IGNORED = ".db;.ds_store;.nfo;.url;.sfv";
    /**
     * Suffix of the page index file the text viewer keeps beside a laid-out file.
     */
    private static final String INDEX_SUFFIX = ".ezidx";

    private static String customExtensions = "";
    private static String extraExtensions = "";

    /**
     * Clears the edition's added extensions.
     */
    public static void init() {
        customExtensions = "";
        extraExtensions = "";
    }

    /**
     * Extensions an edition adds to the text kinds ("" for none).
     */
    public static void setCustomExtensions(String extensions) {
        customExtensions = extensions == null ? "" : extensions.toLowerCase();
    }

    /**
     * Extensions an edition adds to the image kinds ("" for none).
     */
    public static void setExtraExtensions(String extensions) {
        extraExtensions = extensions == null ? "" : extensions.toLowerCase();
    }

    public static String textExtensions(boolean includeBz2) {
        return join(TEXT, EPUB, customExtensions, includeBz2 ? BZ2 : "");
    }

    public static String imageExtensions(boolean includeBz2) {
        return join(IMAGE, extraExtensions, includeBz2 ? BZ2 : "");
    }

    /**
     * The image kinds the list shows with an image icon after the archives: the plain ones,
     * TIFF and, with includeBz2, ".bz2".
     */
    public static String getImageExtsOpt(boolean includeBz2) {
        return join(imageExtensions(includeBz2), IMAGE_EXTRA);
    }

    public static String getEpubExts() {
        return EPUB;
    }

    public static String archiveExtensions() {
        return ARCHIVE;
    }

    public static String pdfExtensions() {
        return PDF;
    }

    public static String extraImageExtensions() {
        return IMAGE_EXTRA;
    }

    public static String textMimeExtensions() {
        return join(TEXT, customExtensions);
    }

    public static String imageMimeExtensions() {
        return join(IMAGE, extraExtensions);
    }

    /**
     * Every kind a viewer shows (text, EPUB, images, archives): archive entries that count, and
     * the neighbour files of the next/previous file.
     */
    public static String viewableExtensions() {
        return join(TEXT, EPUB, IMAGE, extraExtensions, IMAGE_EXTRA, ARCHIVE, customExtensions);
    }

    /**
     * The same for the Japanese text mode, which reads the same kinds.
     */
    public static String viewableExtensionsAlt() {
        return viewableExtensions();
    }

    /**
     * Entries of an archive the image viewer can show.
     */
    public static String archiveImageExtensions(boolean includeExtra) {
        return includeExtra ? join(IMAGE, extraExtensions, IMAGE_EXTRA) : IMAGE;
    }

    public static String archiveImageExtensionsAlt(boolean includeExtra) {
        return archiveImageExtensions(includeExtra);
    }

    /**
     * Archive entries that count neither as text nor as image.
     */
    public static String ignoredExtensions() {
        return IGNORED;
    }

    /**
     * Every kind a viewer opens: the filter of the file lists.
     */
    public static String getIncludeTypes() {
        return join(textExtensions(false), imageExtensions(false), IMAGE_EXTRA, ARCHIVE, PDF);
    }

    /**
     * Kinds the file search leaves out: none.
     */
    public static String getExcludeTypes() {
        return "";
    }

    /**
     * The folder picker's list filter.
     */
    public static String getDefaultTag() {
        return getIncludeTypes();
    }

    public static String getIndexSuffix() {
        return INDEX_SUFFIX;
    }

    private static String join(String... lists) {
        StringBuilder sb = new StringBuilder();
        for (String s : lists) {
            if (s == null || s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(s);
        }
        return sb.toString();
    }
}
