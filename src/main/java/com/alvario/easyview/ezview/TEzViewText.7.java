package com.alvario.easyview.ezview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.TextView;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.ImageCache;
import com.alvario.ezlib.TaskRunner;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetType;
import com.alvario.ezlib.markup.TagParser;
import com.alvario.ezlib.markup.TagType;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {
    private static final FileKind TEXT_TYPE = FileKind.TEXT;

    /**
     * A pair of buffer offsets, start and end, used for line spans and the selection.
     */
    private static class TextRange {
        int start = 0;
        int end = 0;

        TextRange() {
        }

        TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private static int BUFFER_SIZE = 1024;

    private final Rect bounds = new Rect();
    private final RectF viewRect = new RectF();
    private final Paint paint = new Paint();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final CharBuffer textBuffer = new CharBuffer();
    private final ViewSettings option = new ViewSettings();

    private boolean ready;
    private boolean hasSelection;
    private CharsetType defaultType;
    private String cachedText;
    private String cachedLabel;
    private int cachedIndex;
    private Bitmap backImage;
    private boolean busy;
    private int highlightIndex;
    private float fontSize;
    private String fontColor;
    private int rowIndex;
    private int lastPos;
    private float lineGap;
    private float lineHeight;
    private float fallbackCharWidth;
    private float charWidth;
    private float baseline;
    private int displayMode;
    private int marginHeight;
    private int columnCount;
    private int pageCount;
    private int currentPos;
    private TextView textView;
    private int chunkStart;
    private int chunkEnd;
    private WritingMode defaultMode;
    private WritingMode writingMode;
    private boolean vertical;
    private Paint textPaint;
    private boolean bold;
    private float maxColumnHeight;
    private int linesPerPage;
    private boolean inQuotedSection;
    private TextRange selection;
    private int busyState;
    private int marginSplit;
    private int scrollOffset;
    private boolean doublePage;
    private float extraSpace;
    private float columnWidth;

    public void onLoadComplete() {
        try {
            setLoading(false);

            // A failure to send this message must not stop the listener and status handling below.
            try {
                sendRootMessage(2114);
            } catch (Exception e) {
            }

            if (fileOpenListener != null)
                fileOpenListener.onFileOpened(getFileName());

            if (ViewerFacade.getDownloadState().getStatus() == 0) {
                sendViewMessage(900201);
            } else {
                sendRootMessage(5005);
                sendRootMessageDelayed(2504, 500L);
            }
        } finally {
            // Released in finally so the task runner is freed even if a listener or message
            // throws.
            TaskRunner.release();
        }
    }

    public boolean loadBuffer(CharBuffer charBuffer, List<Integer> lines, String fileName, int page) {
        if (isLoading())
            return false;

        final int savedPosition = currentPos;

        try {
            // ready stays false if the copy throws, so refreshView refuses to draw a partly copied
            // buffer.
            ready = false;
            charBuffer.copyTo(textBuffer);
            ready = true;

            lineStarts.clear();
            lineStarts.addAll(lines);

            // The position saved before loading is restored. The cache entry and the pending
            // highlight both use it rather than anything changed while loading.
            currentPos = savedPosition;
            highlightIndex = currentPos;

            CacheFileHelper currentHelper = ViewerFacade.getImageOptions().newCacheFile(getContext());
            File file = new File(currentHelper.getPath());
            if (file.exists())
                currentHelper.setLastModified(file.lastModified());

            currentPos = savedPosition;
            currentHelper.setPageIndex(currentPos);

            currentHelper.setLastPos(lastPos);
            currentHelper.setBufferLength(textBuffer.length());
            currentHelper.setTimestamp(System.currentTimeMillis());

            setFileName(currentHelper.toString());
            setFileNameOld(getFileName());

            ViewerFacade.lastFilePath = getFileName();
            ViewerFacade.setLastFilePath(getFileName());
            ViewerFacade.recordHistory(getContext(), getFileName(), false);
            ViewerFacade.markOpened(getFileName());

            ViewerFacade.getDownloadState().setProgress(0);

            return true;
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    @Override
    protected void finalize() {
        try {
            stopScrolling();
        } catch (Exception e) {
        }
    }

    public CacheFileHelper getAdjacentFile(boolean forward) {
        String currentPath = getFileName();
        // Returns null when there is no current file, no parsable path, no neighbour in that
        // direction, or the neighbour cannot be opened.
        if (currentPath.isEmpty())
            return null;

        CacheFileHelper currentHelper = CacheFileHelper.fromPath(currentPath);
        if (currentHelper == null)
            return null;

        ImageCache adjacentPath;
        if (forward)
            adjacentPath = ViewerFacade.getImageOptions().getNextCache();
        else
            adjacentPath = ViewerFacade.getImageOptions().getPrevCache();

        if (adjacentPath == null)
            return null;

        CacheFileHelper adjacentHelper = ViewerFacade.getImageOptions().openCache(getContext(), adjacentPath);
        if (adjacentHelper != null) {
            // Different sentinel page values are used by direction. Image, PDF and TIFF targets
            // all get -99 whichever way they are reached.
            int defaultPage = forward ? -2 : -3;
            adjacentHelper.setPageIndex(FileKind.of(adjacentHelper.getKind(false)) == FileKind.IMAGE
                    || FileKind.of(adjacentHelper.getKind(false)) == FileKind.PDF
                    || FileKind.of(adjacentHelper.getKind(false)) == FileKind.TIFF ? -99 : defaultPage);
            return adjacentHelper;
        }

        return null;
    }

    public void openFile(String filePath) {
        openFileByPath(false, filePath);
    }

    public int getAutoScrollTime() {
        return autoScrollInterval;
    }

    public String getBackColor() {
        return backgroundColor;
    }

    public int getBackImageAlpha() {
        return getOption().brightnessPercent;
    }

    public boolean getBackImageBW() {
        return getOption().autoCrop;
    }

    public String getBackImageColor() {
        if (backImage != null) {
            String color = CommonUtils.dominantColor(backImage, true);
            if (color != null && !color.isEmpty())
                backgroundColor = color;
        }

        return backgroundColor;
    }

    public String getBackImageFile() {
        return getOption().fontName;
    }

    public ImageFitMode getBackImageMode() {
        return getOption().imageFit;
    }

    public int getBackImageRes() {
        return getOption().pageGap;
    }

    public ReadingDirection getBidiMode() {
        return getOption().readingDirection;
    }

    public TextRange getBlockInfo() {
        return selection;
    }

    public boolean getChangeHanja() {
        return getOption().nightMode;
    }

    public boolean getChangeJapan() {
        return getOption().keepScreenOn;
    }

    public int getCharSpace() {
        return getOption().scrollY;
    }

    public int getCount() {
        if (lineStarts == null)
            return 0;
        return lineStarts.size();
    }

    public CharsetType getEncodeType() {
        return defaultType;
    }

    public int getFileBufLen() {
        return textBuffer.length();
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getFontScale() {
        // Out-of-range values are written back into the option as well as returned, keeping it
        // within 50 to 200.
        if (getOption().zoomPercent < 50)
            getOption().zoomPercent = 50;

        if (getOption().zoomPercent > 200)
            getOption().zoomPercent = 200;

        return getOption().zoomPercent;
    }

    public boolean getFontShadow() {
        return getOption().useCustomColor;
    }

    public float getFontSize() {
        return fontSize;
    }

    public boolean getIndent() {
        return getOption().boldText;
    }

    public float getIndentSize() {
        try {
            if (!getIndent())
                return 0;

            String indentChar = "　";

            float maxWidth = viewMaxWidth;
            // On a double page each page gets half of the stored width.
            if (doublePage)
                maxWidth = viewMaxWidth / 2;

            float halfWidth = maxWidth / 2;
            float baseCharWidth = measureCharWidth(indentChar.charAt(0));
            float sumWidth = 0;

            // widest indent that still stays below half of the line width
            int i = 1;
            while (i <= getOption().columnCount) {
                float width = i * baseCharWidth;
                width += scaleHeightByOption(width);

                if (width >= halfWidth)
                    break;

                sumWidth = width;
                i++;
            }

            return sumWidth;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInfo_Page() {
        try {
            int rowPage = getRow() / getPageLine();

            // For a single image, the page is its index inside the parent folder rather than the
            // text row.
            if (hasImages() && getImageCount() <= 1) {
                ImageCache _imageCache = ViewerFacade.getImageOptions().getCurrentCache();
                if (_imageCache != null) {
                    String _path = _imageCache.getPath();
                    ImageCache _folder = _imageCache.getParentCache();

                    if (_folder != null) {
                        int _index = _folder.indexOfEntry(_folder.getEntries(), _path);
                        if (_index >= 0)
                            rowPage = _index;
                    }
                }
            }

            // Kept within 0 to max - 1, and an exception also yields 0.
            if (rowPage >= getInfo_PageMax())
                rowPage = getInfo_PageMax() - 1;

            return rowPage >= 0 ? rowPage : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInfo_PageMax() {
        if (pageCount < 1)
            pageCount = 1;

        int _value = pageCount;

        // For a single image, the page count is the number of entries in its folder.
        if (hasImages() && getImageCount() <= 1) {
            ImageCache _imageCache = ViewerFacade.getImageOptions().getCurrentCache();
            if (_imageCache != null) {
                ImageCache _folder = _imageCache.getParentCache();
                if (_folder != null)
                    _value = _folder.getEntries().size();
            }
        }

        return _value >= 1 ? _value : 1;
    }

    public int getLastPos() {
        return lastPos;
    }

    public int getLineHeight() {
        try {
            // Returns 1 with no view and 5 if the view throws, so callers never divide by zero.
            if (textView == null)
                return 1;

            return textView.getLineHeight();
        } catch (Exception e) {
            return 5;
        }
    }

    public int getLineSpace() {
        return getOption().scrollX;
    }

    public String getLineText_Bookmark() {
        CharBuffer result = new CharBuffer();
        int startPos = getLineStart(-1);
        final int maxLength = 40;

        // Reads at most about 40 buffer positions. A markup sequence takes 7 positions and can
        // step past the limit, which simply ends the loop.
        for (int i = startPos; i < startPos + maxLength && i < textBuffer.length(); ) {
            TagType tagType = TagParser.typeAt(textBuffer.chars, i);

            if (tagType == TagType.NONE) {
                char ch = textBuffer.chars[i];

                // Full-width space, newline, tab and \1 all become plain spaces, and \r is
                // dropped. This keeps the bookmark label on one line.
                switch (ch) {
                    case '　':
                    case '\n':
                    case '\t':
                    case '\1': {
                        ch = ' ';
                        break;
                    }
                }

                if (ch != '\r')
                    result.append(ch);

                ++i;
            } else {
                // skip the embedded markup sequence
                i += 7;
            }
        }

        // Double spaces left by the replacements are turned into single ones, then the ends are
        // trimmed.
        result.replaceText(0, "  ", " ", false);
        result.trim();

        String text = result.toText();
        String name = ViewerFacade.getImageOptions().getDisplayName(getContext());

        if (!name.isEmpty()) {
            CharBuffer nameBuffer = new CharBuffer(name);
            nameBuffer.trim();
            name = nameBuffer.toText();
        }

        // The display name and the text are joined by a 0x03 character, so the two parts can be
        // split again. With no name, only the text is returned.
        if (!name.isEmpty())
            text = String.format("%s%c%s", name, 0x03, text);

        return text;
    }

    public int getMarginHeight() {
        if (marginHeight < 0)
            marginHeight = 0;

        return marginHeight;
    }

    public int getMarginSplit() {
        return marginSplit;
    }

    public int getMarginWidth() {
        return displayMode;
    }

    public ViewSettings getOption() {
        return option;
    }

    public int getPage() {
        try {
            int rowPage = getRow() / getPageLine();
            if (rowPage >= getPageMax())
                rowPage = getPageMax() - 1;

            return rowPage >= 0 ? rowPage : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getPageLine() {
        if (columnCount < 1)
            columnCount = 1;

        return columnCount;
    }

    public int getPageMax() {
        if (pageCount < 1)
            pageCount = 1;

        return pageCount >= 1 ? pageCount : 1;
    }

    public boolean getPagePrevLine() {
        return getOption().doubleTapZoom;
    }

    public Paint getPaint() {
        try {
            if (textView == null)
                return new Paint();

            return textView.getPaint();
        } catch (Exception e) {
            return new Paint();
        }
    }

    public int getRow() {
        try {
            // With no lines the upper clamp gives -1, so the lower clamp must follow it to return
            // 0.
            if (rowIndex >= lineStarts.size())
                rowIndex = lineStarts.size() - 1;

            if (rowIndex < 0)
                rowIndex = 0;

            return rowIndex;
        } catch (Exception e) {
            return 0;
        }
    }

    protected int getRowLast() {
        try {
            // Scans the last page backwards for its last non-empty line. If all are empty, the
            // last index is used.
            for (int i = getCount() - 1; i >= getCount() - getPageLine(); i--) {
                if (!getLineText(i, false, true).isEmpty())
                    return i;
            }

            return getCount() - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public TextParseMode getRubyType() {
        return getOption().parseMode;
    }

    public boolean getScrollSmooth() {
        return getOption().fullScreen;
    }

    public boolean getSplitScreen() {
        return getOption().volumeKeyTurn;
    }

    public int getTTS_beg() {
        return chunkStart;
    }

    public int getTTS_end() {
        return chunkEnd;
    }

    public boolean getTTS_error() {
        return busy;
    }

    public TextCleanMode getTextArrangeType() {
        return getOption().textClean;
    }

    public ColorStateList getTextColors() {
        if (textView != null)
            return textView.getTextColors();

        // Used only without a TextView. Both colour strings must be parseable by Color.parseColor,
        // which throws otherwise.
        int[][] states = new int[][]{
                new int[]{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}
        };

        int[] colors = new int[]{
                Color.parseColor(getFontColor()),
                Color.parseColor(getBackColor())
        };

        ColorStateList csl = new ColorStateList(states, colors);
        return csl;
    }

    public float getTextHeight() {
        return lineHeight;
    }


    @Override
    public void getTextInfo() {
        try {
            super.getTextInfo();

            // AUTO takes the mode detected for the file, not a user setting.
            if (getOption().colorMode == WritingMode.AUTO)
                writingMode = defaultMode;
            else
                writingMode = getOption().colorMode;

            // Only the two vertical modes switch to vertical layout. Every other value, including
            // an unresolved AUTO default, is forced to HORZ.
            if (writingMode == WritingMode.VERT_RTL)
                vertical = true;
            else if (writingMode == WritingMode.VERT_LTR)
                vertical = true;
            else {
                vertical = false;
                writingMode = WritingMode.HORZ;
            }

            if (vertical) {
                getTextInfo_Vert();
            } else {
                refreshLayout();

                float charHeight;
                // Without a text paint, or when ascent plus descent is 5 or less (including
                // negative), the view's line height is used instead.
                if (textPaint == null) {
                    charHeight = getLineHeight();
                } else {
                    charHeight = textPaint.ascent() + textPaint.descent();
                    if (charHeight <= 5)
                        charHeight = getLineHeight();
                }

                fallbackCharWidth = charHeight + scaleWidthByOption(charHeight);
                updateDrawRect();

                viewMaxWidth = viewRect.width() - getPaddingLeft() - getPaddingRight() - displayMode * 2;
                doublePage = false;

                // Two pages side by side are used only when each half stays wider than 100 px
                // after margins and the scroll offset. Otherwise the full single width from above
                // is kept.
                if (getOption().volumeKeyTurn) {
                    float pageWidth = (viewRect.width() - getPaddingLeft() - getPaddingRight()) / 2.0f - displayMode - scrollOffset;
                    if (pageWidth > 100) {
                        doublePage = getOption().volumeKeyTurn;
                        viewMaxWidth = pageWidth;
                    }
                }

                viewMaxHeight = viewRect.height() - getPaddingTop() - getPaddingBottom() - marginHeight * 2;
                lineGap = fallbackCharWidth * getOption().scrollX / 100.0f;
                lineHeight = fallbackCharWidth + lineGap;

                if (isRubyOption() && bold)
                    lineHeight += extraSpace;

                // Round the line height up to a whole pixel, then up to the next multiple of 4.
                // Once it is whole, at most three more steps are needed, so the fourth check never
                // changes it. Example: 17.3 becomes 18, then 19, then 20.
                if (lineHeight - (int) lineHeight != 0)
                    lineHeight = (int) lineHeight + 1;

                if (lineHeight % 4 != 0)
                    lineHeight += 1;
                if (lineHeight % 4 != 0)
                    lineHeight += 1;
                if (lineHeight % 4 != 0)
                    lineHeight += 1;
                if (lineHeight % 4 != 0)
                    lineHeight += 1;

                charWidth = viewRect.left + getPaddingLeft() + displayMode;
                // Baseline of the first line is its bottom without the trailing gap, 2 px below
                // the top padding and margin.
                baseline = viewRect.top + getPaddingTop() + marginHeight + 2.0f + lineHeight - lineGap;

                if (lineHeight > 0)
                    columnCount = (int) ((viewMaxHeight + lineGap / 2) / lineHeight);
                else
                    columnCount = 1;

                if (columnCount < 1)
                    columnCount = 1;

                linesPerPage = 0;
                // Clamps applied in this order: 75% of the width, then no more than the view
                // height, then 30% of the height on a double page, then no more than all lines but
                // one. The 50 floor comes last, so it wins over every earlier clamp.
                maxColumnHeight = 75 * viewMaxWidth / 100.0f;

                if (maxColumnHeight > viewMaxHeight)
                    maxColumnHeight = viewMaxHeight;

                columnWidth = viewMaxWidth;

                if (doublePage && maxColumnHeight > 30 * viewMaxHeight / 100.0f)
                    maxColumnHeight = 30 * viewMaxHeight / 100.0f;

                if (maxColumnHeight > (columnCount - 1) * lineHeight)
                    maxColumnHeight = (columnCount - 1) * lineHeight;

                if (maxColumnHeight < 50)
                    maxColumnHeight = 50;

                // Image content shows one entry per page, so the text paging values are replaced
                // by the image count.
                if (hasImages()) {
                    doublePage = false;
                    linesPerPage = 1;
                    columnCount = 1;
                    pageCount = getImageCount();
                } else {
                    // Rounds up, less one pixel and the line spacing setting, so a column that
                    // nearly fits an extra line still counts it. This is never less than 1.
                    linesPerPage = (int) ((maxColumnHeight + lineHeight - 1.0f - getLineSpace()) / lineHeight);
                    if (linesPerPage < 1)
                        linesPerPage = 1;

                    // Ceiling division, kept at 1 or more so an empty buffer still has one page.
                    // Example: 101 lines at 50 per page gives 3 pages.
                    pageCount = (lineStarts.size() + columnCount - 1) / columnCount;
                    if (pageCount < 1)
                        pageCount = 1;
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized float getTextSize() {
        try {
            if (textView != null)
                return textView.getTextSize();
        } catch (Exception e) {
        }

        return 1.0f;
    }

    public boolean getTrimLeft() {
        return getOption().invertColors;
    }

    public boolean getTrimRight() {
        return getOption().showStatusBar;
    }

    public boolean getUnicodeDecimal() {
        return getOption().smoothScroll;
    }

    public WritingMode getVerticalMode() {
        return getOption().colorMode;
    }

    public boolean getWordWrapAlign() {
        return getOption().spacingEnabled;
    }

    public WordWrapType getWordWrapType() {
        return getOption().wordBreakMode;
    }

    public void openFileAtPage(String filePath, int page) {
        try {
            CacheFileHelper helper = CacheFileHelper.fromPath(filePath);
            if (helper == null)
                return;

            // Same missing-file handling as openFileAtPosition, but an existing file is always
            // opened through openFile.
            if (!new File(helper.getPath()).exists()) {
                helper.setPageIndex(page);

                ViewerFacade.pendingFilePath = helper.toString();
                sendRootMessage(2021);
            } else {
                openFile(filePath, page);
            }
        } catch (Exception e) {
        }
    }

    public void openFileByPath(boolean useCurrent, String filePath) {
        CacheFileHelper helper = CacheFileHelper.fromPath(filePath);
        if (helper == null)
            return;

        // The position stored in the path is passed on as the page argument.
        int offset = helper.getPosition();
        openFileAtPosition(useCurrent, helper.toString(), offset);
    }

    public String getLineText(int index, boolean hasFollowing, boolean hasPreceding) {
        TextRange info = getLineSpan(index, false, hasFollowing, hasPreceding);
        return extractText(info);
    }

    public void openFileAtPosition(boolean useCurrent, String filePath, int page) {
        try {
            CacheFileHelper helper = CacheFileHelper.fromPath(filePath);
            if (helper == null)
                return;

            // A missing file is not opened. Its path and page are stored as pending and the root
            // handler is notified.
            if (!new File(helper.getPath()).exists()) {
                helper.setPageIndex(page);

                ViewerFacade.pendingFilePath = helper.toString();
                sendRootMessage(2021);
            } else if (useCurrent) {
                openFile(filePath, page);
            } else {
                loadTextContent(filePath, page);
            }
        } catch (Exception e) {
        }
    }

    public TextRange getBlockAt(int line) {
        boolean leading = getTrimLeft();
        boolean trailing = getTrimRight();

        // Word-wrap alignment forces trailing trim, and indenting forces trimming at both ends,
        // whatever the trim settings say.
        if (getWordWrapAlign())
            trailing = true;

        if (getIndent()) {
            leading = true;
            trailing = true;
        }

        return getLineSpan(line, true, leading, trailing);
    }

    public boolean refreshView(boolean notify, boolean isPrint) {
        // False until a buffer has been fully copied in loadBuffer.
        if (!ready)
            return false;

        if (hasSelection)
            return false;

        try {
            // Guards against re-entry while a draw is running. The finally block clears it on
            // every return path, including the busy return.
            hasSelection = true;

            if (busyState != 0)
                return false;

            if (highlightIndex >= 0) {
                if (hasImages()) {
                    // Image mode uses 8 positions per row. Example: highlight 21 gives row 2.
                    // Outside printing the position snaps to 16, the row start.
                    rowIndex = highlightIndex / 8;
                    currentPos = highlightIndex;
                    if (!isPrint)
                        currentPos = rowIndex * 8;
                } else {
                    moveToRow(findRowByOffsetAligned(highlightIndex, false, false), false);
                }
            }

            drawPage(isPrint);

            // Cleared after drawing so later refreshes do not jump back to the same offset.
            highlightIndex = -1;
            postInvalidate();

            if (notify && getRootHandler() != null)
                sendRootMessageDelayed(2500, 10L);

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            hasSelection = false;
        }
    }

}
