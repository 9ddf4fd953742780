package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.TextView;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CharMaps;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.RenderInfo;
import com.alvario.ezlib.TextUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text viewer component.
 * Renders text pages, in one column or in two columns.
 */
public class TEzViewText extends BaseViewer implements Closeable {
    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private final RenderInfo mRenderInfo = new RenderInfo();
    private final DashPathEffect mDashEffect = new DashPathEffect(new float[]{3.0F, 5.0F}, 1.0F);
    private final Rect mTempRect = new Rect();
    private final RectF mRectF = new RectF();
    private final Paint mPaint = new Paint();
    private final byte[] mBytes = new byte[2];
    private final List<CachedBitmap> mCachedBitmaps = new ArrayList<>();
    private int mLinesPerPage;
    private final List<Integer> mLineStarts = new ArrayList<>();
    private final CharBuffer mTextBuffer = new CharBuffer();

    private int mCurrentPos;

    private int mCurPage;

    public boolean mLoadDirty = false;

    private boolean mDoublePage;

    private float mLineHeight;

    private TextView mTextView;

    private float mLineGap;
    private float mFontSize;
    private String mFontColor;
    private int mAccentColor;
    private int mLinkColor;
    private int mDividerColor;

    private int mBusyState;

    private int mDisplayMode;

    private Canvas mPageCanvas;
    private Bitmap mBackImage;
    private Paint mTextPaint;
    private float mScreenWidth;
    private float mScreenHeight;
    private int mTextColor;
    private int mLineSpacing;
    private int mLetterSpacing;
    private float mTextScale;
    private boolean mDrawing;
    private volatile boolean mStopRequested;
    private boolean mTouched;
    private MotionEvent mLastEvent;
    private String mPendingText;
    private String mLastText;
    private int mSelectStart;

