package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.StorageAccess;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.ImageCache;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.charset.CharsetType;
import com.alvario.ezlib.tags.TagParser;
import com.alvario.ezlib.tags.TagType;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable
{

    private static class CachedBitmap
    {
        int pageIndex;
        int end;
        Bitmap bitmap;
    }

    private static class TextRange
    {
        int start = 0;
        int end = 0;

        TextRange()
        {
        }

        TextRange(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    private static class Margins
    {
        float left = 0.0F;
        float top = 0.0F;
        float right = 0.0F;
        float bottom = 0.0F;
    }

    public interface Marker
    {
    }

    public interface LoadListener
    {
        void onTextChanged(String text);

        void onFinished();
    }


    private final RectF viewRect = new RectF();

    private final List<Integer> lineStarts = new ArrayList<>();

    private final CharBuffer textBuffer = new CharBuffer();

    public boolean dirty = false;

    public CharsetType textEncoding;

    private TextRange selection;

    private String rubyOpen;

    private String rubyClose;

    private int currentPos;
    private int lastPos;
    private int rowIndex;

    private float viewHeight;
    private float baseline;
    private float fontSize;

    private int chunkStart;

    private boolean bold;
    private boolean drawing;
    private boolean autoBreak;

    private float maxColumnHeight;

    private int highlightIndex;

    private WritingMode defaultMode;

    private int markerIndex;

    private float currentSpan;
    private float anchorRatio;
    private float pageGap;

    private boolean layoutPending;

    private boolean ready;

    private volatile boolean inComment;

    private volatile boolean commentPending;

    private String cachedText;

    private LoadListener listener;


    public boolean loadFile(CharBuffer destBuffer, List<Integer> lineStartList, String filePath, int startPos)
    {
        if (isLoading())
        {
            return false;
        } else
        {
            this.commentPending = ViewerFacade.isStyleEnabled();
            this.inComment = false;
            this.autoScrollStep = 0;
            boolean useCache = true;
            destBuffer.clear();
            clearBitmapCache();
            resetSearchPosition();
            String normalizedPath = PathUtil.normalize(this.getContext(), filePath);
            CacheFileHelper cacheHelper = CacheFileHelper.parse(normalizedPath);
            String textToReopen = this.cachedText;
            this.cachedText = "";

            try
            {
                this.ready = false;
                this.setImageOnly(false);
                this.resetImageCount();
                if (this.fileOpenListener != null)
                {
                    this.fileOpenListener.onFileClosed(normalizedPath);
                }

                ViewerFacade.getDownloadState().setState(-5);
                ViewerFacade.getDownloadState().setState(-4);
                String cachedPath = cacheHelper != null ? cacheHelper.getPath() : null;
                boolean hasCachedPath = cachedPath != null && !cachedPath.isEmpty();
                if (hasCachedPath)
                {
                    ViewerFacade.postToSecondary(() -> this.openWithExternalApp(cacheHelper));
                    this.sendRootMessage(2113);
                    ViewerFacade.getDownloadState().setState(-5);
                    String oldFileName = this.getFileNameOld();
                    if (!oldFileName.isEmpty())
                    {
                        CacheFileHelper oldHelper = CacheFileHelper.parse(oldFileName);
                        if (oldHelper != null)
                        {
                            oldHelper.setOpenTime(System.currentTimeMillis());
                            oldHelper.setPosition(this.getLineStart(this.rowIndex));
                            oldHelper.setLastPos(this.getLastPos());
                            ViewerFacade.saveHistory(this.getContext(), oldHelper.toString(), false);
                            String oldCachedPath = oldHelper.getPath();
                            if (!oldCachedPath.equalsIgnoreCase(cachedPath))
                            {
                                this.setFileName("");
                                this.rowIndex = 0;
                                this.lineStarts.clear();
                                this.textBuffer.clear();
                                this.dirty = false;
                            }
                        }
                    }
                    else this.dirty = false;

                    this.resetPageNumber();
                    this.rowIndex = 0;
                    this.firstTouchPoint.set(0.0f, 0.0f);
                    this.currentSpan = -1.0f;
                    this.anchorRatio = -1.0f;
                    this.pageGap = 0.5f;
                    this.keepScale = false;
                    this.setFileName("");
                    EpubFontHelper.setFontOption(ViewerFacade.getEpubFontOption());
                    EpubFontHelper.setLayoutOption(ViewerFacade.getEpubLayoutOption());
                    EpubFontHelper.setStyleOption(ViewerFacade.isStyleEnabled());
                    // -1, -2 and -3 take the position from the history, with their own fallbacks
                    if (startPos == -1 || startPos == -2 || startPos == -3)
                    {
                        CacheFileHelper cacheData = ViewerFacade.findHistory(this.getContext(), cacheHelper);
                        if (cacheData == null) {
                            if (startPos == -2)
                            {
                                startPos = 0;
                                this.rowIndex = 0;
                            }
                            else if (startPos == -3)
                            {
                                startPos = 199999999;
                                this.rowIndex = 0;
                            }
                        } else {
                            startPos = cacheData.getPosition();
                            this.setLastPos(cacheData.getLastPos());
                            cacheHelper.clear();
                            cacheHelper.copyFrom(cacheData);
                        }

                    } else if (startPos < 0)
                    {
                        startPos = 0;
                    }
                    if (startPos == -6)
                    {
                        startPos = 0;
                    }
                    if (startPos < 0)
                    {
                        startPos = 0;
                    }

                    this.rowIndex = 0;
                    cacheHelper.setPosition(startPos);
                    cacheHelper.setPart(0, PathUtil.normalize(this.getContext(), cacheHelper.getPart(0)));
                    if (!ViewerFacade.getImageOptions().open(this.getContext(), cacheHelper.toString(), startPos))
                    {
                        return false;
                    }
                    cacheHelper.setTitle(ViewerFacade.getImageOptions().getTitle(this.getContext()));
                    cacheHelper.offset = 0;
                    cacheHelper.setPosition(ViewerFacade.getImageOptions().position);
                    cacheHelper.setLength(ViewerFacade.getImageOptions().length);
                    cacheHelper.setPosition(startPos);
                    cacheHelper.setOpenTime(System.currentTimeMillis());
                    this.setFileName(cacheHelper.toString());
                    this.textBuffer.clear();
                    this.lineStarts.clear();
                    filePath = ViewerFacade.getImageOptions().getLocalPath(this.getContext());
                    if (useCache)
                    {
                        String metaPath = filePath + FileTypes.getIndexSuffix();
                        useCache = CommonUtils.fileExists(metaPath, 0);
                        if (useCache)
                        {
                            byte[] metaBytes = null;
                            try
                            {
                                metaBytes = CommonUtils.readAll(StorageAccess.openInput(this.getContext(), metaPath), 104857600);
                            } catch (Exception e)
                            {
                            }

                            useCache = metaBytes != null;
                        }
                    }
                    if (useCache || FileKind.of(filePath) == FileKind.IMAGE)
                    {
                        try
                        {
                            this.sendRootMessage(2114);
                        } catch (Exception e)
                        {
                        }
                        boolean imageExists = (new File(filePath)).exists();
                        if (!imageExists)
                        {
                            ViewerFacade.getDownloadState().setState(-3);
                            ViewerFacade.applyDefaultOptions(this.getContext());
                            this.sendRootMessage(2503);
                            return false;
                        }

                        boolean hasTempFile = useCache;
                        if (this.isUpdated())
                        {
                            if (!hasTempFile && ViewerFacade.isImageSupported())
                            {
                                ViewerFacade.cancelTasks();
                                ViewerFacade.releaseStorage();
                                ViewerFacade.getDownloadState().setState(0);
                                ViewerFacade.pendingFileName = cacheHelper.toString();
                                ViewerFacade.postToPrimary(2022, 50);
                                this.sendRootMessage(2503);
                                return false;
                            }
                        } else if (ViewerFacade.isImageSupported())
                        {
                            ViewerFacade.cancelTasks();
                            ViewerFacade.releaseStorage();
                            ViewerFacade.getDownloadState().setState(0);
                            ViewerFacade.pendingFileName = cacheHelper.toString();
                            ViewerFacade.postToPrimary(2022, 50);
                            this.sendRootMessage(2503);
                            return false;
                        } else if (!hasTempFile)
                        {
                            ViewerFacade.getDownloadState().setState(-12);
                            ViewerFacade.applyDefaultOptions(this.getContext());
                            this.sendRootMessage(2503);
                            return false;
                        }

                        this.setImageOnly(true);
                        this.resetImageCount();
                        this.addImage();
                    }

                    ViewerFacade.getDownloadState().setState(-3);
                    boolean fileExists = CommonUtils.fileExists(filePath, 0);
                    if (!fileExists)
                    {
                        return false;
                    }

                    if (FileKind.of(filePath) == FileKind.IMAGE)
                    {
                        this.setImageOnly(true);
                        this.resetImageCount();
                        this.addImage();
                    }

                    if (!this.hasImages())
                    {
                        this.bold = TagParser.hasTags();
                        TagParser.setHasTags(false);
                        if (this.bold && TagParser.getTags().size() <= 0)
                        {
                            this.bold = false;
                        }

                        this.autoBreak = TagParser.hasImages();
                        TagParser.setHasImages(false);
                        if (this.autoBreak && TagParser.getImages().size() <= 0)
                        {
                            this.autoBreak = false;
                        }
                    }

                    this.currentPos = startPos;
                    ViewerFacade.getDownloadState().setState(0);

                    byte[] fileBytes = null;
                    if (!this.hasImages())
                    {
                        try
                        {
                            if (!CommonUtils.isSizeWithin(filePath, 104857600L))
                            {
                                ViewerFacade.getDownloadState().setState(-6);
                                return false;
                            }

                            fileBytes = CommonUtils.readAll(StorageAccess.openInput(this.getContext(), filePath), 104857600);
                        } catch (Exception e)
                        {
                            fileBytes = null;
                        }

                        if (fileBytes == null)
                        {
                            ViewerFacade.getDownloadState().setState(-6);
                            return false;
                        }
                    }

                    if (fileBytes == null || fileBytes.length == 0)
                    {
                        fileBytes = new byte[]{32, 32};
                    }

                    this.textBuffer.clear();

                    if (!this.hasImages())
                    {
                        try
                        {
                            CharsetCodec.reset();
                            CharsetType charsetType = this.getEncodeType();
                            if (charsetType == CharsetType.ttAuto)
                            {
                                charsetType = CharsetCodec.detect(fileBytes, 4096);
                                if (FileTypes.getKind(ViewerFacade.getImageOptions().getCurrentInfo(this.getContext()).getSourcePath()) == FileKind.EPUB && charsetType != CharsetType.ttUTF8 && charsetType != CharsetType.ttUNICODE)
                                {
                                    charsetType = CharsetType.ttUTF8;
                                }
                            }

                            // an undetected encoding leaves the buffer as it is
                            if (charsetType != CharsetType.ttAuto)
                            {
                                if (charsetType == CharsetType.ttSJIS && !CharsetCodec.isShiftJisEnabled(this.getContext()))
                                {
                                    charsetType = CharsetType.ttKS;
                                }
                                this.textEncoding = charsetType;

                                try
                                {
                                    ViewerFacade.getDownloadState().setState(-6);
                                    int fileBytesLength;
                                    switch (charsetType)
                                    {
                                        case ttKS:
                                            if (!CharsetCodec.decodeKs(this.getContext(), destBuffer, fileBytes, fileBytes.length))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttKSSM:
                                            if (!CharsetCodec.decodeKssm(this.getContext(), destBuffer, fileBytes, fileBytes.length))
                                            {
                                                destBuffer.clear();
                                                return false;
                                            }
                                            break;
                                        case ttISO8859:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "ISO8859_1"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttEUCJP:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "EUC-JP"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttUTF8:
                                            if (!CharsetCodec.decodeUtf8(this.getContext(), destBuffer, fileBytes, fileBytes.length))
                                            {
                                                destBuffer.clear();
                                                return false;
                                            }
                                            break;
                                        case ttUNICODE:
                                            fileBytesLength = fileBytes.length - CharsetCodec.getBomLength();
                                            destBuffer.setUtf16(fileBytes, CharsetCodec.getBomLength(), fileBytesLength);
                                            break;
                                        case ttUNICODE_BE:
                                            fileBytesLength = fileBytes.length - CharsetCodec.getBomLength();
                                            byte tmpChar = 0;
                                            byte[] tmpFileBytes = new byte[fileBytesLength];
                                            int fileBytesOffset = CharsetCodec.getBomLength();
                                            // swap each byte pair to little endian
                                            for (int i = 0; i < fileBytesLength - 1; i += 2) {
                                                tmpChar = fileBytes[fileBytesOffset + i];
                                                fileBytes[fileBytesOffset + i] = fileBytes[(fileBytesOffset + i) + 1];
                                                fileBytes[(fileBytesOffset + i) + 1] = tmpChar;
                                            }
                                            destBuffer.setUtf16(fileBytes, CharsetCodec.getBomLength(), fileBytesLength);
                                            break;

                                        case ttSJIS:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "SHIFT_JIS"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGB2312:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "GB2312"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGB18030:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "GB18030"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGBK:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "GBK"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttBIG5_HK:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "Big5-HKSCS"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttBIG5:
                                            if (!CharsetCodec.decode(this.getContext(), destBuffer, fileBytes, "Big5"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e)
                                {
                                }
                            }
                        } finally
                        {
                            CharsetCodec.reset();
                        }
                    }

                    ViewerFacade.getDownloadState().setState(0);
                    FileKind kind = FileTypes.getKind(ViewerFacade.getImageOptions().getCurrentInfo(this.getContext()).getSourcePath());
                    boolean parsed = false;
                    if (!this.hasImages())
                    {
                        this.currentPos = startPos;
                        if (kind != FileKind.EPUB && kind != FileKind.PDF && kind != FileKind.TIFF)
                        {
                            if (ViewerFacade.isHtmlFile(filePath, false))
                            {
                                ViewerFacade.getDownloadState().setState(-2);
                                CharBuffer tmpText = new CharBuffer();
                                tmpText.copyFrom(destBuffer);
                                boolean imagePreview = ViewerFacade.isStyleEnabled();
                                if (TagParser.parseHtml(tmpText, 0, destBuffer, "", "", this.isRubyOption(), false, imagePreview))
                                {
                                    if (this.isRubyOption() && !TagParser.hasTags())
                                    {
                                        this.dirty = true;
                                    }

                                    this.bold = TagParser.hasTags();
                                    TagParser.setHasTags(false);
                                    if (this.bold && TagParser.getTags().size() <= 0)
                                    {
                                        this.bold = false;
                                    }

                                    tmpText.swap(destBuffer);
                                }
                            }

                            this.currentPos = startPos;
                            if (!this.bold && this.isRubyOption())
                            {
                                CharBuffer tmpText = new CharBuffer();
                                tmpText.copyFrom(destBuffer);
                                if (this.getRubyType() == TextParseMode.HTML_TAG)
                                {
                                    boolean imagePreview = ViewerFacade.isStyleEnabled();
                                    if (TagParser.parseHtml(tmpText, 0, destBuffer, "", "", this.isRubyOption(), false, imagePreview))
                                    {
                                        if (this.isRubyOption() && !TagParser.hasTags())
                                        {
                                            this.dirty = true;
                                        }

                                        this.bold = TagParser.hasTags();
                                        TagParser.setHasTags(false);
                                        if (this.bold && TagParser.getTags().size() <= 0)
                                        {
                                            this.bold = false;
                                        }

                                        tmpText.swap(destBuffer);
                                    }
                                } else
                                {
                                    List<String> lookupPairs = new ArrayList<>();
                                    List<String> closingLookupPairs = new ArrayList<>();
                                    if (this.getRubyType() == TextParseMode.AUTO)
                                    {
                                        lookupPairs.add("\u300a");
                                        closingLookupPairs.add("\u300b");
                                        lookupPairs.add("(\ub367\ub9d0:");
                                        closingLookupPairs.add(")");
                                    } else
                                    {
                                        lookupPairs.add(this.rubyOpen);
                                        closingLookupPairs.add(this.rubyClose);
                                    }

                                    if (TagParser.parseRuby(tmpText, 0, destBuffer, lookupPairs, closingLookupPairs))
                                    {
                                        if (this.isRubyOption() && !TagParser.hasTags())
                                        {
                                            this.dirty = true;
                                        }

                                        this.bold = TagParser.hasTags();
                                        TagParser.setHasTags(false);
                                        if (this.bold && TagParser.getTags().size() <= 0)
                                        {
                                            this.bold = false;
                                        }

                                        tmpText.swap(destBuffer);
                                    }
                                }
                            }
                        } else if (kind == FileKind.EPUB && EpubFontHelper.hasText() && !EpubFontHelper.getText().isEmpty())
                        {
                            if (this.listener != null)
                            {
                                try
                                {
                                    this.listener.onTextChanged(EpubFontHelper.getText());
                                } catch (Exception e)
                                {
                                }
                            }
                            parsed = true;
                        }
                    }

                    if (!parsed && this.listener != null)
                    {
                        try
                        {
                            this.listener.onFinished();
                        } catch (Exception e)
                        {
                        }
                    }

                    this.currentPos = startPos;
                    ViewerFacade.getDownloadState().setState(0);

                    CacheFileHelper currentInfo = ViewerFacade.getImageOptions().getCurrentInfo(this.getContext());
                    File currentFile = new File(currentInfo.getPath());
                    if (currentFile.exists())
                    {
                        currentInfo.setModifiedTime(currentFile.lastModified());
                    }

                    this.currentPos = startPos;
                    currentInfo.setPosition(startPos);
                    currentInfo.setLastPos(this.lastPos);
                    currentInfo.setLength(this.textBuffer.length());
                    currentInfo.setOpenTime(System.currentTimeMillis());
                    this.setFileName(currentInfo.toString());
                    this.setFileNameOld(this.getFileName());
                    ViewerFacade.lastFileName = this.getFileName();
                    ViewerFacade.setLastFilePath(this.getFileName());
                    if (kind == FileKind.IMAGE && FileKind.of(filePath) == FileKind.IMAGE)
                    {
                        currentInfo.getEntryName(false);
                        String pageText = CommonUtils.formatNumber(this.getPage() + 1);
                        CharBuffer pageBuffer = new CharBuffer();
                        pageBuffer.setText(pageText);
                        CharBuffer tagBuffer = new CharBuffer();
                        TagParser.appendTag(tagBuffer, '\u0001', pageBuffer.chars, 0, pageBuffer.length());
                        tagBuffer.append('\n');
                        TagParser.clearImages();
                        TagParser.addImage(pageText, filePath);
                        TagParser.setHasImages(true);
                        this.autoBreak = TagParser.hasImages();
                        TagParser.setHasImages(false);
                        if (this.autoBreak && TagParser.getImages().size() <= 0)
                        {
                            this.autoBreak = false;
                        }

                        destBuffer.copyFrom(tagBuffer);
                    } else if (kind == FileKind.PDF)
                    {
                        currentInfo.getEntryName(false);
                        String pageText = CommonUtils.formatNumber(this.getPage() + 1);
                        CharBuffer pageBuffer = new CharBuffer();
                        pageBuffer.setText(pageText);
                        CharBuffer tagBuffer = new CharBuffer();
                        TagParser.appendTag(tagBuffer, '\u0001', pageBuffer.chars, 0, pageBuffer.length());
                        tagBuffer.append('\n');
                        TagParser.clearImages();
                        TagParser.addImage(pageText, filePath);
                        TagParser.setHasImages(true);
                        this.autoBreak = TagParser.hasImages();
                        TagParser.setHasImages(false);
                        if (this.autoBreak && TagParser.getImages().size() <= 0)
                        {
                            this.autoBreak = false;
                        }

                        destBuffer.copyFrom(tagBuffer);
                    } else if (kind == FileKind.TIFF)
                    {
                        currentInfo.getEntryName(false);
                        String pageText = CommonUtils.formatNumber(this.getPage() + 1);
                        CharBuffer pageBuffer = new CharBuffer();
                        pageBuffer.setText(pageText);
                        CharBuffer tagBuffer = new CharBuffer();
                        TagParser.appendTag(tagBuffer, '\u0001', pageBuffer.chars, 0, pageBuffer.length());
                        tagBuffer.append('\n');
                        TagParser.clearImages();
                        TagParser.addImage(pageText, filePath);
                        TagParser.setHasImages(true);
                        this.autoBreak = TagParser.hasImages();
                        TagParser.setHasImages(false);
                        if (this.autoBreak && TagParser.getImages().size() <= 0)
                        {
                            this.autoBreak = false;
                        }

                        destBuffer.copyFrom(tagBuffer);
                    } else if (CommonUtils.hasExtension(currentInfo.getEntryName(false), FileTypes.getImageExtensions()))
                    {
                        String entryName = currentInfo.getEntryName(false);
                        String pageText = CommonUtils.formatNumber(this.getPage() + 1);
                        CharBuffer pageBuffer = new CharBuffer();
                        pageBuffer.setText(pageText);
                        CharBuffer tagBuffer = new CharBuffer();
                        String entryPath = CommonUtils.joinPath(currentInfo.getSourcePath(), entryName);
                        String cachePath = CommonUtils.getCacheFile(this.getContext(), entryPath);
                        ImageCache archive = ViewerFacade.getImageOptions().getArchive();
                        if (archive == null)
                        {
                            return false;
                        }

                        ImageCache reader = archive.open();
                        if (reader == null)
                        {
                            return false;
                        }

                        if (reader.getEntries().extract(cachePath, entryName))
                        {
                            ImageCache.register(cachePath);
                        }

                        TagParser.appendTag(tagBuffer, '\u0001', pageBuffer.chars, 0, pageBuffer.length());
                        tagBuffer.append('\n');
                        TagParser.clearImages();
                        TagParser.addImage(pageText, cachePath);
                        TagParser.setHasImages(true);
                        this.autoBreak = TagParser.hasImages();
                        TagParser.setHasImages(false);
                        if (this.autoBreak && TagParser.getImages().size() <= 0)
                        {
                            this.autoBreak = false;
                        }

                        destBuffer.copyFrom(tagBuffer);
                    } else if (CommonUtils.hasExtension(filePath, ".txt;.ezimg"))
                    {
                        this.setImageOnly(true);
                        this.resetImageCount();

                        // the file is image only when every line holds an image tag
                        int index = 0;
                        while (index < destBuffer.count)
                        {
                            char[] chars = destBuffer.chars;
                            if (chars[index] == '\r' || chars[index] == '\n')
                            {
                                index++;
                                continue;
                            }

                            if (TagParser.getTagType(chars, index) != TagType.IMG)
                            {
                                this.setImageOnly(false);
                                break;
                            }

                            index += 7;
                            this.addImage();
                        }

                        if (this.getImageCount() == 0)
                        {
                            this.setImageOnly(false);
                        }
                    }

                    this.setZoomEnabled(false);
                    if (ViewerFacade.getImageOptions().hasWritingMode())
                    {
                        this.defaultMode = ViewerFacade.getImageOptions().getWritingMode();
                    } else
                    {
                        this.defaultMode = WritingMode.HORZ;
                    }

                    this.setLoading(false);
                    this.ready = true;

                    this.setTextData_Buffer(destBuffer);

                    this.computeLineBreaks(destBuffer, lineStartList);

                    if (this.hasImages())
                    {
                        int textLength = destBuffer.length();
                        int imageCount = this.getImageCount();
                        int charsPerImage;
                        if (imageCount > 0)
                        {
                            charsPerImage = textLength / this.getImageCount();
                        } else
                        {
                            charsPerImage = 8;
                        }

                        int imageIndex = startPos / (charsPerImage > 0 ? charsPerImage : 8);
                        if (imageIndex >= this.getImageCount())
                        {
                            imageIndex = this.getImageCount() - 1;
                        }

                        this.loadPageImage(imageIndex < 0 ? 0 : imageIndex);
                    }

                    if (textToReopen != null && !textToReopen.isEmpty())
                    {
                        ImageIndex anchors = TagParser.getAnchors();
                        if (anchors.size() > 0)
                        {
                            String anchor = anchors.find(textToReopen);
                            if (!anchor.isEmpty())
                            {
                                CharBuffer anchorTag = new CharBuffer();
                                CharBuffer anchorBuffer = new CharBuffer(anchor);
                                TagParser.appendTag(anchorTag, '\u0003', anchorBuffer.chars, 0, anchorBuffer.length());
                                int found = destBuffer.indexOf(0, anchorTag.getText(), false);
                                if (found >= 0)
                                {
                                    startPos = found;
                                }

                                if (found < 0)
                                {
                                    int textLength = destBuffer.length();

                                    for (int i = 0; i < textLength - 7; i++)
                                    {
                                        if (CommonUtils.regionEquals(destBuffer.chars, i, destBuffer.length(), anchorTag.chars, anchorTag.length()))
                                        {
                                            startPos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    this.currentPos = startPos;
                    this.highlightIndex = startPos;
                    ViewerFacade.getDownloadState().setState(0);
                    return true;
                } else
                {
                    return false;
                }
            } catch (OutOfMemoryError | Exception e)
            {
                return false;
            }
        }
    }

}
