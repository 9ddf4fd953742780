package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetCodec;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {
    private static class CachedBitmap {
        Bitmap bitmap;
        int pageIndex;
        int end;
    }
    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private final ImageIndex renderState2 = new ImageIndex();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final CharBuffer textBuffer = new CharBuffer();
    private Paint textPaint;
    private float extraSpace;
    private float lineGap;
    private int lastPos;
    private float viewWidth;
    private float viewHeight;
    private float leftMargin;
    private float lineHeight;
    private float fallbackCharWidth;
    private float charWidth;
    private float baseline;
    private int displayMode;
    private int marginHeight;
    private int scrollOffset;
    private int columnCount;
    private int pageCount;
    private float fontSize;                                                 // 글자 사이즈
    private int busyState;
    private boolean doublePage;
    private boolean bold;
    private float columnWidth;
    private float maxColumnHeight;
    private int linesPerPage;
    private int highlightIndex;
    private boolean vertical;
    private WritingMode writingMode;
    private boolean ready;
    private boolean dirty2;
    private final List<CachedBitmap> bitmapCache = new ArrayList<>();
    private Canvas canvas;
    private String fontColor;
    private int imageCount;

    private static class Margins {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
    }
    public interface TextCallback {
        void onTextChanged(String s);
        void onFinished();
    }
    private void getTextInfo_Vert() {
        if (!vertical) return;
        try {           // 에러 나는 경우가 있음...
            refreshLayout();
            float size;
            if (textPaint == null) size = getLineHeight();
            else {
                // Paint.ascent() is negative, so this sum is descent minus the ascent height. Any
                // result at or below 5 falls back to getLineHeight().
                size = textPaint.ascent() + textPaint.descent();
                if (size <= 5) size = getLineHeight();
            }
            fallbackCharWidth = size + scaleWidthByOption(size);

            updateDrawRect();
            viewMaxWidth = viewRect.width() - getPaddingLeft() - getPaddingRight() - 2 * displayMode;
            doublePage = false;   // 세로 두매 표시 무시
            viewMaxHeight = viewRect.height() - getPaddingTop() - getPaddingBottom() - 2 * marginHeight;
            lineGap =  fallbackCharWidth * getOption().scrollX / 100f;      // 줄 간 간격
            lineHeight = fallbackCharWidth;
            leftMargin = lineHeight + lineGap;
            if (isRubyOption() && bold)  leftMargin = leftMargin + extraSpace;
            // 정수로 올림 후 4 단위로 맞춤
            if (leftMargin - (int) leftMargin != 0) leftMargin = (int) leftMargin + 1;
            // After the round-up above, leftMargin is a whole number, so at most three more steps
            // reach a multiple of 4; four checks are enough. For example, 13.2 becomes 14, then
            // 15, then 16.
            if (leftMargin %4 != 0) leftMargin = leftMargin + 1;
            if (leftMargin %4 != 0) leftMargin = leftMargin + 1;
            if (leftMargin %4 != 0) leftMargin = leftMargin + 1;
            if (leftMargin %4 != 0) leftMargin = leftMargin + 1;
            charWidth = viewRect.left + getPaddingLeft() + displayMode + 2.0F + leftMargin - lineGap;
            baseline  = viewRect.top + getPaddingTop() + marginHeight;
            // Half a line gap is allowed past the right edge, so the last column's gap may be cut
            // off. For example, (400 + 2) / 24 gives 16 columns.
            if (lineHeight > 0) columnCount = (int)((viewMaxWidth + lineGap/2) / leftMargin);
            else columnCount = 1;
            if (columnCount < 1) columnCount = 1;
            linesPerPage = 0;
            // 문장 세로 길이를 0.75배로 설정
            float vertLineRatio = 75;
            // The column height starts at 75% of the width. It is then capped by the view height
            // and by (columnCount - 1) * leftMargin, and raised to at least 50 px.
            maxColumnHeight = vertLineRatio * viewMaxWidth / 100;
            if (maxColumnHeight > viewMaxHeight) maxColumnHeight = viewMaxHeight;
            columnWidth = viewMaxWidth;
            // 세로 두매 표시 - 지금은 사용 안 함.
            if (doublePage && maxColumnHeight > viewMaxHeight*30/100) maxColumnHeight = viewMaxHeight*30/100;
            if (maxColumnHeight > (columnCount - 1) * leftMargin) {
                maxColumnHeight = (columnCount - 1) * leftMargin;
            }
            if (maxColumnHeight < 50) maxColumnHeight = 50;
            // With images, each page is one image, so there is a single column and a single line,
            // and the page count equals the image count.
            if (hasImages()) {
                doublePage = false;          // 두매 표시 무시
                linesPerPage = 1;
                columnCount = 1;
                pageCount = getImageCount();
            } else {
                // This rounds up: it gives the number of leftMargin steps that fit once the line
                // space is taken off. For example, (300 + 24 - 1 - 0) / 24 = 13.
                linesPerPage = (int) ((maxColumnHeight + leftMargin - 1 - getLineSpace()) / leftMargin);
                if (linesPerPage < 1) linesPerPage = 1;
                // Each page holds columnCount lines, rounded up. For example, 100 lines in 16
                // columns gives 7 pages, and an empty list still gives 1.
                pageCount = (lineStarts.size() + columnCount - 1) / columnCount;
                if (pageCount < 1) pageCount = 1;
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * On a hit, the entry is moved to the end of the list, so the front always holds the least
     * recently used page. On a miss, the cache is trimmed and null is returned.
     */
    private CachedBitmap getCachedPage(int pageIndex) {
        try {
            for (int i = 0; i < bitmapCache.size(); i++) {
                CachedBitmap cached = bitmapCache.get(i);
                if (cached != null && cached.pageIndex == pageIndex) {
                    bitmapCache.remove(i);
                    bitmapCache.add(cached);
                    return cached;
                }
            }
        } catch (Exception ignored) {
            //
        }
        trimCache();
        return null;
    }
    private int getLineOffset(int lineIndex) {
        try {
            if (lineStarts == null) return 0;
            // Any index outside the list maps to 0, the same value as the start of the text.
            if (lineIndex < 0 || lineIndex > lineStarts.size() - 1) return 0;
            return lineStarts.get(lineIndex);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * This evicts from the front until at most six entries remain. Evicted bitmaps are recycled,
     * so no caller may keep a reference to them and draw them later.
     */
    private void trimCache() {
        int maxEntries = 6;
        while (bitmapCache.size() > maxEntries) {
            try {
                CachedBitmap cached = bitmapCache.get(0);
                if (cached != null && cached.bitmap != null) cached.bitmap.recycle();
            } catch (Exception ignored) {
                //
            }
            bitmapCache.remove(0);
        }
    }

    private final byte[] bidiBuffer = new byte[2];
    private int cachedIndex;
    private String cachedText;

    private void refreshFontSize() {
        try {
            // The size is 10 above fontSize. For example, 14 gives 24.
            float fontSize = this.fontSize + 10;
            applyTextSize(1, fontSize);
        }catch(Exception e) {
            //
        }
    }
    private final RectF viewRect = new RectF();
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        try {
            textPaint = (this).getPaint();
            setZoomEnabled(false);
            setState(TouchState.NONE);
            gestureDetector = new GestureDetector(getContext(), new GestureHandler());
            setOnTouchListener(new TouchHandler());
            setOnClickListener(view -> onViewTapped(view));
            setViewHandler(new Handler(msg -> handleAppMessage(msg)));
        } catch (Exception e) {
            //
        }
    }

    private GestureDetector gestureDetector;
    private final Margins drawBounds = new Margins();

    private String decodeChars(char[] data, int start, int maxLength) {
        try {
            // ############## 유니코드 처리 #################
            cachedIndex = 0;
            byte[] byChar;
            // A run of adjacent characters in 0x0901–0x09FE is converted in one call. Each char
            // becomes two bytes, low byte first. Three such chars give 6 bytes and cachedIndex 2,
            // which is how many extra chars this call used up.
            if (data[start] >= 0x0901 && data[start] <= 0x09fE) {       // 유니코드인 경우
                int count = 1;
                for (int ii = start +1; ii < maxLength && ii< data.length; ii++) {
                    if (data[ii] >= 0x0901 && data[ii] <= 0x09fE) { count++; } else { break; }
                }
                byte[] bb = new byte[ 2 * count ];
                for (int ii=0; ii<count; ii++) {
                    bb[2*ii]   = (byte)((byte)(data[start +ii] %256));
                    bb[2*ii+1] = (byte)((byte)(data[start +ii] /256));
                }
                byChar = CharsetCodec.encodeUtf8(getContext(), bb, bb.length);
                cachedIndex = count-1;
            } else byChar = CharsetCodec.charToSjisBytes(getContext(), convertChar(data[start]));
            if (byChar == null) return " ";
            return new String(byChar);
        } catch (Exception e) { return " "; }
    }
    private void refreshSmallFont() {
        try {
            // This is three fifths of the normal size. For example, (14 + 10) * 3 / 5 = 14.4.
            float fontSize = (this.fontSize + 10) * 3 / 5;
            applyTextSize(1, fontSize);
        }catch(Exception e) {
            //
        }
    }

    /**
     * A count of zero or less also clears the image-only flag, so that flag never stays set
     * without images.
     */
    private void setImageCount(int count) {
        imageCount = count;
        if (imageCount <=0 ) dirty2 = false;
    }
    private void setImageOnly(boolean set) {
        // Clearing the flag resets the image count as well, which keeps the two in step.
        dirty2 = set;
        if (!set) resetImageCount();
    }

    /**
     * The page's length is its start offset subtracted from the next page's start. The last page
     * runs to the end of the buffer. lastPos only grows, so it keeps the longest seen.
     */
    private void setLastPos(int page) {
        try {
            if (page < 0 || page >= getCount()) return;
            int len = getLineOffset(page);
            int nextOffset = (page < getCount() -1) ? getLineOffset( page + 1 ) : textBuffer.size();
            int len1 = nextOffset - len;
            if (len1 < lastPos) return;
            lastPos = len1;
        } catch (Exception e) {
            //
        }
    }

    private void setTextData_Buffer(CharBuffer data) {
        try {
            // An empty buffer is returned untouched, with no trailing newlines added.
            if (data.size() <= 0) return;
            int dataLen = (data.size() );

            // Trailing newlines are zeroed and dropped from count, then exactly two are appended.
            // The buffer therefore always ends in "\n\n", however many newlines it had before.
            for (int ii=dataLen-1; ii >= 0; ii--) {
                if (data.data [ii] != '\n') break;
                data.data[ii] = '\0'; data.count--;
            }
            data.append('\n');
            data.append('\n');
            // \n 이 포함되어 있지 않은 경우에만 동작
            int cc = data.indexOf(0, 512, '\r', false);
            // This applies only when a '\r' appears in the first 512 chars, is not the final char,
            // and no '\n' appears there. Only the first 200 chars are converted.
            if (cc >= 0 && cc < data.size() -1 && data.indexOf(0, 512, '\n', false) < 0) {
                for (int ii=0; ii<data.size() && ii<200; ii++) {
                    if (data.data [ii] == '\r') data.data[ii] = '\n';
                }
            }
        }catch(Exception e) {
            //
        }
    }

    private float vertAdjust;


    private boolean fillLeftRect(boolean two, int end, int ii) {
        // A second-half rect exists only in double-page mode. Rows past the text, or more than
        // three lines beyond the page, produce no rect.
        if (two == true && !doublePage) return false;
        if (ii >= getCount() ) return false;
        if (end >= getCount() || end >=  getPageLine() +3) return false;
        drawBounds.right = viewRect.width();
        drawBounds.left = displayMode;
        drawBounds.top = viewRect.top + marginHeight - 0.25F * fallbackCharWidth + fallbackCharWidth;
        drawBounds.bottom = viewRect.right;
        if (two == true) drawBounds.left = viewRect.left+viewRect.width()/2 + scrollOffset;
        // In right-to-left double-page mode, the first half starts at the middle and the second at
        // the left edge.
        if (doublePage && getBidiMode() == ReadingDirection.RIGHT_LEFT) {
            drawBounds.left = viewRect.left+viewRect.width()/2 + scrollOffset;
            if (two == true) drawBounds.left = viewRect.left + displayMode;
        }
        drawBounds.left = drawBounds.left + end * leftMargin + autoScrollStep;
        if (isIndentAt(ii)) {
            if (vertical) drawBounds.top = drawBounds.top + getIndentSize();
            else drawBounds.left = drawBounds.left + getIndentSize();
        }
        return true;
    }
    private boolean fillRightRect(boolean two, int line, int wrappedRow) {
        if (two && !doublePage) return false;
        if (wrappedRow >= getCount()) return false;
        if (line >= getCount() || line >= getPageLine() + 3) return false;
        drawBounds.left = charWidth;
        drawBounds.top = viewRect.top + marginHeight - fallbackCharWidth * 2 / 7 + fallbackCharWidth + line * lineHeight + autoScrollStep;
        if (isRubyAware()) drawBounds.top = drawBounds.top + extraSpace;
        drawBounds.bottom = viewRect.right;
        // In double-page mode, the first page's text stops at the middle of the view.
        if (doublePage && !two) drawBounds.bottom = viewRect.left + viewRect.width()/2;
        if (two) drawBounds.left = viewRect.left + viewRect.width()/2 + scrollOffset;
        if (doublePage && getBidiMode() == ReadingDirection.RIGHT_LEFT) {
            drawBounds.left = viewRect.left + viewRect.width()/2 + scrollOffset;
            if (two) drawBounds.left = charWidth;
        }
        if (isIndentAt(wrappedRow)) drawBounds.left = drawBounds.left + getIndentSize();      // 가로쓰기 - 한글, latin 문자 ok
        return true;
    }
    private boolean fillCenterRect(boolean center, int paragraph, int wrappedRow) {
        if (center && !doublePage) return false;
        if (wrappedRow >= getCount()) return false;
        if (paragraph >= getCount() || paragraph >= getPageLine() +3) return false;
        drawBounds.right = viewRect.width();
        drawBounds.left  = viewRect.left + viewRect.width() - displayMode;
        drawBounds.top = viewRect.top + marginHeight - 0.25F * fallbackCharWidth + fallbackCharWidth;
        drawBounds.bottom = viewRect.right;
        if (doublePage) {
            drawBounds.right = viewRect.width()/2;
            drawBounds.left = viewRect.left + viewRect.width()/2 - scrollOffset;
            if (center) drawBounds.left = viewRect.left + viewRect.width() - displayMode;
        }
        // Columns are laid out leftward from the right edge, one leftMargin per paragraph index.
        drawBounds.left= drawBounds.left - paragraph * leftMargin - fallbackCharWidth - autoScrollStep;
        if (isRubyOption() && bold) drawBounds.left = drawBounds.left - (extraSpace -3);
        if (isIndentAt(wrappedRow)) {
            if (vertical) drawBounds.top = drawBounds.top + getIndentSize();
            else drawBounds.left = drawBounds.left + getIndentSize();      // 가로쓰기 - 한글, latin 문자 ok
        }
        return true;
    }

    private void prepareText(String charBuffer, float w, float h) {
        textPaint = getPaint();
        try {
            textPaint.setColor(getTextColors().getDefaultColor());
            textPaint.setTextSize(getTextSize());
        } catch (Exception e) { //
        }
        // Passing -1 for both reuses the last stored size. A width of zero or less returns before
        // the stored size or layout is touched.
        if (w == -1.0F && h == -1.0F) { w = viewWidth; h = viewHeight; }
        if (w <= 0) return;
        viewWidth = w; viewHeight = h;
        CharsetCodec.resetStartOffset();
        layoutText();
    }
    private void cacheBitmap(int pageIndex, int endLine, Bitmap bitmap) {
        // Trimming happens before the new entry is added, so the page being stored is never the
        // one evicted.
        CachedBitmap cached = getCachedPage(pageIndex);
        if (cached == null) {
            trimCache();
            cached = new CachedBitmap();
            bitmapCache.add(cached);
        }
        cached.bitmap = bitmap;
        cached.pageIndex = pageIndex;
        cached.end = endLine;
    }

    private ViewAction findTouchTarget(MotionEvent event) {
        return resolveTouchArea(TEXT_TYPE, event);
    }






    private void addImage() { imageCount++; }
    private boolean drawImage(int pageStart, int wrappedRow, boolean pagePass) {
        if (!isReady()) return false;
        // A key of "s" plus the page start marks a page already drawn in this pass. It is written
        // only after the off-screen checks pass, so a skipped image can still be drawn later.
        if (renderState2.get("s"+pageStart) > 0) return false;
        CachedBitmap cached = getCachedPage(pageStart);
        if (cached == null) return false;
        if (cached.bitmap == null) return false;
        if (hasImages()) { loadPageImage(getPage()); return true; }
        float left, top, zoom;
        float maxWidth = viewWidth - 2 * getMarginWidth();
        getMarginHeight();
        float maxHeight = linesPerPage * lineHeight;
        float areaHeight = linesPerPage * lineHeight + getLineSpace();
        int lastRow = getCount() - linesPerPage - 1;
        if (doublePage) { maxWidth = viewWidth / 2 - (getMarginWidth() + scrollOffset); }
        boolean fullLine = false;
        if (hasImages()) { doublePage = false; scrollOffset = 0; pagePass = false; fullLine = true; }
        if (fullLine) { maxWidth = viewWidth; maxHeight = viewHeight; columnWidth = maxWidth; areaHeight = maxHeight; }
        else if (hasImages()) {
            maxWidth = viewWidth; maxHeight = viewHeight;
            if (doublePage) {
                maxWidth = maxWidth / 2;
            }
            columnWidth = maxWidth;
            areaHeight = maxHeight;
        }
        int bitmapWidth = cached.bitmap.getWidth();
        int bitmapHeight = cached.bitmap.getHeight();
        // The image is scaled to fit both width and height using the smaller factor. For example,
        // an 800x600 bitmap in a 400 by 500 area uses min(0.5, 0.83), which gives 400x300.
        zoom = maxWidth / bitmapWidth;
        if (zoom > areaHeight / bitmapHeight) zoom = areaHeight / bitmapHeight;
        int imageWidth = (int) (bitmapWidth * zoom);
        int imageHeight = (int) (zoom * bitmapHeight);
        float startX = charWidth;
        float startY = baseline;
        float rowTop = baseline - (int)(lineHeight) + lineHeight * (float) wrappedRow;
        if (vertical == true) {
            float colLeft = charWidth - (int)(leftMargin) + leftMargin * (float) wrappedRow;
            if (fullLine) startY = (float)0.0;
            if (pagePass == true) startY = (float)viewRect.top + viewRect.height()/2 + (fullLine?0:scrollOffset);
            if (doublePage && getBidiMode() == ReadingDirection.RIGHT_LEFT) {
                startY = (float)viewRect.top + viewRect.height() /2 + (fullLine?0:scrollOffset);
                if (pagePass == true) {
                    startY = fullLine?(float)viewRect.top:baseline;
                }
            }
            top = startY + (viewRect.height()- imageHeight) / 2;
            if (fullLine==true || pageStart > 0) { top = top + (maxHeight- imageHeight) / 2; }
            if (fullLine==true) top = (maxHeight- imageHeight) / 2;
            if (writingMode == WritingMode.VERT_RTL)
                left = viewWidth - (colLeft + autoScrollStep + imageWidth);
            else left = autoScrollStep + colLeft;
            // An image lying wholly left of the view is not drawn and is not marked as drawn.
            if (left < 0 && (left + imageWidth) < 0) return false;
        } else {
            if (fullLine==true) startX = (float)0.0;
            if (pagePass == true) startX = (float)viewRect.left + viewRect.width()/2 + (fullLine?0:scrollOffset);
            if (doublePage&& getBidiMode() == ReadingDirection.RIGHT_LEFT) {
                startX = (float)viewRect.left + viewRect.width() /2 + (fullLine?0:scrollOffset);
                if (pagePass == true) {
                    startX = fullLine? (float)viewRect.left: charWidth;
                }
            }
            left = (columnWidth - imageWidth) / 2 + startX;
            if (fullLine==true) top = (maxHeight - imageHeight) / 2 ;
            else if (pageStart > 0) top = rowTop + (maxHeight - imageHeight) / 2;
            else top = rowTop;
            top = top + autoScrollStep;
            if (top < 0 && (top + imageHeight) < 0) return false;
        }
        renderState2.put("s"+pageStart, "1");     // 두매의 경우 동일 페이지 다시 그리지 않도록
        Rect vv = new Rect();
        Rect ww = new Rect();
        vv.left = vv.top = 0; vv.right = cached.bitmap.getWidth(); vv.bottom = cached.bitmap.getHeight();
        ww.left = (int)left; ww.top = (int)top; ww.right = ww.left + imageWidth; ww.bottom = ww.top + imageHeight;
        try {
            canvas.drawBitmap(cached.bitmap, vv, ww, textPaint);
        } catch (Exception e) {
            //
        }
        return true;
    }






    @Override
    public void stopScrollingInternal(boolean moveToNext) {
        // If no auto-scroll is running, this returns at once and sends no message.
        if (autoScrollState == AutoScrollUnit.NONE) return;
        try {
            autoScrollStopped = true;
            autoScrollState = AutoScrollUnit.NONE;
            // The scroll state is reset before the redraw and the root message, so both see
            // scrolling already stopped.
            autoScrollStep = 0;
            if (moveToNext) canRedraw();
            sendRootMessage(900097);
        } catch (Exception e) {
            //
        }
    }

    public void startPageAnimation(boolean next) {               // next - 다음 페이지, prev - 이전 페이지
        int animationType = ViewerFacade.getAnimationType();
        int animationResId = 0;
        if (animationType == 0) return;
        // Type 1 uses rotation and type 2 uses slides. Any other nonzero type leaves
        // animationResId at 0 and does nothing.
        if (animationType == 1) {
            if (next) animationResId = R.anim.rotate_in_right;
            else  animationResId = R.anim.rotate_in_left;
        }
        else if (animationType == 2) {
            if (next) animationResId = R.anim.slide_out_left;
            else animationResId = R.anim.slide_out_right;
        }
        if (animationResId == 0) return;
        ViewerFacade.startAnimation(this, animationResId);
    }

    public void movePage(int offset) {
        // The move is refused when the target row is below zero or at or beyond the start of the
        // last page.
        if (getRow() + offset < 0 || getRow() + offset >= (getPageMax() - 1) * getPageLine()) return;
        int currentPage = getPage();
        if (moveToRow((getRow() + offset), false)
                && refreshView(true, false) && getRootHandler() != null)
            if (getPage() != currentPage) sendRootMessage(2501);
    }

    public void advancePage(){
        busyState++;
        highlightIndex = findSentenceStart(-1);
    }
    public void openFile(boolean nextFile) {        // 이전, 이후 파일 찾기
        boolean confirm = false;
        if (ViewerFacade.getConfirmPolicy() != ConfirmPolicy.NO_ASK) confirm = true;
        // Remote files go to the download flow and are not opened here.
        if (PathUtil.isRemote(getContext(), getFileName())) {
            ViewerFacade.getDownloadState().startDownload(getContext(), ViewerFacade.getSecondaryHandler(), getFileName(), nextFile, false);
            return;
        }
        String currentPath = getFileName();
        String foundPath;
        if (nextFile) foundPath = ViewerFacade.findNeighborText(getContext(), currentPath, false);
        else foundPath = ViewerFacade.findNeighborImage(getContext(), currentPath, false);
        if (foundPath.isEmpty()) {
            if (!nextFile) CommonUtils.showMessage(getContext(), R.string.msg_file_open_first);
            else CommonUtils.showMessage(getContext(), R.string.msg_file_open_last);
            return;
        }
        CacheFileHelper temp = CacheFileHelper.open( foundPath);
        if (temp == null) return;
        ViewerFacade.pendingFile = temp.toString();
        // When confirmation is needed, the path is parked in pendingFile and the root is asked to
        // confirm. Otherwise the file opens directly, with page -1 passed.
        if (confirm) {
            ViewerFacade.pendingFile = temp.toString();
            sendRootMessage(2012);
        } else openFileAtPage(temp.toString(), -1);

    }
    public void layoutText() { computeLineBreaks(textBuffer, lineStarts); }
    public void advanceLine() {
        busyState++;
        // An empty buffer leaves highlightIndex unchanged, although the busy counter still
        // increases.
        if (!textBuffer.isEmpty()) highlightIndex = findSentenceStart(-1);
    }
}