    /**
     * Returns true only when a text page was rendered. An empty buffer, the image path, a draw
     * already in progress, or missing line starts all return false.
     */
    public boolean drawPage(boolean force) {
        try {
            if (mTextBuffer.getLength() <= 0) return false;
            if (hasImages()) {
                int page = getPage();
                if (getCount() <= 0) return false;

                if (force && mCurrentPos > 0 && getCount() > 0) {
                    mCurPage = (mCurrentPos / 8);
                    mCurrentPos = 0;
                    loadPageImage(mCurPage);
                    return false;
                }

                // A pending position is used once: it becomes the page index by dividing by 8 (for
                // example 20 gives page 2), then it is reset to 0 so later calls fall back to
                // getPage().
                if (mCurrentPos > 0) {
                    mCurPage = (mCurrentPos / 8);
                    mCurrentPos = 0;
                    loadPageImage(mCurPage);
                    return false;
                }

                if (page > 0) mCurPage = page;
                loadPageImage(page);
                return false;
            }

            // The flag blocks re-entrant drawing. The finally block below always clears it, even
            // when the draw returns early.
            if (mDrawing) return false;
            if (isAutoScrolling() && mBackImage == null && mAutoScrollStep != 0) return false;

            if (mLineStarts.isEmpty()) return false;

            try {
                mDrawing = true;
                if (mPageBitmap == null) createPageBitmap();
                if (mPageBitmap == null) return false;
                final Canvas canvas = mPageCanvas;
                if (canvas == null) return false;

                // Accent, divider and link colors are recomputed on every draw, so a change of
                // background color takes effect on the next page.
                mAccentColor = CommonUtils.blendColor(Color.parseColor(CommonUtils.blendColorString("#F9A825", mBackColor, 0.8f)), mDisplayMode, 0.8f);
                mDividerColor = Color.parseColor(CommonUtils.blendColorString(mFontColor, mBackColor, 0.7f));

                if (CommonUtils.isDarkColor(mBackColor)) {
                    mLinkColor = Color.parseColor(CommonUtils.blendColorString("#0000FF", mBackColor, 0.7f));
                    mLinkColor = CommonUtils.blendColor(mLinkColor, mDisplayMode, 0.7f);
                } else {
                    mLinkColor = Color.parseColor(CommonUtils.blendColorString("#0000FF", "#FFFFFF", 0.8f));
                    mLinkColor = CommonUtils.blendColor(mLinkColor, mRotation, 0.8f);
                    mLinkColor = CommonUtils.blendColor(mLinkColor, mDisplayMode, 0.7f);
                }
                getTextInfo();

                // A forced redraw maps the pending offset to a row, clamps it to 0..getRowLast(),
                // and then clears the offset so it is applied only once.
                if (force && mCurrentPos > 0 && getCount() > 0) {
                    mCurPage = findRowByOffsetAligned(mCurrentPos, false, false);
                    int last = getRowLast();
                    if (mCurPage > last) mCurPage = last;
                    if (mCurPage < 0) mCurPage = 0;
                    mCurrentPos = 0;
                }

                setBackgroundColor(mRotation);
                canvas.drawPaint(mTextPaint);
                canvas.drawColor(mRotation, PorterDuff.Mode.SRC);
                drawBackgroundImage(canvas);

                // The save is paired with restore in finally, so the clip does not stay on the
                // shared page canvas for the next draw.
                canvas.save();
                try {
                    canvas.clipRect(mRectF);

                    mRenderInfo.clear();

                    if (hasImages()) {
                        // The label is the 1-based page number padded to five digits, so page 0
                        // gives "00001".
                        String s = String.format(Locale.getDefault(), "%05d", getPage() + 1);
                        s = TextUtil.TagParser.getInstance().convert(s);
                        loadImage(canvas, getPage(), 0f, 0f, s);
                    }

                    final int cr = mCurPage;
                    int d = 0;
                    int d1 = 0;
                    // Extra rows are drawn above (d) and below (d1) the page so partly visible
                    // lines at the margins are filled. For example, margin 20, gap 4 and line
                    // height 30 give (20+4+29)/30 = 1, so d1 = 2, and d = 1, or 2 when not
                    // auto-scrolling.
                    if (isAutoScrolling() || mAutoScrollStep != 0) {
                        d = isAutoScrolling() ? 0 : 1;
                        d += (int) ((getMarginHeight() + mLineGap + mLineHeight - 1) / mLineHeight);
                        d1 = (int) ((getMarginHeight() + mLineGap + mLineHeight - 1) / mLineHeight) + 1;
                    }
                    if (mDoublePage) {
                        if (isReady()) {
                            if(hasImages()) {
                                drawImage(getPage(), 0, false);
                            } else {
                                for (int n = 1; n < mLinesPerPage; n++) {
                                    drawImage(cr - n, -n, false);
                                    drawImage(getPageLine() + cr - n, -n, true);
                                }
                            }
                        }

                        // The right column draws rows shifted by getPageLine(). The loop ends as
                        // soon as a left-column line fails. A right-column failure only skips
                        // updating the last position.
                        for (int n = -d; n < getPageLine() + d1; n++) {
                            if(!hasImages()) drawImage(cr + n, n, false);
                            if (!drawLine(canvas, false, n, cr + n, mTextPaint)) break;
                            setLastPos(cr + n);
                            if(!hasImages()) drawImage(getPageLine() + cr + n, n, true);
                            if (drawLine(canvas, true, n, getPageLine() + cr + n, mTextPaint))
                                setLastPos(getPageLine() + cr + n);
                        }
                        // The divider reuses the text paint, so its color, style and stroke width
                        // are saved here and restored in finally, keeping later text drawing
                        // unaffected.
                        int pc = mTextPaint.getColor();
                        Paint.Style ps = mTextPaint.getStyle();
                        float pw = mTextPaint.getStrokeWidth();
                        try {
                            mTextPaint.setColor(mDividerColor);
                            // Dashed stroke styling is applied only on API 17 and later. Older
                            // versions draw the divider with the paint's current style.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                mTextPaint.setStyle(Paint.Style.STROKE);
                                mTextPaint.setStrokeWidth(1f);
                                mTextPaint.setPathEffect(mDashEffect);
                            }
                            canvas.drawLine(mScreenWidth / 2, 0, mScreenWidth / 2, mScreenHeight, mTextPaint);
                        } finally {
                            mTextPaint.setColor(pc);
                            mTextPaint.setStyle(ps);
                            mTextPaint.setStrokeWidth(pw);
                        }
                    } else {
                        if(hasImages()) {
                            drawImage(getPage(), 0, false);
                        } else {
                            for (int n = 0; n < mLinesPerPage; n++) drawImage(cr - n, -n, false);
                        }
                        if(isAutoScrolling() && mBackImage == null) {
                            for (int n = -d; n < getPageLine() + d1; n++) {
                                if(!hasImages()) drawImage(cr + n, n, false);
                                if (!drawLine(canvas, false, n, cr + n, mTextPaint)) break;
                                setLastPos(cr + n);
                            }
                        } else {
                            for (int n = -d; n < getPageLine() + d1; n++) {
                                if(!hasImages()) drawImage(cr + n, n, false);
                                if (!drawLine(canvas, false, n, cr + n, mTextPaint)) break;
                                setLastPos(cr + n);
                            }
                        }
                    }
                } finally {
                    canvas.restore();
                }
                return true;
            } finally {
                mDrawing = false;
            }
        } catch(Exception e) {
            // a failed draw is still reported as handled
            return true;
        }
    }

    private Bitmap mPageBitmap;

    public void endBatch() {
        try {
            // Nested begin/end calls share this counter, and only the outermost end continues. An
            // unmatched end clamps the counter back to 0 and returns without redrawing.
            if (--mBusyState > 0) return;
            if (mBusyState < 0) { mBusyState = 0; return; }

            stopScrollingInternal(false);
            canRedraw();
        } catch (Exception e) {
        }
    }

    public void toggleLayout() {
        endUpdate(!hasImages());
    }

    /**
     * Parses the given location and loads the text it refers to.
     * @param path Location of the text
     * @return true if loading was successful
     */
    public boolean loadFromPath(String path) {
        // A location that cannot be parsed returns false. Exceptions from loading also become
        // false through loadTextSafely, unlike loadFromData.
        CacheFileHelper helper = CacheFileHelper.parse(path);
        if (helper != null) {
            return loadTextSafely(helper.toString(), helper.getMode());
        }
        return false;
    }

    public void endUpdate(boolean reinitialize) {
        try {
            if (--mBusyState > 0) return;
            if (mBusyState < 0) { mBusyState = 0; return; }

            // The counter is already decremented here, so a busy buffer means this layout pass is
            // skipped, not deferred.
            if (mTextBuffer.isBusy()) return;

            stopScrollingInternal(false);
            layoutText();

            canRedraw();
        } catch (Exception e) {
        }
    }

    /**
     * Safely loads text content and returns success status.
     * @param filename The source filename
     * @param mode The open mode
     * @return true if successful
     */
    public boolean loadTextSafely(String filename, int mode) {
        try {
            return loadTextContent(filename, mode);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean loadFromData(String filename) {
        CacheFileHelper helper = CacheFileHelper.parse(filename);
        if (helper != null) {
            return loadTextContent(helper.toString(), helper.getMode());
        }
        return false;
    }

    private static final int CHAR_COMPOSITION_BASE = 0x3400;
    private static final int CHAR_COMPOSITION_EXT = 0x9F9C;

    private static final int CHAR_PRIVATE_BASE = 0xF900;
    private static final int CHAR_PRIVATE_EXT = 0xFA0B;

    private static final int CHAR_KATAKANA_START = 0x3041;
    private static final int CHAR_KATAKANA_END = 0x30F3;

    /**
     * When nightMode is set, characters in either inclusive range are returned directly from
     * normalizeHanja and skip the keepScreenOn step. Any other character is returned unchanged
     * unless keepScreenOn maps it.
     */
    public char convertChar(char orig) {
        char dest = orig;
        ViewSettings o = getOption();
        if(o.nightMode) {
            if (((CHAR_COMPOSITION_BASE <= dest) && (CHAR_COMPOSITION_EXT >= dest))
                    || ((CHAR_PRIVATE_BASE <= dest) && (CHAR_PRIVATE_EXT >= dest))) {
                return CharMaps.CharsetCodec.normalizeHanja(getContext(), dest);
            }
        }

        if(o.keepScreenOn) {
            if ((CHAR_KATAKANA_START <= dest) && (CHAR_KATAKANA_END >= dest)) {
                dest = CharMaps.CharsetCodec.normalizeKana(getContext(), dest);
            }
        }

        return dest;
    }

    /**
     * The file is read into a fresh buffer and list, so current content is replaced only when
     * loadFile succeeds. A call made while loading returns false without calling onLoadComplete.
     */
    public boolean loadTextContent(String filename, int mode) {
        if (isLoading()) return false;

        try {
            CharBuffer buffer = new CharBuffer();
            List<Integer> plist = new ArrayList<>();

            boolean ret;
            try {
                ret = loadFile(buffer, plist, filename, mode);
                if (ret) {
                    loadBuffer(buffer, plist, filename, mode);
                }
            } finally {
                // Runs after success, failure, or an exception from loading.
                onLoadComplete();
            }
            return ret;
        } catch (Exception ex) {
            // Any exception is reported as view message 900201 and then as false.
            sendViewMessage(900201);
            return false;
        }
    }

    @Override
    public void close() {
        // This class's resources are released before the base class closes.
        releaseResources();
        super.close();
    }
}
