package com.alvario.ezlib;

/**
 * Kind of a file by its extension.
 */
public enum FileKind {
    NONE,
    TEXT,
    IMAGE,
    EPUB,
    PDF,
    TIFF,
    ZIP;

    /**
     * Takes a path, a name or an extension (with or without its dot). Unknown extensions give
     * NONE.
     */
    public static FileKind of(String name) {
        if (name == null || name.isEmpty()) return NONE;
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        String ext = (dot > slash ? name.substring(dot) : "." + name.substring(slash + 1)).toLowerCase();
        if (CommonUtils.hasExtension(ext, FileTypes.getEpubExts())) return EPUB;
        if (CommonUtils.hasExtension(ext, FileTypes.pdfExtensions())) return PDF;
        if (CommonUtils.hasExtension(ext, FileTypes.extraImageExtensions())) return TIFF;
        if (CommonUtils.hasExtension(ext, FileTypes.archiveExtensions())) return ZIP;
        if (CommonUtils.hasExtension(ext, FileTypes.imageExtensions(false))) return IMAGE;
        if (CommonUtils.hasExtension(ext, FileTypes.textExtensions(false))) return TEXT;
        return NONE;
    }
}
