package com.alvario.easyview.ezview;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.TaskRunner;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.charset.CharsetType;
import com.alvario.ezlib.tag.TagParser;
import com.alvario.ezlib.tag.TagType;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {

    private static final FileKind TEXT_TYPE = FileKind.TEXT;

    // ビットマップ描画用矩形
    private final Rect bitmapSrcRect = new Rect();
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();

    /**
     * The column area for drawPageLines; X starts at left and Y at top.
     */
    private final TEzViewText.Margins drawBounds = new TEzViewText.Margins();
    private final List<TEzViewText.CachedBitmap> bitmapCache = new ArrayList<>();
    private final CharBuffer textBuffer = new CharBuffer();
    public boolean dirty = false;
    public CharsetType textEncoding;

    // 描画コンテキスト
    private Bitmap pageBitmap;
    private Canvas canvas;
    private Bitmap backImage;
    private TextRange selection;
    private String fontColor;
    private Paint textPaint;

    private float extraSpace;
    private int rowIndex;

    // View サイズ
    private float viewWidth;
    private float viewHeight;

    private float lineHeight;
    private float fallbackCharWidth;
    private float baseline;
    private int pageCount;
    private int marginSplit;
    private int scrollOffset;
    private int chunkEnd;
    private float currentSpan;
    private String rubyOpen;

    // 描画色
    private int blendBase;
    private int accentColor;
    private int lineColor;
    private boolean doublePage;
    private int imageCount2;      // ルビ色
    private boolean bold;
    private int highlightIndex;
    private float spaceWidth;   // 半角スペースの後の追加幅
    private float charGap;      // それ以外の文字の後の追加幅
    private int displayMode;
    private boolean busy;
    private float fontSize;
    private float pageGap;
    private boolean ready;
    private boolean drawing;
    private boolean hasSelection;
    private boolean dirty2;
    private int imageCount;

    // 注釈
    private volatile boolean inComment;
    private volatile boolean commentPending;
    private volatile boolean isHitTesting;
    private boolean autoScroll;
    private MotionEvent lastTouchEvent;
    private String commentKey;
    private String commentText;
    private String cachedText;
    private int cachedIndex;

    /**
     * Bitmaps are recycled in clearBitmapCache, so an entry must not be drawn after clearing.
     */
    private static class CachedBitmap {
        Bitmap bitmap;
        int pageIndex;
        int end;
    }

    /**
     * Used as a half-open range: start inclusive, end exclusive.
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

    private static class Margins {
        float left = 0, top = 0, right = 0, bottom = 0;
    }

    /**
     * Rotates around the pen point, draws, and rotates back in finally so later text is never left
     * rotated. The three listed punctuation marks turn 180 degrees, everything else 90. For
     * example, with fallbackCharWidth 20 punctuation is drawn at x-19, y+15 and other characters
     * at x-16, y-2.5.
     */
    private void drawRotatedText(Canvas canvas, String s, float x, float y,
                                 float measuredWidth, boolean startInComment, Paint paint){
        if (isHitTesting) return;
        float angle = 90f;
        try {
            try {
                float adjustedX, adjustedY;
                switch (s) {
                    case "\u3002":
                    case "\u3001":
                    case "\u3003":
                        angle = 180f;
                        adjustedX = x - fallbackCharWidth * 0.95f;
                        adjustedY = y + fallbackCharWidth * 0.75f;
                        break;
                    default:
                        angle = 90f;
                        adjustedX = x - fallbackCharWidth * 0.8f;
                        adjustedY = y - fallbackCharWidth * 0.125f;
                        break;
                }
                canvas.rotate(angle, x, y);
                drawTextRun(canvas, s, adjustedX, adjustedY, measuredWidth, startInComment, paint);
            } finally {
                canvas.rotate(-angle, x, y);
            }
        } catch (Exception e) {
        }
    }


    /**
     * True only below 3/5 of the height. For example, at height 1000 that is Y above 600, and the
     * top zone is Y below 400. Taps from 400 to 600 hit neither zone.
     */
    private boolean isTouchInBottomZone(MotionEvent event) {
        float bottomBoundary = getViewMaxHeight() * 3 / 5f;
        if (event.getY() <= bottomBoundary) {
            return false;
        }
        return true;
    }
    /**
     * Walks one block of the text buffer in vertical layout: X stays fixed and Y advances per
     * character. Each tag takes 7 chars, a two-char marker and a five-char payload. It returns
     * true on every path, including a missing block or an exception.
     */
    private boolean drawPageLines(Canvas canvas, boolean rightPage, int line,
                                  int lineIndex, Paint paint) {
        try {
            TextRange bounds = getBlockAt(lineIndex);
            if (bounds == null) {
                return true;
            }

            float drawRight = this.drawBounds.right;
            float currentX = this.drawBounds.left;
            float currentY = this.drawBounds.top;
            float drawBottom = this.drawBounds.bottom;
            CharsetCodec.resetStartOffset();
            int charIdx = bounds.start;
            String pendingRuby = "";
            boolean hasPendingRuby = false;
            float previousRubyEnd = -1.0f;

            while (charIdx < bounds.end && charIdx < this.textBuffer.length() && charIdx >= 0) {
                TagType tag = TagParser.typeAt(this.textBuffer.chars, charIdx);

                // A ruby tag is only recorded here. The next drawn character shows it, and it is
                // dropped after one character step, including when that character measures zero.
                if (tag == TagType.RUBY) {
                    CharBuffer pathBuf = new CharBuffer();
                    pathBuf.copyFrom(this.textBuffer.chars, charIdx + 2, 5);
                    pendingRuby = pathBuf.toText();
                    charIdx += 2 + 5;
                    hasPendingRuby = true;
                    continue;
                }

                if (tag == TagType.IMG) {
                    CharBuffer pathBuf = new CharBuffer();
                    pathBuf.copyFrom(this.textBuffer.chars, charIdx + 2, 5);
                    String imagePath = pathBuf.toText();
                    charIdx += 2 + 5;
                    if (isReady()) {
                        loadImage(canvas, lineIndex, currentX, currentY,
                                TagParser.imageResolver().resolve(imagePath));
                    }
                    continue;
                }

                if (tag == TagType.CMT_BEG) {
                    CharBuffer keyBuf = new CharBuffer();
                    keyBuf.copyFrom(this.textBuffer.chars, charIdx + 2, 5);
                    this.commentKey = keyBuf.toText();
                    this.commentText = TagParser.commentResolver().resolve(this.commentKey);
                    charIdx += 2 + 5;
                    // Comment colouring and link clicks apply only while commentPending was set
                    // when the comment began.
                    inComment = commentPending;
                    continue;
                }

                if (tag == TagType.CMT_END) {
                    charIdx += 2 + 5;
                    inComment = false;
                    continue;
                }

                // The step at the loop end is one plus cachedIndex, so cachedIndex has to match
                // the run just decoded, or the walk lands inside a character.
                String str = decodeChars(textBuffer.chars, charIdx, bounds.end);
                float charHeight = measureStringWidth(str);

                // A zero-width result draws nothing and does not move Y.
                if (charHeight > 0.0f) {
                    TextRange blockInfo = getBlockInfo();
                    boolean currentInComment = false;
                    if (blockInfo != null && charIdx >= blockInfo.start && charIdx < blockInfo.end) {
                        currentInComment = true;
                    } else if (inComment) {
                        currentInComment = true;
                    }

                    if (isRubyAware()) {
                        if (hasPendingRuby && !pendingRuby.isEmpty()) {
                            String rubyText = TagParser.rubyResolver().resolve(pendingRuby);

                            if (rubyText != null && !rubyText.isEmpty()) {
                                try {
                                    paint.setColor(this.imageCount2);
                                    refreshSmallFont();

                                    // Ruby sits to the right of the column and is centred on the
                                    // base character. For example, with charHeight 30 and ruby
                                    // text measuring 20, it starts 5 below rubyBaseY.
                                    float rubyBaseY = currentY - (extraSpace * 0.6f);
                                    if (previousRubyEnd < 0) {
                                        previousRubyEnd = rubyBaseY;
                                    }
                                    float rubyStartY = rubyBaseY + (charHeight - paint.measureText(rubyText)) / 2.0f;
                                    // previousRubyEnd only moves forward, so a long ruby pushes
                                    // the next one down instead of overlapping it.
                                    if (rubyStartY >= previousRubyEnd) {
                                        previousRubyEnd = rubyStartY;
                                    }

                                    char[] rubyChars = rubyText.toCharArray();
                                    for (char rubyChar : rubyChars) {
                                        float rubyCharWidth = paint.measureText(String.valueOf(rubyChar));
                                        drawChar(canvas, rubyChar,
                                                fallbackCharWidth + currentX + (extraSpace * 0.01f),
                                                previousRubyEnd, rubyCharWidth,
                                                currentInComment, paint);
                                        previousRubyEnd += rubyCharWidth;
                                    }
                                } finally {
                                    refreshFontSize();
                                    paint.setColor(blendBase);
                                }
                            }
                        }

                        // Characters from 256 up that are not spaces are drawn upright; Latin
                        // characters and spaces go through the rotated path.
                        if (textBuffer.chars[charIdx] >= 256
                                && !isSpaceChar2(textBuffer.chars[charIdx])) {
                            drawTextRun(canvas, str, currentX, currentY, charHeight, currentInComment, paint);
                        } else {
                            drawRotatedText(canvas, str, currentX, currentY, charHeight, currentInComment, paint);
                        }
                    } else {
                        if (textBuffer.chars[charIdx] >= 256
                                && !isSpaceChar2(textBuffer.chars[charIdx])) {
                            drawTextRun(canvas, str, currentX, currentY, charHeight, currentInComment, paint);
                        } else {
                            drawRotatedText(canvas, str, currentX, currentY, charHeight, currentInComment, paint);
                        }
                    }

                    // A half-width space adds spaceWidth when it is positive; every other
                    // character adds charGap. For example, charHeight 24 plus charGap 2 gives the
                    // next Y 26 lower.
                    float nextY = currentY + charHeight + (spaceWidth > 0 && textBuffer.chars[charIdx] == ' '
                            ? spaceWidth : charGap);
                    // 注釈のクリック処理
                    if (!autoScroll && isHitTesting && inComment) {
                        MotionEvent event = this.lastTouchEvent;
                        if (event != null
                                && (event.getX() + getLeft() >= currentX)
                                && (lastTouchEvent.getX() + getLeft() <= this.lineHeight + currentX)
                                && (lastTouchEvent.getY() + getTop() >= currentY)
                                && (lastTouchEvent.getY() + getTop() <= nextY)) {
                            autoScroll = true;
                            openLink(commentText);
                        }
                    }
                    currentY = nextY;
                }

                charIdx += 1 + cachedIndex;
                hasPendingRuby = false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * True only left of 2/5 of the width; the right zone starts beyond 3/5, leaving the middle
     * fifth to neither.
     */
    private boolean isTouchInLeftZone(MotionEvent event) {
        float leftBoundary = getViewMaxWidth() * 2 / 5f;
        if (event.getX() >= leftBoundary) {
            return false;
        }
        return true;
    }

    private boolean isTouchInRightZone(MotionEvent event) {
        float rightBoundary = getViewMaxWidth() * 3 / 5f;
        if (event.getX() <= rightBoundary) {
            return false;
        }
        return true;
    }

    /**
     * Returns false while a task is running or when the tap misses every zone. The drag modes
     * claim the event without turning a page.
     */
    private boolean handleTouchNavigation(MotionEvent event) {
        if (TaskRunner.isRunning())
            return false;

        PageTransition pt = PageTransition.fromValue(ViewerFacade.getPageTransitionValue());
        // 画面のページのめくり方向の調整
        if (isRightToLeft()) {
            if (pt == PageTransition.TOP_BOTTOM)
                pt = PageTransition.TOP_BOTTOM_REVERSE;
            else if (pt == PageTransition.TOP_BOTTOM_REVERSE)
                pt = PageTransition.TOP_BOTTOM;
            else if (pt == PageTransition.LEFT_RIGHT)
                pt = PageTransition.LEFT_RIGHT_REVERSE;
            else if (pt == PageTransition.LEFT_RIGHT_REVERSE)
                pt = PageTransition.LEFT_RIGHT;
        }
        if (pt == PageTransition.TOP_BOTTOM) {
            if (isTouchInTopZone(event)) {
                turnPage(false);
            } else if (isTouchInBottomZone(event)) {
                turnPage(true);
            } else {
                return false;
            }

        } else if (pt == PageTransition.TOP_BOTTOM_REVERSE) {
            if (isTouchInTopZone(event)) {
                turnPage(true);
            } else if (isTouchInBottomZone(event)) {
                turnPage(false);
            } else {
                return false;
            }

        } else if (pt == PageTransition.LEFT_RIGHT) {
            if (isTouchInLeftZone(event)) {
                turnPage(false);
            } else if (isTouchInRightZone(event)) {
                turnPage(true);
            } else {
                return false;
            }

        } else if (pt == PageTransition.LEFT_RIGHT_REVERSE) {
            if (isTouchInLeftZone(event)) {
                turnPage(true);
            } else if (isTouchInRightZone(event)) {
                turnPage(false);
            } else {
                return false;
            }

        } else if (pt == PageTransition.NEXT_PAGE) {
            turnPage(true);
        } else if (pt == PageTransition.DRAG_VERT) {
            return true;

        } else if (pt == PageTransition.DRAG_HORZ) {
            return true;

        } else if (pt == PageTransition.USER_TOUCH) {
            ViewAction action = findTouchTarget(event);
            // USER_TOUCH swaps only previous and next page for right-to-left reading.
            if (isRightToLeft()) {
                if(action==ViewAction.PAGE_PREV)
                    action=ViewAction.PAGE_NEXT;
                else if(action==ViewAction.PAGE_NEXT)
                    action=ViewAction.PAGE_PREV;
            }

            if (action == ViewAction.PAGE_PREV) {
                turnPage(false);
            } else if (action == ViewAction.PAGE_NEXT) {
                turnPage(true);
            } else if (action == ViewAction.VIEW_OPTION) {
                sendRootMessage(2409);
            } else if (action == ViewAction.OPTION) {
                sendRootMessage(2404);
            } else if (action == ViewAction.TTS_PLAY_PAUSE) {
                sendRootMessage(2408);
            } else if (action == ViewAction.FILE_DELETE) {
                sendRootMessage(2403);
            } else if (action == ViewAction.APP_EXIT) {
                sendRootMessage(2402);
            } else if (action == ViewAction.FILE_PREV) {
                openFile(false);
            } else if (action == ViewAction.FILE_NEXT) {
                openFile(true);
            } else if (action == ViewAction.AUTO_SCROLL) {
                sendRootMessage(2410);
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean isTouchInTopZone(MotionEvent event) {
        float topBoundary = getViewMaxHeight() * 2 / 5f;
        if (event.getY() >= topBoundary) {
            return false;
        }
        return true;
    }
    /**
     * Requires both dirty2 and at least one counted image.
     */
    private boolean hasImages() {
        return this.dirty2 && getImageCount() > 0;
    }

    private void drawChar(Canvas canvas, char ch, float x, float y,
                          float measuredWidth, boolean startInComment,
                          Paint paint) {
        drawTextRun(canvas, String.valueOf(ch), x, y, measuredWidth, startInComment, paint);
    }
    /**
     * Colour priority: lineColor inside a comment tag, else accentColor when startInComment, else
     * the paint's current colour. The finally block resets to blendBase only when a colour was
     * changed.
     */
    private void drawTextRun(Canvas canvas, String s, float x, float y,
                             float measuredWidth, boolean startInComment,
                             Paint paint) {
        if (isHitTesting) return;
        try {
            if (inComment) {
                paint.setColor(this.lineColor);
            } else {
                if (startInComment) {
                    paint.setColor(this.accentColor);
                }
            }
            canvas.drawText(s, x, y, paint);
        } catch (Exception e) {
        } finally {
            if (inComment) {
                paint.setColor(blendBase);
            } else {
                if (startInComment) {
                    paint.setColor(blendBase);
                }
            }
        }
    }

    /**
     * Each entry is recycled in its own try, so one failure does not stop the others.
     */
    private void clearBitmapCache() {
        for (int i = 0; i < this.bitmapCache.size(); i++) {
            try {
                TEzViewText.CachedBitmap cached = this.bitmapCache.get(i);
                if (cached != null && cached.bitmap != null) {
                    cached.bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
        this.bitmapCache.clear();
    }

    private void resetImageCount() {
        this.imageCount = 0;
    }

    /**
     * Needs bidi enabled globally and the RIGHT_LEFT mode.
     */
    private boolean isRightToLeft() {
        return ViewerFacade.isBidiEnabled()
                && getBidiMode() == ReadingDirection.RIGHT_LEFT;
    }

    /**
     * A null file does nothing; a context that is not an Activity throws ClassCastException, which
     * is swallowed.
     */
    private void openWithExternalApp(CacheFileHelper cacheFile) {
        if (cacheFile == null)
            return;
        try {
            ViewerFacade.updateFileNameDisplay((Activity) getContext(), cacheFile.getFileName());
        } catch (Exception e) {
        }
    }
    /**
     * Replays the page layout as a hit-test pass: while isHitTesting is true, drawTextRun and
     * drawRotatedText paint nothing, so only the comment click check in the line walk has an
     * effect. Resetting autoScroll lets this pass open a link again.
     */
    private void redrawHighlightedPage() {
        autoScroll = false;
        if (!ViewerFacade.isViewerReady()) {
            this.isHitTesting = false;
            return;
        }
        if (this.canvas == null) return;
        if (this.lastTouchEvent == null) return;
        this.isHitTesting = true;
        try {
            getTextInfo();
            int lineOffset = 0;
            int physicalIdx = this.rowIndex + lineOffset;
            // The left page covers rowIndex onward and the right page follows it. For example,
            // with 20 lines per page and rowIndex 40, the left page is 40 to 59 and the right page
            // is 60 to 79. Only a false result from the left page stops the loop.
            for (int i = 0; i < getPageLine() + lineOffset; i++) {
                if (!drawLine(this.canvas, false, i, physicalIdx, this.textPaint)) {
                    return;
                }
                if (this.doublePage) {
                    drawLine(this.canvas, true, i, physicalIdx + getPageLine(), this.textPaint);
                }
                physicalIdx++;
            }
        } finally {
            // Must run even on an early return or exception, or every later draw would be
            // suppressed.
            this.isHitTesting = false;
        }
    }
    private void drawBackgroundImage(Canvas canvas) {
        if (backImage == null) return;
        try {
            canvas.save();
            canvas.clipRect(0, 0, viewWidth, viewHeight);
            // Brightness percent is mapped onto alpha with integer math; for example, 50 gives
            // 127.
            paint.setAlpha(getOption().brightnessPercent * 255 / 100);
            switch (getBackImageMode()) {
                case STRETCH:
                    bitmapSrcRect.left = 0;
                    bitmapSrcRect.top = 0;
                    bitmapSrcRect.right = backImage.getWidth();
                    bitmapSrcRect.bottom = backImage.getHeight();
                    bounds.left = 0;
                    bounds.top = 0;
                    bounds.right = (int) viewWidth;
                    bounds.bottom = (int) viewHeight;
                    canvas.drawBitmap(backImage, bitmapSrcRect, bounds, paint);
                    break;
                case CENTER: {
                    float left = (viewWidth - backImage.getWidth()) / 2.0f;
                    float top = (viewHeight - backImage.getHeight()) / 2.0f;
                    canvas.drawBitmap(backImage, left, top, paint);
                    break;
                }
                case TOP: {
                    float left = (viewWidth - backImage.getWidth()) / 2.0f;
                    canvas.drawBitmap(backImage, left, 0, paint);
                    break;
                }
                case BOTTOM: {
                    float left = (viewWidth - backImage.getWidth()) / 2.0f;
                    float top = viewHeight - backImage.getHeight();
                    canvas.drawBitmap(backImage, left, top, paint);
                    break;
                }
                // The remaining modes tile from the origin. Clipping to the view trims the last
                // row and column, and also CENTER images that are larger than the view.
                default: {
                    int top;
                    for (top = 0; top < viewHeight; top += backImage.getHeight()) {
                        int left = 0;
                        for (; left < viewWidth; left += backImage.getWidth()) {
                            canvas.drawBitmap(backImage, left, top, paint);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            canvas.restore();
        }
    }

    private void onViewTapped(View v) {
        clearSelection();
    }

    /**
     * Returns true only for the listed codes. 900201 refreshes the view where the others call
     * canRedraw.
     */
    private boolean handleAppMessage(Message msg) {
        switch (msg.what) {
            case 900097:
                stopScrolling();
                return true;

            case 900099: {
                setLoading(false);
                highlightIndex = -1;
                canRedraw();
                sendRootMessageDelayed(2501, 10L);
            }
            return true;
            case 900101: {
                highlightIndex = -1;
                canRedraw();
                sendRootMessageDelayed(2501, 10L);
            }
            return true;
            case 900200: {
                setLoading(false);
                highlightIndex = -1;
                try {
                    sendRootMessage(2114);
                } catch (Exception e) {
                }
                canRedraw();
                sendRootMessageDelayed(2501, 10L);
            }
            return true;
            case 900201: {
                setLoading(false);
                highlightIndex = -1;
                try {
                    sendRootMessage(2114);
                } catch (Exception e) {
                }
                refreshView(true, true);
                sendRootMessageDelayed(2501, 10L);
            }
            return true;
            default:
                break;
        }
        return false;
    }
    /**
     * The scheme check ignores case, but the URL is passed on as written. Any exception, including
     * a null link, yields false.
     */
    private boolean openLink(String linkUrl) {
        if (!ViewerFacade.isViewerReady()) return false;
        try {
            String lowerUrl = linkUrl.toLowerCase();

            if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                return CommonUtils.openUrl(getContext(), linkUrl);
            } else if (lowerUrl.startsWith("mailto:")) {
                return CommonUtils.openMailTo(getContext(), linkUrl);
            } else {
                String currentFileName = getFileName();
                if (currentFileName.isEmpty()) return false;

                CacheFileHelper currentCacheFile = CacheFileHelper.fromPath(currentFileName);
                if (currentCacheFile == null) return false;

                String resolvedTarget = linkUrl;
                int hashPos = linkUrl.indexOf("#");

                // The target is split only when '#' comes after the first char. For example,
                // "ch2.html#sec" loads "ch2.html" and keeps "#sec"; "#sec" alone is passed whole.
                if (hashPos > 0) {
                    this.cachedText = linkUrl.substring(hashPos);
                    resolvedTarget = linkUrl.substring(0, hashPos);
                }

                List<String> fileList = currentCacheFile.getPathList();
                ViewerFacade.getImageOptions().loadPages(getContext(), fileList, resolvedTarget);

                // The reading position is reset so the target opens at its start instead of at the
                // current file's saved place.
                currentCacheFile.setPageIndex(-1);
                currentCacheFile.setLineIndex(0);
                currentCacheFile.setCharIndex(0);
                currentCacheFile.setStartPosition(0L);
                currentCacheFile.setEndPosition(0L);

                File targetFile = new File(currentCacheFile.getPath());
                if (!targetFile.exists()) return false;

                return loadFromData(currentCacheFile.toString());
            }
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * 100 means unchanged; for example, 40px at 150 gives 60. A zero size returns 0 directly.
     */
    private float scaleWidthByOption(float dimensionPx) {
        if (dimensionPx == 0) return 0;
        return (dimensionPx * getOption().scrollY) / 100.0f;
    }
    private float scaleHeightByOption(float dimensionPx) {
        if (dimensionPx == 0) return 0;
        return (dimensionPx * getOption().scrollY) / 100.0f;
    }


    private int getImageCount() {
        return imageCount;
    }


    /**
     * Uses the sum of ascent and descent when it exceeds 5, otherwise the line height, and 3 if
     * anything throws.
     */
    private float getRubyTextHeight() {
        try {
            if (this.textPaint != null) {
                float ascent = this.textPaint.ascent();
                float descent = this.textPaint.descent();
                float requiredHeight = ascent + descent;

                if ((requiredHeight > 5.0f)) {
                    return requiredHeight;
                }
            }

            return (float) getLineHeight();

        } catch (Exception e) {
            return 3.0f;
        }
    }
    private float getRubyTextWidth() {
        try {
            if (this.textPaint != null) {
                float ascent = this.textPaint.ascent();
                float descent = this.textPaint.descent();
                float requiredHeight = ascent + descent;

                if ((requiredHeight > 5.0f)) {
                    return requiredHeight;
                }
            }

            return (float) getLineHeight();

        } catch (Exception e) {
            return 3.0f;
        }
    }


}
