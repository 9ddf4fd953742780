package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.settings.CacheMode;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.ImageCache;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.charset.CharsetType;
import com.alvario.ezlib.tag.TagParser;
import com.alvario.ezlib.tag.TagType;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.TaskRunner;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.text.R;
import com.alvario.easyview.settings.StorageFiles;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileTypes;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvario.ezlib.image.BackImageTransformation;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Text viewer component.
 * Renders text pages, in one column or in two columns.
 */
public class TEzViewText extends BaseViewer implements Closeable {

    /**
     * end is exclusive in the loops that walk a range.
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
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
    }

    private static class CachedBitmap {
        int pageIndex;
        int end;
        Bitmap bitmap;
    }

    public interface Marker
    {
    }

    /**
     * Told whether the opened document brings its own font (an EPUB's embedded font file) or
     * uses the default one.
     */
    public interface FontLoadListener {
        void onFontFile(String fontPath);

        void onFontDefault();
    }

    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private static int BUFFER_SIZE = 1024;

    private GestureDetector gestureDetector;
    private FlingTask flingTask;
    private FontLoadListener listener;

    private final ImageIndex renderState2 = new ImageIndex();

    /**
     * Dashes are 3 px with 5 px gaps and a phase of 1.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float[] { 3, 5 }, 1);
    private final Rect bitmapSrcRect = new Rect();
    private final Rect bounds = new Rect();
    private final RectF viewRect = new RectF();
    private final Paint paint = new Paint();
    private final byte[] bidiBuffer = new byte[2];
    private final Margins drawBounds = new Margins();
    private final List<CachedBitmap> cachedBitmaps = new ArrayList<>();
    private final List<Integer> pageOffsets = new ArrayList<>();

    /**
     * One slot per UTF-16 code unit, so any char value can be used directly as an index.
     */
    private final float[] charWidths = new float[65536];

    private final CharBuffer textBuffer = new CharBuffer();
    private final TextLayout pageLayout = new TextLayout();

    private boolean drawing;
    public CharsetType textEncoding = CharsetType.ttAuto;

    private Bitmap pageBitmap;
    private Canvas canvas;
    private Bitmap bufferBitmap = null;
    private TextRange blockRange = null;
    private String rubyOpen = "\u300a";
    private String rubyClose = "\u300b";
    private Paint auxPaint = null;
    private CharsetType defaultType = CharsetType.ttAuto;

    // Ruby 주석이 위치하는 영역과 본문 라인과의 간격
    private float extraSpace;

    private int currentPos;
    private int lastPos;
    private int topLine = 0;
    private float marginLeft = 0;
    private float marginTop = 0;
    private float marginRight = 0;
    private float marginBottom = 0;
    private float lineHeight;
    private float lineSpacing = 0;
    private float fontSize;
    private float smallFontSize = 0;
    private int pageWidth = 0;
    private int pageHeight = 0;
    private float columnWidth;
    private int columnGap = 0;
    private int lineCount = 0;
    private int charCount = 0;
    private float fixedLineHeight = -1.0F;
    private String backColor = "#FFFFFFFF";
    private int backColorValue = 0;
    private int blendBase;
    private int linkColor = 0;
    private int blockColor = 0;
    private boolean doublePage;
    private int rubyColor = 0;
    public boolean dirty = false;
    private boolean imgUse = true;
    private boolean scrollMode = false;
    private int scrollOffset;
    private int scrollLine = 0;
    private float scrollY = 0;
    private float scrollSpeed = 0;
    private int linesPerPage;
    private int selectedLine = -1;
    private boolean vertical;
    private WritingMode defaultMode = WritingMode.AUTO;
    private WritingMode writingMode = defaultMode;
    private float spaceWidth;
    private float charGap = 0;

    private int chunkStart = -1;
    private int chunkEnd = -1;
    private boolean allowCommentLine = true;
    private float currentSpan = -1.0F;
    private float targetSpan = -1.0F;
    private float anchorRatio = 0.5F;

    private boolean autoBreak;
    private boolean flingStarted = false;
    private boolean imageOnly;
    private boolean headerReady = false;
    private boolean needsLayout = false;
    private boolean closing = false;
    private int pendingCount = 0;

    private volatile boolean inComment;
    private volatile boolean commentPending;
    private volatile boolean isHitTesting;

    private TextView textView;
    private boolean autoScroll;
    private MotionEvent lastTouchEvent;
    private String commentKey;
    private String commentText = "";
    private String cachedText = "";
    private int cachedIndex;
    private final List<CachedBitmap> bitmapCache = new ArrayList<>();
    private Bitmap backImage;
    private TextRange selection;
    private String fontColor;
    private Paint textPaint;
    private int rowIndex;

    // View サイズ
    private float viewWidth;
    private float viewHeight;
    private float fallbackCharWidth;
    private float baseline;
    private int pageCount;
    private int marginSplit;
    private int accentColor;
    private int lineColor;
      // ルビ色
    private boolean bold;
    private int highlightIndex;
      // それ以外の文字の後の追加幅
    private int displayMode;
    private boolean busy;
    private float pageGap;
    public boolean ready;
    private boolean hasSelection;
    private int imageCount;
    private final List<Integer> lineStarts = new ArrayList<>();
    private float lineGap;
    private float leftMargin;
    private float charWidth;
    private int marginHeight;
    private int columnCount;
                                                 // 글자 사이즈
    private int busyState;
    private float maxColumnHeight;

    private float vertAdjust;
	private boolean linkEnabled;
    private final Rect mTempRect = new Rect();
    private final Paint mPaint = new Paint();
    private final byte[] mBytes = new byte[2];
    private final List<CachedBitmap> mCachedBitmaps = new ArrayList<>();

    public boolean mLoadDirty = false;
    public boolean resumed = false;

    private TextView mTextView;
    private float mFontSize;
    private int dividerColor;
    private int mTextColor;
    private int mLineSpacing;
    private int mLetterSpacing;
    private float mTextScale;
    private volatile boolean mStopRequested;
    private boolean mTouched;
    private MotionEvent mLastEvent;
    private String mPendingText;
    private String mLastText;
    private int mSelectStart;

    private static final int CHAR_COMPOSITION_BASE = 0x3400;
    private static final int CHAR_COMPOSITION_EXT = 0x9F9C;

    private static final int CHAR_PRIVATE_BASE = 0xF900;
    private static final int CHAR_PRIVATE_EXT = 0xFA0B;

    private static final int CHAR_KATAKANA_START = 0x3041;
    private static final int CHAR_KATAKANA_END = 0x30F3;

    private int markerIndex;

    private boolean layoutPending;
    private final ViewSettings option = new ViewSettings();
    private String cachedLabel;
    private boolean inQuotedSection;
    private int imageWidth;
    private int imageHeight;
         //세로쓰기 시 고정 폭 문자 크기
    private float maxLineLength;

    public TEzViewText(Context context, AttributeSet set) {
        super(context, set);
        initView();
    }

    private boolean loadImage(Canvas canvas, int pageIndex, float x, float y, String name) {
        // No image loads start while a touch hit-test pass is drawing.
        if (isHitTesting) {
            return false;
        } else if (getCachedPage(pageIndex) != null) {
            return false;
        } else if (!new File(name).exists()) {
            return false;
        } else if (hasImages()) {
            loadPageImage(pageIndex);
            return true;
        } else {
            Glide.with(this).asBitmap().load(name).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    try {
                        // 캐시 모드에 따라 이미지 저장
                        if (ViewerFacade.getFileIconType() != CacheMode.NONE) {
                            ImageCache.save(getContext(), getFileName(), bitmap, false);
                        }

                        // The callback can run after the page bitmap or canvas has been cleared,
                        // so it stops then.
                        if (TEzViewText.this.pageBitmap == null) {
                            return;
                        }
                        if (TEzViewText.this.canvas == null) {
                            return;
                        }
                        // The cache keeps its own copy of the bitmap, and the original is the one
                        // shown in the view.
                        Bitmap clone = Bitmap.createBitmap(bitmap); // 복제본 생성
                        if (hasImages()) {
                            cacheBitmap(pageIndex, (int) y, clone);
                            if (pageIndex == getPage()) {
                                getView().setImageBitmap(bitmap);
                            }
                        } else {
                            cacheBitmap(pageIndex, (int) y, clone);
                            sendViewMessage(900099);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
            return true;
        }
    }

    private boolean loadPageImage(int pageIndex) {
        if (!hasImages()) {
            return false;
        }
        try {
            // The index is clamped to 0..count-1. With no images this ends at 0.
            if (pageIndex >= getImageCount()) {
                pageIndex = getImageCount() - 1;
            }
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            ImageIndex parsedList = TagParser.images();
            if (parsedList == null) {
                return false;
            }
            String imageName = String.format(Locale.getDefault(), "%05d", pageIndex + 1);
            imageName = parsedList.getValue(pageIndex);
            if (imageName.isEmpty()) {
                return false;
            } else if (!new File(imageName).exists()) {
                return false;
            } else {
                CommonUtils.markRecent(imageName);
            }

            // Glide를 이용한 이미지 로딩
            Glide.with(this).asBitmap().load(imageName).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    try {
                        // 캐시 모드에 따라 이미지 저장
                        if (ViewerFacade.getFileIconType() != CacheMode.NONE) {
                            ImageCache.save(getContext(), getFileName(), bitmap, false);
                        }

                        // Unlike loadImage, this path tries to create the page bitmap when it is
                        // missing.
                        if (TEzViewText.this.pageBitmap == null) {
                            // 페이지 비트맵이 없으면 초기화 시도
                            createPageBitmap();
                        }
                        // 여전히 페이지 비트맵이 없으면 종료
                        if (TEzViewText.this.pageBitmap == null) {
                            return;
                        }
                        if (TEzViewText.this.canvas == null) {
                            return;
                        }
                        getView().setImageBitmap(bitmap);
                        sendRootMessageDelayed(2501, 10L);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        } catch (Exception e) {
        }
        // This returns true even when an exception stopped the request.
        return true;
    }

    // 자동 스크롤 단위에 따른 간격 계산
    private void updateAutoScroll(boolean restart) {
        if (getAutoScrollType() == AutoScrollUnit.PIXEL) {
            renderCount = 0;
            // This uses float division, so the delay is the interval per pixel of page height. For
            // example, 6000 / (40 * 30) gives 5.
            renderState = (int) (autoScrollInterval / (lineHeight * getPageLine()));
        } else if (getAutoScrollType() == AutoScrollUnit.LINE) {
            renderCount = 2000;
            int pageLines = getPageLine();
            if (pageLines <= 0) pageLines = 1; // 0으로 나누기 방지
            // This gives a per-line delay, for example 6000 / 30 = 200. A page line count of zero
            // is treated as 1.
            renderState = autoScrollInterval / pageLines;
        } else if (getAutoScrollType() == AutoScrollUnit.PAGE) {
            renderCount = autoScrollInterval;
            renderState = autoScrollInterval;
        }

        // Unless this is a restart, the counter starts from zero again for every unit.
        if (!restart) {
            renderCount = 0;
        }

        // 자동 스크롤 활성화 상태인 경우 업데이트 시간 설정
        if (isAutoScrolling()) {
            // lastUpdateTime is in milliseconds, so renderState is used here as a millisecond
            // delay.
            lastUpdateTime = System.currentTimeMillis() + renderState;
        }
    }

    // 텍스트 변환 처리
    private void arrangeText(CharBuffer buffer) {
        TextCleanMode arrangeType = getTextArrangeType();
        if (arrangeType == TextCleanMode.NONE) {
            return;
        } else if (buffer.isEmpty()) {
            return;
        }
        // ALL rearranges before collapsing blank lines, so deleteLines works on the joined
        // paragraphs.
        if (arrangeType == TextCleanMode.REARRANGE) {
            rearrangeText(buffer);
        } else if (arrangeType == TextCleanMode.DELETE_LINE) {
            deleteLines(buffer);
        } else if (arrangeType == TextCleanMode.ALL) {
            rearrangeText(buffer);
            deleteLines(buffer);
        }
    }

    // 연속된 빈 줄을 한 줄로 줄이는 함수
    private void deleteLines(CharBuffer buffer) {
        if (buffer.isEmpty()) {
            return;
        }

        // 개행 문자 종류 확인하기
        int rCount = 0;
        int nCount = 0;
        for (int i = 0; i < buffer.length() && i < 1000; i++) {
            if (buffer.chars[i] == '\r' || buffer.chars[i] == '\n') {
                if (buffer.chars[i] == '\r') {
                    rCount++;
                } else {
                    nCount++;
                }
            }
        }
        // Only the first 1000 chars are sampled. Lines are split on '\r' only when that sample has
        // CRs and no LF. Otherwise they are split on '\n', and a '\r' stays part of the line.
        boolean useCRLF = rCount > 0 && nCount == 0;
        CharBuffer temp = new CharBuffer();
        temp.copyFrom(buffer.chars, buffer.length());
        buffer.clear();
        int emptyLineCount = 0;
        int currentLine = 0;
        int nextPos;
        do {
            nextPos = temp.indexOf(currentLine, useCRLF ? '\r' : '\n', false);
            if (nextPos < 0) {
                // With no separator left, the rest of the buffer counts as the last line. An empty
                // temp leaves -1 and returns below.
                nextPos = temp.length() - 1;
            }
            if (nextPos < 0) {
                return;
            }
            int lineLen = temp.segmentLength(currentLine, nextPos);
            if (lineLen < 0) {
                return;
            }
            if (lineLen == 0) {
                // 빈 줄
                emptyLineCount++;
                // Only the first empty line of a run adds a newline. Any non-empty line resets the
                // count, so each run of blank lines shrinks to one.
                if (emptyLineCount < 2) {
                    buffer.append('\n');
                }
            } else {
                // 빈 줄이 아닌 경우
                buffer.appendChars(temp.chars, currentLine, lineLen);
                buffer.append('\n');
                emptyLineCount = 0;
            }
            currentLine = nextPos + 1;
        } while (currentLine < temp.length() - 1 && nextPos < temp.length() - 1);
    }

    // 문단 재구성
    private void rearrangeText(CharBuffer buffer) {
        if (buffer.isEmpty()) {
            return;
        }

        int srcPos = 0;
        int destPos = 0;
        try {
            while (srcPos < buffer.length()) {
                TagType type = TagParser.typeAt(buffer.chars, srcPos);
                if (type == TagType.IMG) {
                    // Tags take 7 chars and are copied through unchanged. destPos never passes
                    // srcPos, so this forward copy inside the same array only overwrites chars
                    // that were already read.
                    System.arraycopy(buffer.chars, srcPos, buffer.chars, destPos, 7);
                    srcPos += 7;
                    destPos += 7;
                    // 이미지 뒤의 개행은 linesPerPage 개까지 유지
                    if (linesPerPage > 0) {
                        int _dest = 0;
                        // The scan stops at the first char that is not '\n' and at linesPerPage
                        // chars. At most linesPerPage newlines after an image survive, and the
                        // rest go to the normal newline handling below.
                        for (int _chk = srcPos; _chk < srcPos + linesPerPage && _chk < buffer.length(); _chk++) {
                            if (buffer.chars[_chk] == '\n') {
                                _dest++;
                                if (_dest >= linesPerPage) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        if (_dest > 0) {
                            System.arraycopy(buffer.chars, srcPos, buffer.chars, destPos, _dest);
                            srcPos += _dest;
                            destPos += _dest;
                        }
                    }
                    continue;
                } else if (type == TagType.RUBY) {
                    System.arraycopy(buffer.chars, srcPos, buffer.chars, destPos, 7);
                    srcPos += 7;
                    destPos += 7;
                    continue;
                } else if (type == TagType.CMT_BEG) {
                    System.arraycopy(buffer.chars, srcPos, buffer.chars, destPos, 7);
                    srcPos += 7;
                    destPos += 7;
                    continue;
                } else if (type == TagType.CMT_END) {
                    System.arraycopy(buffer.chars, srcPos, buffer.chars, destPos, 7);
                    srcPos += 7;
                    destPos += 7;
                    continue;
                } else if ((srcPos > 0 && (buffer.chars[srcPos] == '\r' || buffer.chars[srcPos] == '\n'))) {
                    // If the previous char is a Korean particle, the newline (and the LF of a CRLF
                    // pair) becomes a space. The space step below then writes one space and skips
                    // the rest.
                    boolean isCRLF = false;
                    if (buffer.chars[srcPos] == '\r') {
                        isCRLF = true;
                    }

                    // 라인중간에 조사만 있는 행 처리
                    if (isKoreanParticle(buffer.chars[srcPos - 1])) {
                        buffer.chars[srcPos] = ' ';
                        if (isCRLF && srcPos + 1 < buffer.length() && buffer.chars[srcPos + 1] == '\n') {
                            buffer.chars[srcPos + 1] = ' ';
                            srcPos++;
                        }
                    } else if ((srcPos + 1 < buffer.length() && buffer.chars[srcPos + 1] == '\r' && isCRLF) ||
                        (srcPos + 1 < buffer.length() && buffer.chars[srcPos + 1] == '\n' && !isCRLF)) {
                        // 빈 줄이 이어지는 경우 개행 유지
                    } else if (srcPos + 3 < buffer.length() && buffer.chars[srcPos + 1] == '\n' &&
                        buffer.chars[srcPos + 2] == '\r' && buffer.chars[srcPos + 3] == '\n') {
                        // dos 텍스트의 빈 줄은 개행 유지
                    } else if (buffer.chars[srcPos - 1] == '\r' || buffer.chars[srcPos - 1] == '\n' ||
                        isPunctuation(buffer.chars[srcPos - 1])) {
                        // 앞 줄이 비었거나 문장부호로 끝나면 개행 유지
                    } else if (isCRLF && buffer.chars[srcPos + 1] == '\n') {
                        // 개행을 건너뛰어 다음 줄과 이어붙임
                        srcPos += 2;
                    } else {
                        // The newline is dropped, so the previous line joins the next one. The
                        // char after it is copied, or collapsed, by the step below.
                        srcPos++;
                    }
                }
                // 연속된 공백은 하나만 남김
                if (srcPos < buffer.length() && buffer.chars[srcPos] == ' ') {
                    // Only the first space of a run is written. Every following space char is
                    // skipped.
                    buffer.chars[destPos] = buffer.chars[srcPos];
                    destPos++;
                    do {
                        srcPos++;
                    } while (srcPos < buffer.length() && isSpaceChar(buffer.chars[srcPos]));
                } else {
                    if (srcPos < buffer.length()) {
                        buffer.chars[destPos] = buffer.chars[srcPos];
                    }
                    destPos++;
                    srcPos++;
                }
            }
            // The buffer is compacted in place, so the new length is wherever the writes stopped.
            buffer.count = destPos;
        } catch (Exception e) {
        }
    }

    private boolean isIndentAt(int pos) {
        boolean result = false;
        if (!getIndent()) {
            return false;
        }
        TextRange range = getLineSpan(pos, false, false, false);
        if (range == null) {
            return false;
        } else if (pos == 0) {
            return true;
        }

        int prev = range.start - 1;
        if (prev >= 0 && prev > range.start - 1 - 7) {
            if (textBuffer.chars[prev] == '\n') {
                return true;
            }
            // This steps back over one 7-char tag. A line counts as indented when a ruby tag sits
            // right before it and a '\n' comes before that tag.
            prev -= 7;
            // 루비 태그 바로 앞이 개행인 경우
            if (TagParser.typeAt(textBuffer.chars, prev + 1) == TagType.RUBY
                && prev >= 0 && textBuffer.chars[prev] == '\n') {
                result = true;
            }
        }
        return result;
    }

    //  텍스트 뷰 모드로 실행시 pageBitmap 객체 생성하기
    private void createPageBitmap() {
        try {
            int width = getWidth();
            int imageHeight = getHeight();
            if (width <= 0) {
                width = getRootWidth();
            }
            if (imageHeight <= 0) {
                imageHeight = getRootHeight();
            }

            if (width > 0 && imageHeight > 0) {
                // The bitmap is 1.5 times the view height. A 1080x1920 view gives 1080x2880.
                // Before layout the view size is 0, so the root size is used.
                pageBitmap = Bitmap.createBitmap(width, imageHeight * 3 / 2, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(pageBitmap);
            }
        } catch (Exception e) {
            // Both are cleared together, so image callbacks that check either one return early.
            pageBitmap = null;
            canvas = null;
        }
    }

    private boolean drawLine(Canvas canvas, boolean isSecondPage, int topY, int pageIndex, Paint paint) {
        if (isSecondPage && !doublePage) {
            return false;
        } else if (pageIndex >= getCount()) {
            return false;
        }

        // This allows up to 3 lines beyond a full page.
        if (topY >= getCount() || topY >= getPageLine() + 3) {
            return false;
        }

        try {
            // Vertical writing is drawn by drawPageLines. VERT_LTR fills from the left and every
            // other vertical mode from the center.
            if (vertical) {
                if (writingMode == WritingMode.VERT_LTR) {
                    if (!fillLeftRect(isSecondPage, topY, pageIndex)) {
                        return false;
                    }
                } else if (!fillCenterRect(isSecondPage, topY, pageIndex)) {
                    return false;
                }
                return drawPageLines(canvas, isSecondPage, topY, pageIndex, paint);
            }

            if (!fillRightRect(isSecondPage, topY, pageIndex)) {
                return false;
            }

            TextRange blockInfo = getBlockAt(pageIndex);
            if (blockInfo == null) {
                return true;
            }

            // ruby text
            String rbTagStr = "";
            float rbTagPosX = -1F;
            boolean hasRb = false;

            float left = drawBounds.left;
            float top = drawBounds.top;
            float right = drawBounds.right;
            float bottom = drawBounds.bottom;

            // The codec offset is reset before decoding begins for this line.
            CharsetCodec.resetStartOffset();

            // end is exclusive. Each tag is a 2-char marker plus a 5-char key, 7 chars in all.
            for (int idx = blockInfo.start; idx < blockInfo.end && idx < textBuffer.length() && idx >= 0; ) {
                TagType type = TagParser.typeAt(textBuffer.chars, idx);
                if (type == TagType.RUBY) {
                    CharBuffer temp = new CharBuffer();
                    temp.appendChars(textBuffer.chars, idx + 2, 5);
                    rbTagStr = temp.asString();
                    idx += 7;
                    // The ruby key only applies to the next glyph drawn, because hasRb is cleared
                    // after each one.
                    hasRb = true;
                    continue;
                } else if (type == TagType.IMG) {
                    CharBuffer temp = new CharBuffer();
                    temp.appendChars(textBuffer.chars, idx + 2, 5);
                    final String key = temp.asString();
                    idx += 7;
                    if (isReady()) {
                        loadImage(canvas, pageIndex, left, top, TagParser.images().get(key));
                    }
                    continue;
                } else if (type == TagType.CMT_BEG) {
                    CharBuffer temp = new CharBuffer();
                    temp.appendChars(textBuffer.chars, idx + 2, 5);
                    commentKey = temp.asString();
                    commentText = TagParser.comments().get(commentKey);

                    idx += 7;
                    // A comment only turns the link state on when commentPending is set. CMT_END
                    // always turns it off.
                    inComment = commentPending;
                    continue;
                } else if (type == TagType.CMT_END) {
                    idx += 7;
                    inComment = false;
                    continue;
                }

                String text = decodeChars(textBuffer.chars, idx, blockInfo.end);
                float textWidth = measureStringWidth(text);
                // Glyphs with no width are not drawn, but they still move the index on by 1 +
                // cachedIndex, the same as drawn ones.
                if (textWidth <= 0) {
                    idx += 1;
                    idx += cachedIndex;
                    hasRb = false;
                    continue;
                }
                // This local shadows the field. Text inside the block range is drawn as commented
                // whatever the tag state is.
                boolean inComment = false;
                if (getBlockInfo() != null && idx >= getBlockInfo().start && idx < getBlockInfo().end) {
                    inComment = true;
                } else {
                    inComment = this.inComment;
                }

                if (isRubyAware()) {
                    if (hasRb && !rbTagStr.isEmpty()) {
                        final String rbName = TagParser.rubies().get(rbTagStr);
                        if (rbName != null && !rbName.isEmpty()) {
                            try {
                                // Ruby uses its own color and the small font. The finally restores
                                // the body font and color even if drawing fails.
                                paint.setColor(rubyColor);
                                refreshSmallFont();
                                if (rbTagPosX < 0) {
                                    rbTagPosX = left;
                                }
                                if (rbTagPosX < left) {
                                    rbTagPosX = left;
                                }
                                float rbW = paint.measureText(rbName);
                                // 루비 문자를 본문 글자의 가운데에 맞추되 앞 루비와 겹치지 않게 함
                                float rbX = left + (textWidth - rbW) / 2;
                                // The ruby is centered over the glyph and clamped against
                                // drawBounds.bottom. rbTagPosX only moves forward, so one ruby run
                                // never overlaps the one before it.
                                if (rbX + rbW > bottom) {
                                    rbX = bottom - rbW;
                                }
                                if (rbX >= rbTagPosX) {
                                    rbTagPosX = rbX;
                                }
                                // draw ruby text
                                drawTextRun(canvas, rbName, rbTagPosX, top - extraSpace * 2 / 5, textWidth, inComment, paint);
                                // Ruby text sits above the line at top - 2/5 of extraSpace. Body
                                // text is pushed down by extraSpace. With extraSpace 20, that is
                                // top - 8 and top + 20.
                                rbTagPosX += rbW;
                            } finally {
                                refreshFontSize();
                                paint.setColor(blendBase);
                            }
                        }
                    }
                    drawTextRun(canvas, text, left, top + extraSpace, textWidth, inComment, paint);
                } else {
                    drawTextRun(canvas, text, left, top, textWidth, inComment, paint);
                }

                // A space advances by spaceWidth when that is set. Every other char advances by
                // charGap.
                float nextLeft = left + textWidth + (spaceWidth > 0 && textBuffer.chars[idx] == ' ' ? spaceWidth : charGap);
                // 주석 영역을 터치한 경우 링크 열기
                if (!autoScroll && isHitTesting && this.inComment) {
                    // Touch coordinates are relative to the view, so getLeft and getTop are added
                    // to match the drawing coordinates.
                    if (lastTouchEvent != null
                        && lastTouchEvent.getX() + getLeft() >= left
                        && lastTouchEvent.getX() + getLeft() <= nextLeft
                        && lastTouchEvent.getY() + getTop() >= top
                        && lastTouchEvent.getY() + getTop() <= lineHeight + top) {
                        // Setting autoScroll makes every later glyph skip this check, so at most
                        // one link opens per drawing pass.
                        autoScroll = true;
                        int i = commentText.indexOf("#");
                        if (i > 0) {
                            commentText.substring(i);
                        }
                        TagParser.comments();
                        openLink(commentText);
                    }
                }
                idx += 1;
                idx += cachedIndex;
                hasRb = false;
                left = nextLeft;
            }
        } catch (Exception e) {
        }
        return true;
    }

    private void resetPageNumber() {
        lastPos = 0;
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
                    pathBuf.appendChars(this.textBuffer.chars, charIdx + 2, 5);
                    pendingRuby = pathBuf.asString();
                    charIdx += 2 + 5;
                    hasPendingRuby = true;
                    continue;
                }

                if (tag == TagType.IMG) {
                    CharBuffer pathBuf = new CharBuffer();
                    pathBuf.appendChars(this.textBuffer.chars, charIdx + 2, 5);
                    String imagePath = pathBuf.asString();
                    charIdx += 2 + 5;
                    if (isReady()) {
                        loadImage(canvas, lineIndex, currentX, currentY,
                                TagParser.images().get(imagePath));
                    }
                    continue;
                }

                if (tag == TagType.CMT_BEG) {
                    CharBuffer keyBuf = new CharBuffer();
                    keyBuf.appendChars(this.textBuffer.chars, charIdx + 2, 5);
                    this.commentKey = keyBuf.asString();
                    this.commentText = TagParser.comments().get(this.commentKey);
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
                            String rubyText = TagParser.rubies().get(pendingRuby);

                            if (rubyText != null && !rubyText.isEmpty()) {
                                try {
                                    paint.setColor(this.rubyColor);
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
        float leftBoundary = getWidth() * 2 / 5f;
        if (event.getX() >= leftBoundary) {
            return false;
        }
        return true;
    }

    private boolean isTouchInRightZone(MotionEvent event) {
        float rightBoundary = getWidth() * 3 / 5f;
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
        if (TaskRunner.isBusy())
            return false;

        PageTransition pt = PageTransition.fromValue(ViewerFacade.getPageMove());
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
     * Requires both imageOnly and at least one counted image.
     */
    private boolean hasImages() {
        return this.imageOnly && getImageCount() > 0;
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
            ViewerFacade.updateFileNameDisplay((Activity) getContext(), cacheFile.getName());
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
        if (!ViewerFacade.isStoreReady()) {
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
        if (!ViewerFacade.isStoreReady()) return false;
        try {
            String lowerUrl = linkUrl.toLowerCase();

            if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                return CommonUtils.openUrl(getContext(), linkUrl);
            } else if (lowerUrl.startsWith("mailto:")) {
                return CommonUtils.openMailTo(getContext(), linkUrl);
            } else {
                String currentFileName = getFileName();
                if (currentFileName.isEmpty()) return false;

                CacheFileHelper currentCacheFile = CacheFileHelper.parse(currentFileName);
                if (currentCacheFile == null) return false;

                String resolvedTarget = linkUrl;
                int hashPos = linkUrl.indexOf("#");

                // The target is split only when '#' comes after the first char. For example,
                // "ch2.html#sec" loads "ch2.html" and keeps "#sec"; "#sec" alone is passed whole.
                if (hashPos > 0) {
                    this.cachedText = linkUrl.substring(hashPos);
                    resolvedTarget = linkUrl.substring(0, hashPos);
                }

                List<String> fileList = currentCacheFile.getParts();
                ViewerFacade.getImageOptions().loadPages(getContext(), fileList, resolvedTarget);

                // The reading position is reset so the target opens at its start instead of at the
                // current file's saved place.
                currentCacheFile.setPage(-1);
                currentCacheFile.setPosition(0);
                currentCacheFile.setLastPos(0);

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

    private void refreshFontSize() {
        try {
            // The size is 10 above fontSize. For example, 14 gives 24.
            float fontSize = this.fontSize + 10;
            applyTextSize(1, fontSize);
        }catch(Exception e) {
            //
        }
    }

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
            } else byChar = CharsetCodec.charToUtf8Bytes(getContext(), convertChar(data[start]));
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
        if (imageCount <=0 ) imageOnly = false;
    }

    private void setImageOnly(boolean set) {
        // Clearing the flag resets the image count as well, which keeps the two in step.
        imageOnly = set;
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
            int nextOffset = (page < getCount() -1) ? getLineOffset( page + 1 ) : textBuffer.length();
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
            if (data.length() <= 0) return;
            int dataLen = (data.length() );

            // Trailing newlines are zeroed and dropped from count, then exactly two are appended.
            // The buffer therefore always ends in "\n\n", however many newlines it had before.
            for (int ii=dataLen-1; ii >= 0; ii--) {
                if (data.chars [ii] != '\n') break;
                data.chars[ii] = '\0'; data.count--;
            }
            data.append('\n');
            data.append('\n');
            // \n 이 포함되어 있지 않은 경우에만 동작
            int cc = data.indexOf(0, 512, '\r', false);
            // This applies only when a '\r' appears in the first 512 chars, is not the final char,
            // and no '\n' appears there. Only the first 200 chars are converted.
            if (cc >= 0 && cc < data.length() -1 && data.indexOf(0, 512, '\n', false) < 0) {
                for (int ii=0; ii<data.length() && ii<200; ii++) {
                    if (data.chars [ii] == '\r') data.chars[ii] = '\n';
                }
            }
        }catch(Exception e) {
            //
        }
    }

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
        if (renderState2.getInt("s"+pageStart) > 0) return false;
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
        int animationType = ViewerFacade.getPageAni();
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
        if (ViewerFacade.getFileNextAction() != ConfirmPolicy.NO_ASK) confirm = true;
        // Remote files go to the download flow and are not opened here.
        if (PathUtil.isDevicePath(getContext(), getFileName())) {
            ViewerFacade.getDownloadState().startDownload(getContext(), ViewerFacade.getSecondaryHandler(), getFileName(), nextFile, false);
            return;
        }
        String currentPath = getFileName();
        String foundPath;
        if (nextFile) foundPath = ViewerFacade.findNextNeighbor(getContext(), currentPath, false);
        else foundPath = ViewerFacade.findPreviousNeighbor(getContext(), currentPath, false);
        if (foundPath.isEmpty()) {
            if (!nextFile) CommonUtils.showMessage(getContext(), R.string.msg_file_open_first);
            else CommonUtils.showMessage(getContext(), R.string.msg_file_open_last);
            return;
        }
        CacheFileHelper temp = CacheFileHelper.parse( foundPath);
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

	/**
	 * 이전 또는 다음 파일 열기
	 *
	 * @param next  true 이면 다음 파일, false 이면 이전 파일
	 */
	public void openAdjacentFile(boolean next) {
		if (next) {
			String continued = ViewerFacade.findContinuedFile(getContext(), getFileName());
			if (continued != null && !continued.isEmpty()) {
				setFileNameOld("");
				setFileName(continued);
			}
		}
		// With policy NONE, nothing more happens beyond switching to a continued file.
		if (ViewerFacade.getFileNextAction() != ConfirmPolicy.NONE) {
			boolean askFirst = true;
			if (ViewerFacade.getFileNextAction() == ConfirmPolicy.NO_ASK) {
				askFirst = false;
			}
			String fileName = getFileName();
			// A cached adjacent entry wins, so the file reopens at its saved page.
			CacheFileHelper adjacent = getAdjacentFile(next);
			if (adjacent != null) {
				openFileAtPosition(false, adjacent.toString(), adjacent.getPage());
				return;
			}
			if (PathUtil.isCachePath(getContext(), getFileName())) {
				ViewerFacade.getNavigator().openAdjacent(getContext(), ViewerFacade.getViewerHost(), getFileName(), next, false);
				return;
			}
			String path;
			if (next) {
				path = ViewerFacade.findNextFile(getContext(), fileName, false);
			} else {
				path = ViewerFacade.findPrevFile(getContext(), fileName, false);
			}
			// An empty path means there is no neighbour, and this tells the user they are at the
			// first or last file.
			if (path.isEmpty()) {
				if (!next) {
					CommonUtils.showMessage(getContext(), com.alvario.easyview.text.R.string.msg_file_open_first);
				} else {
					CommonUtils.showMessage(getContext(), com.alvario.easyview.text.R.string.msg_file_open_last);
				}
				return;
			}
			CacheFileHelper target = CacheFileHelper.parse(path);
			if (target == null) {
				return;
			}
			ViewerFacade.pendingFile = target.toString();
			// When asking first, the host opens pendingFile after the user confirms. NO_ASK
			// opens it at once.
			if (askFirst) {
				ViewerFacade.pendingFile = target.toString();
				sendRootMessage(2012);
			} else {
				openFileAtPage(target.toString(), -1);
			}
		}
	}

	public void startAutoScroll() {
		startAutoScroll(false);
	}

	/**
	 * 화면 폭에 맞춰 줄바꿈 위치를 계산
	 *
	 * @param p  줄바꿈하고자 하는 문자열
	 * @param breaks  화면에 실제 표시되는 줄바꿈 위치가 저장됨
	 */
	public void computeLineBreaks(CharBuffer p, List<Integer> breaks) {
		if(isLoading()) return;

		if(getFileName().isEmpty() || p.length() <= 0) return; // 예외 체크

		try
		{
			clearBitmapCache();

			// 화면에 보여지는 글자행 갯수 계산 여부를 위해..
			getTextInfo();

			CharBuffer src = p; // 처리 대상 문자
			breaks.clear();

			// Clears the per-character width cache. It has 65536 entries, one for every char
			// value.
			Arrays.fill(charWidths, 0);

			float indentSize;
			if(getIndent()) {
				indentSize = getIndentSize();
			} else {
				indentSize = 0;
			}

			// 문자열 변환
			arrangeText(src);

			decodeEntities(src);

			// 내부 색인 첨자용
			int totalLen = src.length();  // 총 글자수

			breaks.add(0);

			float viewMax  = (vertical ? viewMaxHeight : viewMaxWidth);
			// This keeps the width above zero, so the wrap test stays meaningful when the view is
			// not measured yet.
			if(viewMax <= 1) viewMax = 1;
			float viewOrg = indentSize + 0;

			int charIndex;		// 다음 문자 위치

			if (hasImages()) {
				// 이미지 표시 처리
				charIndex = 0;
				breaks.clear();
				// In image mode, each leading IMG tag becomes its own line. Newlines are skipped,
				// and scanning stops at the first other character.
				for (; charIndex < totalLen && charIndex >= 0;) {
					if (src.chars[charIndex] == '\r' || src.chars[charIndex] == '\n') {
						charIndex++;
					} else {
						TagType tagType2 = TagParser.typeAt(src.chars, charIndex);
						if (tagType2 == TagType.IMG) {
							breaks.add(charIndex);
							charIndex += 7;
						} else {
							break;
						}
					}
				}
				// breaks always keeps at least one entry, even when no image tag was found.
				if (breaks.size() == 0) {
					breaks.add(0);
				}
				return;
			}

			int lastLineStart = -1;  // 줄바꿈 시작 offset
			float line_X = viewOrg;
			int compactTagCount = -1;  // 같은 위치에서 줄바꿈이 반복된 횟수
			boolean crChecked = false;
			boolean redefineCR = false;  // '\r' 단독 개행 문서인지 여부
			for (charIndex = 0; charIndex < totalLen && charIndex >= 0; ) {

				TagType tt = TagParser.typeAt(src.chars, charIndex);
				if (tt == TagType.RUBY) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				} else if (tt == TagType.IMG) {
					// 추가된 색인 전달
					charIndex += 8;

					// 한화면당 행 갯수만큼 개행 게시
					for (int i = 0; i < linesPerPage; i++) {
						// An image gets linesPerPage break entries, so it fills a whole page of
						// lines.
						breaks.add(charIndex);
					}
					continue;
				} else if(tt == TagType.CMT_BEG) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				} else if(tt == TagType.CMT_END) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				}

				// 공백 삭제
				if (getIndent() && line_X == indentSize && isBlankChar(src.chars[charIndex], false)) {
					charIndex++;
					continue;
				}

				// 글자 폭 계산
				float charCount = measureCharWidth(src.chars[charIndex]);
				if(charCount <= 0) {
					int nextIndex = charIndex + 1;
					// 처음 만나는 '\r' 로 '\r' 단독 개행 여부 판단
					if(!crChecked && src.chars[charIndex] == '\r') {
						if (src.chars[nextIndex] != '\n' && (charIndex < 1 || src.chars[charIndex - 1] != '\n')) {
							redefineCR = true;
						}
						crChecked = true;
					}
					if(redefineCR && src.chars[charIndex] == '\r') {
						src.chars[charIndex] = '\n';
					}
					if (src.chars[charIndex] == '\n')
					{
						charIndex = nextIndex;
						if(isRubyAware()) {
							// 루비 태그 시작 위치로 되돌림
							for (int i = nextIndex; i >= 0 && i >= nextIndex - 7 - 1; i--) {
								if (TagParser.typeAt(src.chars, i) == TagType.RUBY) {
									charIndex = i;
									break;
								}
							}
						}
						breaks.add(charIndex);  // 지시자('\n') 포함해서 전달
						line_X = viewOrg;
						continue;
					}
					charIndex = nextIndex;
					continue;
				}

				// 글자폭 설정
				line_X += charCount;

				// 현재 글자의 폭 더한 것이 기준길이 초과하면 줄바꿈
				if ( line_X > viewMax) {
					if(isRubyAware()) {
						// 루비 태그 시작 위치로 되돌림
						for (int i = charIndex; i >= 0 && i >= charIndex - 7 - 1; i--){
							if(TagParser.typeAt(src.chars, i) == TagType.RUBY) {
								charIndex = i;
								break;
							}
						}
					}
					// 현재 문자 앞에서 줄바꿈
					charIndex = adjustWrapIndex(src, breaks, charIndex - 1);
					// When wrapping lands on the same index again, as with a character wider than
					// the view, this counts the repeats. After more than ten, it gives up so the
					// loop cannot spin forever.
					if(lastLineStart == charIndex) {
						++compactTagCount;
						if(compactTagCount > 10) break;

					} else {
						lastLineStart = charIndex;
						compactTagCount = 1;
					}
					breaks.add(charIndex);
					// Wrapped continuation lines restart at 0 rather than viewOrg, so only lines
					// after a real newline are indented.
					line_X = 0;
					continue;
				}
				charIndex++;
			}
		} catch (OutOfMemoryError | Exception e) {
		} finally {
			// 화면 다시 그리기
			getTextInfo();
		}
	}

	public boolean turnPage(boolean next) {
		highlightIndex = -1;

		// 한번에 이동할 페이지 수
		int lines = (doublePage ? 2 : 1);

		int viewPage;

		// 이동할 페이지 구하기
		viewPage = getPage() - lines;
		if(next) {
			viewPage = getPage() + lines;
		}

		// 이전 파일 로딩 처리. 이동 경로가 음수일때
		if(viewPage < 0 && getRow() == 0) {
			// 이전 파일 열기
			openAdjacentFile(false);

		} else if (viewPage < getPageMax()) {
			// 페이지 넘기기
			startPageAnimation(next);
			setPageUpDown(next);
			return true;
		} else {
			// 다음 파일 열기
			openAdjacentFile(true);
		}

		return false;
    }

	public void startAutoScroll(boolean forward) {
		try {
			stopScrolling();

			if(vertical) return;

			if(getAutoScrollType() == AutoScrollUnit.NONE) return;

			// This is the frame delay in milliseconds per pixel of line height. When it is zero or
			// less, the run below stops rescheduling after one step.
			renderState = (int)(autoScrollInterval / lineHeight);
			// 자동 스크롤 수행
			renderCount = 0;

			updateAutoScroll(forward);

			autoScrollState = getAutoScrollType();
			autoScrollStopped = false;
			
			lastUpdateTime = System.currentTimeMillis() + renderCount;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if(autoScrollStopped || getAutoScrollType() == AutoScrollUnit.NONE) {
						return;
					}
					try {
						long mSysTime = System.currentTimeMillis();

						if(mSysTime < lastUpdateTime) {
							// 상태 갱신 큐에 post
							postNextFrame(this);
						} else {
							if(getAutoScrollType() == AutoScrollUnit.PIXEL) {
								// 픽셀별 스크롤의 경우
								autoScrollStep = (autoScrollStep - 4) / 4 * 4;
								if (Math.abs(autoScrollStep) >= (int) lineHeight) {
									autoScrollStep = 0;
									int yPos = rowIndex + 1;
									// Scrolling ends one row before the last.
									if (yPos >= getCount() - 1) {
										sendViewMessage(900097);
										return;
									} else {
										rowIndex = yPos;
										redrawPage();
									}
								} else {
									if(backImage != null) redrawPage();

									invalidateThrottled();
								}
							} else if(getAutoScrollType() == AutoScrollUnit.LINE) {
								autoScrollStep = 0;
								int yPos = rowIndex + 1;
								if (yPos >= getCount() - 1) {
									sendViewMessage(900097);
									return;
								} else {
									rowIndex = yPos;
								}
								sendViewMessage(900101);
							} else if(getAutoScrollType() == AutoScrollUnit.PAGE) {
								autoScrollStep = 0;
								int yPos = getPage() + 1;
								if (yPos >= getPageMax()) {
									sendViewMessage(900097);
									return;
								} else {
									// Page mode jumps the row to the first line of the next page.
									rowIndex = yPos * getPageLine();
								}
								// 페이지 단위 - 페이지 이동으로 처리
								sendViewMessage(900101);
							}

							if(renderState <= 0) return;
							
							lastUpdateTime = mSysTime + renderState;
							// 딜레이 적용
							postNextFrame(this);
						}
					} catch (Exception e) {
					}
				}
			};
			runnable.run();

			sendRootMessage(900096);  // 자동 스크롤 시작됨을 알림
		} catch (Exception e) {
		}
	}

	public int findNext(int fileStartOffset, char[] keyword, boolean caseInsensitive) {
		if(keyword == null) return -1;
		
		if(fileStartOffset < 0) return -1;

		if(fileStartOffset >= textBuffer.length()) return -1;

		if(keyword.length <= 0) return -1;
		
		int firstChar = applyCase(keyword[0], caseInsensitive);
		
		for(int index = fileStartOffset; index < textBuffer.length(); index++) {
			// Checking the first character first avoids a full comparison at most positions.
			if(applyCase(textBuffer.chars[index], caseInsensitive) - firstChar != 0) continue;
			
			if(compareAt(index, keyword, caseInsensitive) == 0) {
				return index;
			}
		}

		return -1;
	}

	public int findPrev(int startOffset, char[] keyword, boolean caseInsensitive) {
		if(keyword == null) return -1;

		if(startOffset < 0) return -1;

		if(startOffset >= textBuffer.length()) return -1;

		if(keyword.length <= 0) return -1;

		int targetChar = applyCase(keyword[0], caseInsensitive);

		for(int idx = startOffset; idx >= 0; idx--) {
			if(applyCase(textBuffer.chars[idx], caseInsensitive) - targetChar != 0) continue;
			
			if(compareAt(idx, keyword, caseInsensitive) == 0) {
				return idx;
			}
		}

		return -1;
	}

	public void resetSearchPosition() {
		// -1 marks that no search range is set.
		chunkStart
		 = -1;
		chunkEnd
		 = -1;
	}

	/**
	 * "&#숫자;" 형식의 문자 참조를 해당 문자로 변환
	 */
	public void decodeEntities(CharBuffer p) {
		// parsed 에 원본을 복사한 뒤 변환 결과를 p 에 다시 채움
		CharBuffer parsed;
		String numStr = "";
		int charNum, idx;
		
		if(p.isEmpty()) return;
		
		// 문자 참조 변환 사용 여부
		if(!getOption().smoothScroll) return;
		
		parsed = new CharBuffer();

		try {
			parsed.copyFrom(p.chars, p.length());
			p.clear();
			int cursor = 0;
			while(cursor < parsed.length()) {
				// A reference is decoded only when at least seven characters remain from the '&'.
				// For "&#65;" at cursor 0, numStart is 2, ';' is found at 4, the digits are
				// chars 2 and 3, "65" parses, and 'A' is appended.
				if(cursor < parsed.length() - 6 && parsed.chars[cursor] == '&') {
					int next = cursor + 1;
					if(parsed.chars[next] == '#') {
						int numStart = cursor + 2;
						// The ';' must fall within six characters of the digits, or the text is
						// copied through unchanged.
						idx = parsed.indexOf(numStart, 6, ";", false);
						if(idx > 0) {
							numStr = parsed.substring(numStart, idx);
							charNum = -1;
							try {
								if(!numStr.isEmpty()) charNum = Integer.parseInt(numStr);
							} catch (Exception e) {
							}
							// If the number is empty or cannot be parsed, the whole reference is
							// dropped instead of copied.
							if(charNum >= 0) {
								p.append((char)charNum);
							}
							cursor = idx + 1;
							continue;
						}
						// Without a ';', up to six characters starting at the '&' are copied as
						// they are.
						idx = cursor;
						while(cursor < idx + 6 && cursor < parsed.length()) {
							p.append(parsed.chars[idx]);
							idx++;
							cursor++;
						}
						cursor = idx;
						continue;
					}
					p.append(parsed.chars[cursor]);
					p.append(parsed.chars[next]);
					cursor = next + 1;
					continue;
				}
				p.append(parsed.chars[cursor]);
				cursor++;
			}
			// On success this return skips the restore below. After an exception, p is refilled
			// from the untouched copy.
			return;
		} catch (Exception e) {
		}
		p.copyFrom(parsed.chars, parsed.length());
		parsed.clear();
	}

	/**
	 * 별도 옵션 체크
	 */
	public boolean hasBackImage() {
		if(getOption().backImageRes > 0) return true;

		return !getOption().backImageFile.isEmpty();
	}

	public boolean isReady() { return autoBreak; }

	boolean isAllWordChar(char ch) {
		// Characters in these two ranges always allow a break. Other characters with a zero high
		// byte count as word characters only via isWordChar or as CR/LF. All remaining characters
		// are word characters.
		if(ch >= 0x18f3 && ch <= 0x2d7f) return false;
		if(ch >= 0xfa70 && ch <= 0xff65) return false;
		if(isWordChar(ch)) return true;
		if((ch & 0xff00) == 0) {
			return ch == '\r' || ch == '\n';
		}
		return true;
	}

	public boolean isImgUse()  {
		return imgUse;
	}

	/**
	 * textBuffer and lineStarts are the text and the breaks being laid out, which on loading are
	 * not yet the view's own.
	 */
	int adjustWrapIndex(CharBuffer textBuffer, List<Integer> lineStarts, int prevIndex) {
		try {
			if(prevIndex < 0) return prevIndex;

			if(prevIndex >= textBuffer.length() - 1) return prevIndex;

			if(getWordWrapType() == WordWrapType.CHAR) return prevIndex;

			if(getWordWrapType() == WordWrapType.ENG_WORD) {
				// The break is never moved back to or before the start of the last recorded line.
				// If no boundary is found, the index stays unchanged.
				int lastIdx = lineStarts.get(lineStarts.size() - 1);
				if(isWordChar(textBuffer.chars[prevIndex])) {
					for(int idx = prevIndex - 1; idx >= 0 && idx > lastIdx; idx--) {
						if(!isWordChar(textBuffer.chars[idx])) {
							prevIndex = idx + 1;
							break;
						}
					}
				}
			} else if(getWordWrapType() == WordWrapType.ALL_WORD) {
				int lastIdx = lineStarts.get(lineStarts.size() - 1);
				if(isAllWordChar(textBuffer.chars[prevIndex])) {
					for(int idx = prevIndex - 1; idx >= 0 && idx > lastIdx; idx--) {
						if(!isAllWordChar(textBuffer.chars[idx])) {
							prevIndex = idx + 1;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return prevIndex;
	}

	public boolean isRubyAware() {
		return getOption().tapToTurn && bold;
	}

	public void clearSelection() {
		if(selection != null) {
			selection = null;
			canRedraw();
		}
	}

	/**
	 * Clears the read-aloud range and its highlight.
	 */
	public void clearTtsHighlight() {
		resetSearchPosition();
		clearSelection();
	}

	/**
	 * Forgets the measured char widths, so that they are measured again in the current font.
	 */
	public void resetFontCache() {
		Arrays.fill(charWidths, 0);
	}

	/**
	 * Stops a running fling and drops the part-row drag offset.
	 */
	public void cancelTouch() {
		if(flingTask != null) flingTask.cancelFling();
		autoScrollStep = 0;
	}

	public boolean isRubyOption() {
		return (getOption().tapToTurn);
	}

	public boolean isSpaceChar2(char ch) {
		return CommonUtils.isWideChar(ch);
	}

	public int compareAt(int index, char[] p, boolean ignoreCase) {
		return compareRegion(index, p, -1, ignoreCase);
	}

	public int compareRegion(int index, char[] p, int len, boolean ignoreCase) {
		if(p == null) return -1;

		if(index < 0) return -1;

		if(index >= this.textBuffer.length()) return -1;

		// A negative len compares the whole keyword.
		if(len < 0) len = p.length;
		if(len <= 0) return -1;

		for(int i = 0; i < len; i++) {
			if (index + i >= this.textBuffer.length()) {
				return -1;
			}
			// Returns the difference of the first differing characters. It returns -1 for bad
			// arguments, or when the text ends before the keyword, so -1 can also be a real
			// difference.
			int v = applyCase(this.textBuffer.chars[index + i], ignoreCase) - applyCase(p[i], ignoreCase);
			if (v != 0) return v;
		}
		return 0;
	}

	public boolean redrawPage() {
		return drawPage(false);
	}

    /**
     * Returns true only when a text page was rendered. An empty buffer, the image path, a draw
     * already in progress, or missing line starts all return false.
     */
    public boolean drawPage(boolean force) {
        try {
            if (textBuffer.length() <= 0) return false;
            if (hasImages()) {
                int page = getPage();
                if (getCount() <= 0) return false;

                if (force && currentPos > 0 && getCount() > 0) {
                    rowIndex = (currentPos / 8);
                    currentPos = 0;
                    loadPageImage(rowIndex);
                    return false;
                }

                // A pending position is used once: it becomes the page index by dividing by 8 (for
                // example 20 gives page 2), then it is reset to 0 so later calls fall back to
                // getPage().
                if (currentPos > 0) {
                    rowIndex = (currentPos / 8);
                    currentPos = 0;
                    loadPageImage(rowIndex);
                    return false;
                }

                if (page > 0) rowIndex = page;
                loadPageImage(page);
                return false;
            }

            // The flag blocks re-entrant drawing. The finally block below always clears it, even
            // when the draw returns early.
            if (drawing) return false;
            if (isAutoScrolling() && backImage == null && autoScrollStep != 0) return false;

            if (lineStarts.isEmpty()) return false;

            try {
                drawing = true;
                if (pageBitmap == null) createPageBitmap();
                if (pageBitmap == null) return false;
                final Canvas canvas = this.canvas;
                if (canvas == null) return false;

                // Accent, divider and link colors are recomputed on every draw, so a change of
                // background color takes effect on the next page.
                accentColor = CommonUtils.blendColor(Color.parseColor(CommonUtils.blendColor("#F9A825", backgroundColor, 0.8f)), displayMode, 0.8f);
                dividerColor = Color.parseColor(CommonUtils.blendColor(fontColor, backgroundColor, 0.7f));
                // Ruby text is drawn in the font colour, a little toward the background.
                rubyColor = Color.parseColor(CommonUtils.blendColor(fontColor, backgroundColor, 0.8f));

                if (CommonUtils.isDarkColor(backgroundColor)) {
                    lineColor = Color.parseColor(CommonUtils.blendColor("#0000FF", backgroundColor, 0.7f));
                    lineColor = CommonUtils.blendColor(lineColor, displayMode, 0.7f);
                } else {
                    lineColor = Color.parseColor(CommonUtils.blendColor("#0000FF", "#FFFFFF", 0.8f));
                    lineColor = CommonUtils.blendColor(lineColor, backColorValue, 0.8f);
                    lineColor = CommonUtils.blendColor(lineColor, displayMode, 0.7f);
                }
                getTextInfo();

                // A forced redraw maps the pending offset to a row, clamps it to 0..getRowLast(),
                // and then clears the offset so it is applied only once.
                if (force && currentPos > 0 && getCount() > 0) {
                    rowIndex = findRowByOffsetAligned(currentPos, false, false);
                    int last = getRowLast();
                    if (rowIndex > last) rowIndex = last;
                    if (rowIndex < 0) rowIndex = 0;
                    currentPos = 0;
                }

                setBackgroundColor(backColorValue);
                canvas.drawPaint(textPaint);
                canvas.drawColor(backColorValue, PorterDuff.Mode.SRC);
                drawBackgroundImage(canvas);

                // The save is paired with restore in finally, so the clip does not stay on the
                // shared page canvas for the next draw.
                canvas.save();
                try {
                    canvas.clipRect(viewRect);

                    renderState2.clear();

                    if (hasImages()) {
                        // The label is the 1-based page number padded to five digits, so page 0
                        // gives "00001".
                        String s = String.format(Locale.getDefault(), "%05d", getPage() + 1);
                        s = TagParser.images().get(s);
                        loadImage(canvas, getPage(), 0f, 0f, s);
                    }

                    final int cr = rowIndex;
                    int d = 0;
                    int d1 = 0;
                    // Extra rows are drawn above (d) and below (d1) the page so partly visible
                    // lines at the margins are filled. For example, margin 20, gap 4 and line
                    // height 30 give (20+4+29)/30 = 1, so d1 = 2, and d = 1, or 2 when not
                    // auto-scrolling.
                    if (isAutoScrolling() || autoScrollStep != 0) {
                        d = isAutoScrolling() ? 0 : 1;
                        d += (int) ((getMarginHeight() + lineGap + lineHeight - 1) / lineHeight);
                        d1 = (int) ((getMarginHeight() + lineGap + lineHeight - 1) / lineHeight) + 1;
                    }
                    if (doublePage) {
                        if (isReady()) {
                            if(hasImages()) {
                                drawImage(getPage(), 0, false);
                            } else {
                                for (int n = 1; n < linesPerPage; n++) {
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
                            if (!drawLine(canvas, false, n, cr + n, textPaint)) break;
                            setLastPos(cr + n);
                            if(!hasImages()) drawImage(getPageLine() + cr + n, n, true);
                            if (drawLine(canvas, true, n, getPageLine() + cr + n, textPaint))
                                setLastPos(getPageLine() + cr + n);
                        }
                        // The divider reuses the text paint, so its color, style and stroke width
                        // are saved here and restored in finally, keeping later text drawing
                        // unaffected.
                        int pc = textPaint.getColor();
                        Paint.Style ps = textPaint.getStyle();
                        float pw = textPaint.getStrokeWidth();
                        PathEffect pe = textPaint.getPathEffect();
                        try {
                            textPaint.setColor(dividerColor);
                            // Dashed stroke styling is applied only on API 17 and later. Older
                            // versions draw the divider with the paint's current style.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                textPaint.setStyle(Paint.Style.STROKE);
                                textPaint.setStrokeWidth(1f);
                                textPaint.setPathEffect(dashEffect);
                            }
                            canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, textPaint);
                        } finally {
                            textPaint.setColor(pc);
                            textPaint.setStyle(ps);
                            textPaint.setStrokeWidth(pw);
                            textPaint.setPathEffect(pe);
                        }
                    } else {
                        if(hasImages()) {
                            drawImage(getPage(), 0, false);
                        } else {
                            for (int n = 0; n < linesPerPage; n++) drawImage(cr - n, -n, false);
                        }
                        if(isAutoScrolling() && backImage == null) {
                            for (int n = -d; n < getPageLine() + d1; n++) {
                                if(!hasImages()) drawImage(cr + n, n, false);
                                if (!drawLine(canvas, false, n, cr + n, textPaint)) break;
                                setLastPos(cr + n);
                            }
                        } else {
                            for (int n = -d; n < getPageLine() + d1; n++) {
                                if(!hasImages()) drawImage(cr + n, n, false);
                                if (!drawLine(canvas, false, n, cr + n, textPaint)) break;
                                setLastPos(cr + n);
                            }
                        }
                    }
                } finally {
                    canvas.restore();
                }
                return true;
            } finally {
                drawing = false;
            }
        } catch(Exception e) {
            // a failed draw is still reported as handled
            return true;
        }
    }

    public void endBatch() {
        try {
            // Nested begin/end calls share this counter, and only the outermost end continues. An
            // unmatched end clamps the counter back to 0 and returns without redrawing.
            if (--busyState > 0) return;
            if (busyState < 0) { busyState = 0; return; }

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
    public boolean loadFile(String path) {
        // A location that cannot be parsed returns false. Exceptions from loading also become
        // false through loadTextSafely, unlike loadFromData.
        CacheFileHelper helper = CacheFileHelper.parse(path);
        if (helper != null) {
            return loadTextSafely(helper.toString(), helper.getPage());
        }
        return false;
    }

    public void endUpdate(boolean reinitialize) {
        try {
            if (--busyState > 0) return;
            if (busyState < 0) { busyState = 0; return; }

            // The counter is already decremented here, so a busy buffer means this layout pass is
            // skipped, not deferred.
            if (textBuffer.isBusy()) return;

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
            return loadTextContent(helper.toString(), helper.getPage());
        }
        return false;
    }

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
                return CharsetCodec.normalizeHanja(getContext(), dest);
            }
        }

        if(o.keepScreenOn) {
            if ((CHAR_KATAKANA_START <= dest) && (CHAR_KATAKANA_END >= dest)) {
                dest = CharsetCodec.normalizeKana(getContext(), dest);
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

    public boolean loadFile(CharBuffer destBuffer, List<Integer> lineStartList, String filePath, int startPos)
    {
        if (isLoading())
        {
            return false;
        } else
        {
            this.commentPending = ViewerFacade.isFontUse();
            this.inComment = false;
            this.autoScrollStep = 0;
            boolean useCache = true;
            destBuffer.clear();
            clearBitmapCache();
            resetSearchPosition();
            String normalizedPath = PathUtil.resolvePath(this.getContext(), filePath);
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

                ViewerFacade.getDownloadState().setErrorCode(-5);
                ViewerFacade.getDownloadState().setErrorCode(-4);
                String cachedPath = cacheHelper != null ? cacheHelper.getPath() : null;
                boolean hasCachedPath = cachedPath != null && !cachedPath.isEmpty();
                if (hasCachedPath)
                {
                    ViewerFacade.postToSecondary(() -> this.openWithExternalApp(cacheHelper));
                    this.sendRootMessage(2113);
                    ViewerFacade.getDownloadState().setErrorCode(-5);
                    String oldFileName = this.getFileNameOld();
                    if (!oldFileName.isEmpty())
                    {
                        CacheFileHelper oldHelper = CacheFileHelper.parse(oldFileName);
                        if (oldHelper != null)
                        {
                            oldHelper.setTime(System.currentTimeMillis());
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
                    EpubFontHelper.setFontOption(ViewerFacade.isFontUse());
                    EpubFontHelper.setLayoutOption(ViewerFacade.getViewVertical());
                    EpubFontHelper.setStyleOption(ViewerFacade.isFontUse());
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
                            this.lastPos = cacheData.getLastPos();
                            cacheHelper.reset();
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
                    cacheHelper.setPart(0, PathUtil.resolvePath(this.getContext(), cacheHelper.getPart(0)));
                    if (!ViewerFacade.getImageOptions().open(this.getContext(), cacheHelper.toString(), startPos))
                    {
                        return false;
                    }
                    cacheHelper.setTitle(ViewerFacade.getImageOptions().getTitle(this.getContext()));
                    cacheHelper.offset = 0;
                    cacheHelper.setPosition(ViewerFacade.getImageOptions().position);
                    cacheHelper.setSize(ViewerFacade.getImageOptions().length);
                    cacheHelper.setPosition(startPos);
                    cacheHelper.setTime(System.currentTimeMillis());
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
                                metaBytes = CommonUtils.readAll(StorageFiles.openInput(this.getContext(), metaPath), 104857600);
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
                            ViewerFacade.getDownloadState().setErrorCode(-3);
                            ViewerFacade.applyDefaultOptions(this.getContext());
                            this.sendRootMessage(2503);
                            return false;
                        }

                        boolean hasTempFile = useCache;
                        if (this.isImgUse())
                        {
                            if (!hasTempFile && ViewerFacade.isImageSupported())
                            {
                                ViewerFacade.cancelTasks();
                                ViewerFacade.releaseStorage();
                                ViewerFacade.getDownloadState().setErrorCode(0);
                                ViewerFacade.nextFilePath = cacheHelper.toString();
                                ViewerFacade.postToPrimary(2022, 50);
                                this.sendRootMessage(2503);
                                return false;
                            }
                        } else if (ViewerFacade.isImageSupported())
                        {
                            ViewerFacade.cancelTasks();
                            ViewerFacade.releaseStorage();
                            ViewerFacade.getDownloadState().setErrorCode(0);
                            ViewerFacade.nextFilePath = cacheHelper.toString();
                            ViewerFacade.postToPrimary(2022, 50);
                            this.sendRootMessage(2503);
                            return false;
                        } else if (!hasTempFile)
                        {
                            ViewerFacade.getDownloadState().setErrorCode(-12);
                            ViewerFacade.applyDefaultOptions(this.getContext());
                            this.sendRootMessage(2503);
                            return false;
                        }

                        this.setImageOnly(true);
                        this.resetImageCount();
                        this.addImage();
                    }

                    ViewerFacade.getDownloadState().setErrorCode(-3);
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
                    ViewerFacade.getDownloadState().setErrorCode(0);

                    byte[] fileBytes = null;
                    if (!this.hasImages())
                    {
                        try
                        {
                            if (!CommonUtils.isSizeWithin(filePath, 104857600L))
                            {
                                ViewerFacade.getDownloadState().setErrorCode(-6);
                                return false;
                            }

                            fileBytes = CommonUtils.readAll(StorageFiles.openInput(this.getContext(), filePath), 104857600);
                        } catch (Exception e)
                        {
                            fileBytes = null;
                        }

                        if (fileBytes == null)
                        {
                            ViewerFacade.getDownloadState().setErrorCode(-6);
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
                            CharsetCodec.resetStartOffset();
                            CharsetType charsetType = this.getEncodeType();
                            if (charsetType == CharsetType.ttAuto)
                            {
                                charsetType = CharsetCodec.detectCharset(fileBytes, 4096);
                                if (FileKind.of(ViewerFacade.getImageOptions().getCurrentInfo(this.getContext()).getPath()) == FileKind.EPUB && charsetType != CharsetType.ttUTF8 && charsetType != CharsetType.ttUNICODE)
                                {
                                    charsetType = CharsetType.ttUTF8;
                                }
                            }

                            // an undetected encoding leaves the buffer as it is
                            if (charsetType != CharsetType.ttAuto)
                            {
                                if (charsetType == CharsetType.ttSJIS && !CharsetCodec.loadSjisTable(this.getContext()))
                                {
                                    charsetType = CharsetType.ttKS;
                                }
                                this.textEncoding = charsetType;

                                try
                                {
                                    ViewerFacade.getDownloadState().setErrorCode(-6);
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
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "ISO8859_1"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttEUCJP:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "EUC-JP"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttUTF8:
                                            if (!CharsetCodec.decodeUtf8Into(this.getContext(), destBuffer, fileBytes, fileBytes.length))
                                            {
                                                destBuffer.clear();
                                                return false;
                                            }
                                            break;
                                        case ttUNICODE:
                                            fileBytesLength = fileBytes.length - CharsetCodec.getStartOffset();
                                            destBuffer.setUtf16(fileBytes, CharsetCodec.getStartOffset(), fileBytesLength);
                                            break;
                                        case ttUNICODE_BE:
                                            fileBytesLength = fileBytes.length - CharsetCodec.getStartOffset();
                                            byte tmpChar = 0;
                                            byte[] tmpFileBytes = new byte[fileBytesLength];
                                            int fileBytesOffset = CharsetCodec.getStartOffset();
                                            // swap each byte pair to little endian
                                            for (int i = 0; i < fileBytesLength - 1; i += 2) {
                                                tmpChar = fileBytes[fileBytesOffset + i];
                                                fileBytes[fileBytesOffset + i] = fileBytes[(fileBytesOffset + i) + 1];
                                                fileBytes[(fileBytesOffset + i) + 1] = tmpChar;
                                            }
                                            destBuffer.setUtf16(fileBytes, CharsetCodec.getStartOffset(), fileBytesLength);
                                            break;

                                        case ttSJIS:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "SHIFT_JIS"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGB2312:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "GB2312"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGB18030:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "GB18030"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttGBK:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "GBK"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttBIG5_HK:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "Big5-HKSCS"))
                                            {
                                                destBuffer.clear();
                                            }
                                            break;
                                        case ttBIG5:
                                            if (!CharsetCodec.decodeWithCharset(this.getContext(), destBuffer, fileBytes, "Big5"))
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
                            CharsetCodec.resetStartOffset();
                        }
                    }

                    ViewerFacade.getDownloadState().setErrorCode(0);
                    FileKind kind = FileKind.of(ViewerFacade.getImageOptions().getCurrentInfo(this.getContext()).getPath());
                    boolean parsed = false;
                    if (!this.hasImages())
                    {
                        this.currentPos = startPos;
                        if (kind != FileKind.EPUB && kind != FileKind.PDF && kind != FileKind.TIFF)
                        {
                            if (ViewerFacade.isHtmlFile(filePath, false))
                            {
                                ViewerFacade.getDownloadState().setErrorCode(-2);
                                CharBuffer tmpText = new CharBuffer();
                                tmpText.copyFrom(destBuffer);
                                boolean imagePreview = ViewerFacade.isFontUse();
                                if (TagParser.parseHtml(tmpText, 0, destBuffer, new File(filePath).getParent(), "", this.isRubyOption(), false, imagePreview))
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
                                    boolean imagePreview = ViewerFacade.isFontUse();
                                    if (TagParser.parseHtml(tmpText, 0, destBuffer, new File(filePath).getParent(), "", this.isRubyOption(), false, imagePreview))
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
                                    this.listener.onFontFile(EpubFontHelper.getText());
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
                            this.listener.onFontDefault();
                        } catch (Exception e)
                        {
                        }
                    }

                    this.currentPos = startPos;
                    ViewerFacade.getDownloadState().setErrorCode(0);

                    CacheFileHelper currentInfo = ViewerFacade.getImageOptions().getCurrentInfo(this.getContext());
                    File currentFile = new File(currentInfo.getPath());
                    if (currentFile.exists())
                    {
                        currentInfo.setLastModified(currentFile.lastModified());
                    }

                    this.currentPos = startPos;
                    currentInfo.setPosition(startPos);
                    currentInfo.setLastPos(this.lastPos);
                    currentInfo.setSize(this.textBuffer.length());
                    currentInfo.setTime(System.currentTimeMillis());
                    this.setFileName(currentInfo.toString());
                    this.setFileNameOld(this.getFileName());
                    ViewerFacade.lastFileName = this.getFileName();
                    ViewerFacade.setLastFilePath(this.getFileName());
                    if (kind == FileKind.IMAGE && FileKind.of(filePath) == FileKind.IMAGE)
                    {
                        currentInfo.getRelativePath("/", false, false);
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
                        currentInfo.getRelativePath("/", false, false);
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
                        currentInfo.getRelativePath("/", false, false);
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
                    } else if (CommonUtils.hasExtension(currentInfo.getRelativePath("/", false, false), FileTypes.imageExtensions(false)))
                    {
                        String entryName = currentInfo.getRelativePath("/", false, false);
                        String pageText = CommonUtils.formatNumber(this.getPage() + 1);
                        CharBuffer pageBuffer = new CharBuffer();
                        pageBuffer.setText(pageText);
                        CharBuffer tagBuffer = new CharBuffer();
                        String entryPath = CommonUtils.joinPath(currentInfo.getPath(), entryName);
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

                            if (TagParser.typeAt(chars, index) != TagType.IMG)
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
                            String anchor = anchors.get(textToReopen);
                            if (anchor != null && !anchor.isEmpty())
                            {
                                CharBuffer anchorTag = new CharBuffer();
                                CharBuffer anchorBuffer = new CharBuffer(anchor);
                                TagParser.appendTag(anchorTag, '\u0003', anchorBuffer.chars, 0, anchorBuffer.length());
                                int found = destBuffer.indexOf(0, anchorTag.asString(), false);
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
                    ViewerFacade.getDownloadState().setErrorCode(0);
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

            if (ViewerFacade.getDownloadState().getErrorCode() == 0) {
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
            currentHelper.setPosition(currentPos);

            currentHelper.setLastPos(lastPos);
            currentHelper.setSize(textBuffer.length());
            currentHelper.setTime(System.currentTimeMillis());

            setFileName(currentHelper.toString());
            setFileNameOld(getFileName());

            ViewerFacade.lastFilePath = getFileName();
            ViewerFacade.setLastFilePath(getFileName());
            ViewerFacade.saveRecentFile(getContext(), getFileName(), false);
            ViewerFacade.setLastFilePath(getFileName());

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

        CacheFileHelper currentHelper = CacheFileHelper.parse(currentPath);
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
            adjacentHelper.setPage(FileKind.of(adjacentHelper.getDisplayName(true)) == FileKind.IMAGE
                    || FileKind.of(adjacentHelper.getDisplayName(true)) == FileKind.PDF
                    || FileKind.of(adjacentHelper.getDisplayName(true)) == FileKind.TIFF ? -99 : defaultPage);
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
        return getOption().backImageFile;
    }

    public ImageFitMode getBackImageMode() {
        return getOption().imageFit;
    }

    public int getBackImageRes() {
        return getOption().backImageRes;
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

        String text = result.asString();
        String name = ViewerFacade.getImageOptions().getDisplayName(getContext());

        if (!name.isEmpty()) {
            CharBuffer nameBuffer = new CharBuffer(name);
            nameBuffer.trim();
            name = nameBuffer.asString();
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
            CacheFileHelper helper = CacheFileHelper.parse(filePath);
            if (helper == null)
                return;

            // Same missing-file handling as openFileAtPosition, but an existing file is always
            // opened through openFile.
            if (!new File(helper.getPath()).exists()) {
                helper.setPage(page);

                ViewerFacade.pendingFile = helper.toString();
                sendRootMessage(2021);
            } else {
                openFile(filePath, page);
            }
        } catch (Exception e) {
        }
    }

    public void openFileByPath(boolean useCurrent, String filePath) {
        CacheFileHelper helper = CacheFileHelper.parse(filePath);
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
            CacheFileHelper helper = CacheFileHelper.parse(filePath);
            if (helper == null)
                return;

            // A missing file is not opened. Its path and page are stored as pending and the root
            // handler is notified.
            if (!new File(helper.getPath()).exists()) {
                helper.setPage(page);

                ViewerFacade.pendingFile = helper.toString();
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

    /**
     * Comment mode is cleared after the base class has archived the file name.
     */
    @Override
    public void archiveFileName() {
        super.archiveFileName();
        inComment = false;
    }

    /**
     * Builds the next chunk to read aloud, starting at `start`, or at the current row's first char
     * when `start` is negative. It targets about BUFFER_SIZE counted chars, drops 7-char tags and
     * collapses runs of spaces and separators. It records chunkStart and chunkEnd and selects that
     * range. It returns an empty string when `start` is out of range and "" on any exception.
     */
    public String getTtsText(int start) {
        int endIndex = -1;
        StringBuilder output = new StringBuilder();
        try {
            // getMaxSpeechInputLength exists from API 18. BUFFER_SIZE is static, so a lowered cap
            // applies to every instance and is never raised again. Limits of 100 or less are
            // ignored.
            if (Build.VERSION.SDK_INT >= 18) {
                try {
                    int maxLength = TextToSpeech.getMaxSpeechInputLength();
                    if (maxLength > 100 && BUFFER_SIZE > maxLength)
                        BUFFER_SIZE = maxLength;
                } catch (Exception e) {
                }
            }
            boolean specialChars = false;
            boolean hanjaMode = false;
            HanjaMode displaySize = ViewerFacade.getTtsSpecIgnore();
            if (displaySize == HanjaMode.SPEC) {
                specialChars = true;
            } else if (displaySize == HanjaMode.HANJA) {
                hanjaMode = true;
            } else if (displaySize == HanjaMode.SPEC_HANJA) {
                specialChars = true;
                hanjaMode = true;
            }
            // busy is cleared only on the non-empty output path, so an empty result leaves it
            // true.
            this.busy = true;
            endIndex = -1;
            // chunkEnd stays -1 on every early return, marking that no chunk was produced.
            chunkEnd = -1;
            if (lineStarts == null)
                return output.toString();
            if (textBuffer == null)
                return output.toString();
            if (start < 0)
                start = getLineStart(rowIndex);
            if (start < 0 || start >= textBuffer.length())
                return output.toString();
            // chunkStart keeps the offset before findSafeStart adjusts it, so the selection starts
            // where the caller asked. If findSafeStart throws, start is left unchanged.
            chunkStart = start;

            try {
                start = TagParser.findSafeStart(textBuffer.chars, start, textBuffer.length() - start);
            } catch (Exception e) {
            }

            // First pass scans up to 3 * BUFFER_SIZE chars (3072 at the default 1024) for the
            // first newline after at least one counted char. Leading newlines are passed over and
            // '\r' is never counted.
            int chunkLen = 0;
            int i = start + 1;
            // tags occupy 7 chars in the buffer and are skipped as a whole
            while (i < textBuffer.length() && i < start + (BUFFER_SIZE * 3)) {
                if (TagParser.typeAt(textBuffer.chars, i) == TagType.NONE) {
                    if (textBuffer.chars[i] != '\n') {
                        if (textBuffer.chars[i] != '\r')
                            ++chunkLen;
                        ++i;
                        endIndex = i;
                    } else if (chunkLen > 0) {
                        endIndex = i + 1;
                        break;
                    } else {
                        ++i;
                        endIndex = i;
                    }
                } else {
                    i += 7;
                    endIndex = i;
                }
            }
            // Nothing was scanned, for example when start is the last char, so a fixed window
            // clamped to the buffer end is used instead.
            if (endIndex < 0) {
                endIndex = start + BUFFER_SIZE;
                if (endIndex >= textBuffer.length())
                    endIndex = textBuffer.length();
                chunkLen = endIndex - start;
            }
            // The paragraph is too long, so step back from its end to a '.', '。', ',' or '、' that
            // is not between two word chars.
            if (chunkLen > BUFFER_SIZE) {
                int j;
                for (i = endIndex - 1; i > start && i > 0 && i < textBuffer.length() - 1; --i) {
                    if (textBuffer.chars[i] == '.' || textBuffer.chars[i] == '\u3002' || textBuffer.chars[i] == ',' || textBuffer.chars[i] == '\u3001') {
                        if (i > 0 && i < textBuffer.length() - 1 && (!CommonUtils.isWordChar(textBuffer.chars[i - 1], true) || !CommonUtils.isWordChar(textBuffer.chars[i + 1], true))) {
                            if (i - start < BUFFER_SIZE && ((j = i - start + 1) > 10 || j > BUFFER_SIZE / 3)) {
                                endIndex = i + 1;
                                break;
                            }
                        }
                    }
                }
                chunkLen = endIndex - start;
            }
            // Next fallback is a space, ideographic space, tab or newline that leaves fewer than
            // BUFFER_SIZE chars.
            if (chunkLen > BUFFER_SIZE) {
                for (i = endIndex - 1; i > start && i > 0 && i < textBuffer.length() - 1; --i) {
                    if (textBuffer.chars[i] == ' ' || textBuffer.chars[i] == '\u3000' || textBuffer.chars[i] == '\t' || textBuffer.chars[i] == '\n') {
                        if (i - start + 1 < BUFFER_SIZE) {
                            endIndex = i + 1;
                            break;
                        }
                    }
                }
                chunkLen = endIndex - start;
            }
            // Last resort is a hard cut. With start=0 and BUFFER_SIZE=1024 the loop stops at
            // i=1022, giving endIndex=1023 and chunkLen=1023.
            if (chunkLen > BUFFER_SIZE) {
                for (i = endIndex - 1; i > start && i > 0 && i < textBuffer.length() - 1; --i) {
                    if (i - start + 1 < BUFFER_SIZE) {
                        endIndex = i + 1;
                        chunkLen = endIndex - start;
                        break;
                    }
                }
            }
            if (endIndex < 0) {
                endIndex = start + BUFFER_SIZE;
                if (endIndex >= textBuffer.length())
                    endIndex = textBuffer.length();
                chunkLen = endIndex - start;
            }
            // Above 1.5 * BUFFER_SIZE (1536 at the default), chars are trimmed from the end. Each
            // removed char lowers chunkLen by one until it is back under the threshold.
            if (chunkLen > BUFFER_SIZE * 1.5f) {
                // trim from the end, keeping punctuation that sits between word chars (e.g. 3.14)
                for (i = endIndex - 1; i > start && i > 0 && i < textBuffer.length() - 1; --i) {
                    if ((textBuffer.chars[i] != '.' && textBuffer.chars[i] != '\u3002' && textBuffer.chars[i] != ',' && textBuffer.chars[i] != '\u3001')
                            || !CommonUtils.isWordChar(textBuffer.chars[i - 1], true) || !CommonUtils.isWordChar(textBuffer.chars[i + 1], true)) {
                        --chunkLen;
                        endIndex = i + 1;
                        if (chunkLen <= BUFFER_SIZE * 1.5f)
                            break;
                    }
                }
            }
            // Rescans the first BUFFER_SIZE chars and ends at the first '.', ':', ',' or '、' that
            // is not between word chars, or at a newline.
            if (chunkLen > BUFFER_SIZE) {
                i = start + 1;
                while (i < textBuffer.length() && i < start + BUFFER_SIZE) {
                    if (TagParser.typeAt(textBuffer.chars, i) != TagType.NONE) {
                        i += 7;
                        continue;
                    }
                    if (textBuffer.chars[i] == '\n') {
                        if (chunkLen < 2) {
                            ++i;
                            continue;
                        }
                    } else {
                        if (textBuffer.chars[i] != '\r' && textBuffer.chars[i] != '\n')
                            ++chunkLen;
                        if (CommonUtils.isTerminator(textBuffer.chars[i]) || chunkLen <= 10) {
                            ++i;
                            continue;
                        }
                        if (textBuffer.chars[i] != '.' && textBuffer.chars[i] != ':' && textBuffer.chars[i] != ',' && textBuffer.chars[i] != '\u3001') {
                            ++i;
                            continue;
                        }
                        if (i > 0 && i < textBuffer.length() - 1 && CommonUtils.isWordChar(textBuffer.chars[i - 1], true) && CommonUtils.isWordChar(textBuffer.chars[i + 1], true)) {
                            ++i;
                            continue;
                        }
                    }
                    endIndex = i + 1;
                    break;
                }
            }
            if (endIndex < 0) {
                endIndex = start + BUFFER_SIZE;
                if (endIndex >= textBuffer.length())
                    endIndex = textBuffer.length();
                chunkLen = endIndex - start;
            }
            // Moves the end back to a sentence terminator, but never to one that would leave fewer
            // than 15 chars. A '.' or '。' between word chars, as in 3.14, is not a terminator.
            if (chunkLen > BUFFER_SIZE && chunkLen > 15) {
                for (i = endIndex - 1; i >= start + 15 && i >= 0 && i < textBuffer.length(); --i) {
                    if (textBuffer.chars[i] == '.' || textBuffer.chars[i] == '\u3002' || textBuffer.chars[i] == '?' || textBuffer.chars[i] == '!' || CommonUtils.isTerminator(textBuffer.chars[i])) {
                        if (i > 0 && i < textBuffer.length() - 1 && (textBuffer.chars[i] == '.' || textBuffer.chars[i] == '\u3002') && CommonUtils.isWordChar(textBuffer.chars[i - 1], true) && CommonUtils.isWordChar(textBuffer.chars[i + 1], true)) {
                            continue;
                        }
                        if (i + 1 - start < 15)
                            break;
                        if (endIndex - i + 1 >= 10)
                            endIndex = i + 1;
                    }
                }
            }
            // Same idea for spaces, but the loop stops at the first space closer than 80 chars to
            // start.
            if (chunkLen > BUFFER_SIZE && endIndex - start >= BUFFER_SIZE) {
                for (i = endIndex - 1; i >= start + 15 && i >= 0 && i < textBuffer.length(); --i) {
                    if (textBuffer.chars[i] == ' ' || textBuffer.chars[i] == '\u3000') {
                        if (i + 1 - start < 80)
                            break;
                        if (endIndex - i + 1 >= 5)
                            endIndex = i + 1;
                    }
                }
            }
            // Copy loop. A run of spaces keeps only its first char. In a run of separators, the
            // first is kept, and the second is kept only if it is not '.'. Any other char resets
            // the run counter j.
            boolean skipSpace = false;
            int j = 0;
            while (start < textBuffer.length() && start < endIndex) {
                if (TagParser.typeAt(textBuffer.chars, start) == TagType.NONE) {
                    if (textBuffer.chars[start] == '\u3000' || textBuffer.chars[start] == ' ') {
                        if (skipSpace) {
                            ++start;
                            continue;
                        }
                        skipSpace = true;
                        output.append(textBuffer.chars[start]);
                        ++start;
                        j = 0;
                        continue;
                    }
                    skipSpace = false;
                    if (isSeparator(textBuffer.chars[start])) {
                        if (j == 0) {
                            output.append(textBuffer.chars[start]);
                        } else if (j == 1 && textBuffer.chars[start] != '.') {
                            output.append(textBuffer.chars[start]);
                        }
                        ++j;
                        ++start;
                        continue;
                    }
                } else {
                    start += 7;
                    continue;
                }
                j = 0;
                if (hanjaMode && CharsetCodec.isCjkChar(textBuffer.chars[start])) {
                    output.append(' ');
                    ++start;
                    continue;
                }
                if (specialChars && (
                        (textBuffer.chars[start] >= '\u1100' && textBuffer.chars[start] <= '\u303f') ||
                                (textBuffer.chars[start] >= '\u30f7' && textBuffer.chars[start] <= '\u33dd') ||
                                (textBuffer.chars[start] >= '\ufe00' && textBuffer.chars[start] <= '\ufe6b') ||
                                (textBuffer.chars[start] >= '\uff5b' && textBuffer.chars[start] <= '\uff65') ||
                                (textBuffer.chars[start] >= '\uffe0' && textBuffer.chars[start] <= '\uffff')
                )) {
                    ++start;
                    continue;
                }
                if (textBuffer.chars[start] >= '\u3380' && textBuffer.chars[start] <= '\u33dd') {
                    output.append(' ');
                    ++start;
                    continue;
                }
                if (textBuffer.chars[start] >= '\u3200' && textBuffer.chars[start] <= '\u327f') {
                    output.append(' ');
                    ++start;
                    continue;
                }
                if (textBuffer.chars[start] >= '\u3131');
                if (textBuffer.chars[start] >= '\u3000' && textBuffer.chars[start] <= '\u3015') {
                    output.append(' ');
                    ++start;
                    continue;
                }
                if (textBuffer.chars[start] >= '\u200e' && textBuffer.chars[start] <= '\u266d') {
                    output.append(' ');
                    ++start;
                    continue;
                }
                output.append(textBuffer.chars[start]);
                ++start;
            }
            chunkEnd = endIndex;
            if (chunkEnd < 0) {
                chunkEnd = textBuffer.length();
                return output.toString();
            }
            // The selection is set before the encoding step, so it is updated even if encoding
            // throws and "" is returned.
            if (output.length() > 0) {
                this.busy = false;
                setSelection(chunkStart, chunkEnd, false);
                CharBuffer converted = new CharBuffer();
                converted.setText(output.toString());
                byte[] bufByte = new byte[converted.length() * 2];
                // Each char is split into low byte then high byte (UTF-16LE). For example 'A'
                // (0x41) becomes 0x41, 0x00. '~' and '∼' become spaces first.
                j = 0;
                // little-endian UTF-16 bytes
                for (i = 0; i < converted.length(); i++) {
                    if (converted.chars[i] == '~' || converted.chars[i] == '\u223c')
                        converted.chars[i] = ' ';
                    bufByte[j] = (byte) (converted.chars[i] % 256 & 255);
                    bufByte[j + 1] = (byte) (converted.chars[i] / 256 & 255);
                    j += 2;
                }
                CharsetCodec.resetStartOffset();
                bufByte = CharsetCodec.encodeUtf8(getContext(), bufByte, bufByte.length);
                // new String(byte[]) decodes with the platform default charset.
                String encoded = new String(bufByte);
                this.busy = false;
                return encoded;
            } else {
                return output.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Walks back at most 100 chars, including startOffset itself, to the nearest '\n', ',' or '.'
     * and returns the offset just after it. If none is found, or the offset is out of range,
     * startOffset is returned unchanged.
     */
    public int findSentenceStart(int startOffset) {
        try {
            if (lineStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            if (startOffset < 0) startOffset = getLineStart(getRow());
            if (startOffset >= 0 && startOffset < textBuffer.length()) {
                int steps = 0;
                for (int i = startOffset; i >= 0 && steps < 100; i--, steps++) {
                    if (textBuffer.chars[i] == '\n' || textBuffer.chars[i] == ',' || textBuffer.chars[i] == '.') {
                        startOffset = i + 1;
                        break;
                    }
                }
            }
            return startOffset;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns the content offsets of line lineIdx, optionally without trailing blanks and leading
     * indent. When updateSpacing is set, it also computes the justification gaps charGap and
     * spaceWidth. It returns null for bad indexes, empty content or any exception.
     */
    public TextRange getLineSpan(int lineIdx, boolean updateSpacing, boolean skipIndent, boolean trimTrailing) {
        try {
            // Gaps are reset up front so an early null return leaves no stale justification.
            if (updateSpacing) {
                spaceWidth = 0.0f;
                charGap = 0.0f;
            }

            if (lineStarts == null) return null;
            if (textBuffer == null) return null;
            if (lineIdx < 0 || lineIdx >= getCount()) return null;
            if (getCount() <= 0) return null;

            int lineStart = getLineOffset(lineIdx);
            int lineEnd = textBuffer.length();
            if (lineIdx < getCount() - 1) lineEnd = getLineOffset(lineIdx + 1);

            // A ruby tag may straddle a line break. The start moves back to a tag found within 7
            // chars before it, and the end is extended past a tag starting within 7 chars before
            // it.
            if (isRubyAware()) {
                for (int i = lineStart; i >= 0 && i >= lineStart - 7; i--) {
                    if (TagParser.typeAt(textBuffer.chars, i) == TagType.RUBY) {
                        lineStart = i;
                        break;
                    }
                }
                for (int i = lineEnd; i >= 0 && i >= lineEnd - 7; i--) {
                    if (TagParser.typeAt(textBuffer.chars, i) == TagType.RUBY) {
                        lineEnd = i + 7;
                        break;
                    }
                }
            }
            if (lineStart >= lineEnd) return null;

            int pureLength = lineEnd - lineStart;
            // Lines ending in '\n' are not justified, and neither is the last line.
            boolean isEndLine = lineEnd > 0 && lineEnd < textBuffer.length() && textBuffer.chars[lineEnd - 1] == '\n';

            float indentWidth = 0.0f;
            if (getIndent()) {
                boolean isIndentLine = false;
                if (lineIdx == 0) {
                    isIndentLine = true;
                } else if (lineStart - 1 >= 0 && lineStart - 1 > lineStart - 1 - 7) {
                    // A line is indented if it is the first line or follows '\n'. It is also
                    // indented if it follows a ruby tag that itself follows '\n'.
                    if (textBuffer.chars[lineStart - 1] == '\n' || (TagParser.typeAt(textBuffer.chars, (lineStart - 1 - 7) + 1) == TagType.RUBY && (lineStart - 1 - 7 >= 0) && textBuffer.chars[lineStart - 1 - 7] == '\n')) {
                        isIndentLine = true;
                    }
                }
                if (isIndentLine)
                    indentWidth = getIndentSize();
            }

            // Trailing blanks are trimmed before leading ones. On an all-blank line pureLength
            // goes negative and the null check below catches it.
            if (trimTrailing) {
                for (int i = (lineEnd - 1); i >= lineStart; i--) {
                    if (isBlankChar(textBuffer.chars[i], true)) {
                        pureLength--;
                    } else {
                        break;
                    }
                }
            }
            if (skipIndent) {
                for (int i = lineStart; i < lineEnd; i++) {
                    if (isBlankChar(textBuffer.chars[i], true)) {
                        lineStart++;
                        pureLength--;
                    } else {
                        break;
                    }
                }
            }
            if (pureLength <= 0) return null;
            if (lineStart + pureLength > lineEnd) return null;

            if (updateSpacing) {
                if (getOption().spacingEnabled && !isEndLine && lineIdx < getCount() - 1) {
                    spaceWidth = 0.0f;
                    charGap = 0.0f;
                    float contentWidth = indentWidth;
                    int spaceCount = 0;
                    for (int i = lineStart; i < (lineStart + pureLength); i++) {
                        if (TagParser.typeAt(textBuffer.chars, i) != TagType.NONE) {
                            // with the loop step this skips the whole 7-char tag
                            i += 6;
                            continue;
                        }
                        contentWidth += measureCharWidth(textBuffer.chars[i]);
                        if (textBuffer.chars[i] == ' ') {
                            spaceCount++;
                        }
                    }
                    // Each non-space char gets one gap and each space four. For example,
                    // pureLength 10 with 2 spaces gives 8 + 8 = 16 gaps. A 32px slack then gives
                    // charGap 2 and spaceWidth 8. The slack is negative when the content is wider
                    // than the view, which tightens the line.
                    int gapCount = (pureLength - spaceCount + spaceCount * 4);
                    if (vertical) {
                        if (gapCount > 0) {
                            charGap = (viewMaxHeight - contentWidth) / (float) gapCount;
                        }
                    } else {
                        if (gapCount > 0) {
                            charGap = (viewMaxWidth - contentWidth) / (float) gapCount;
                        }
                    }
                    spaceWidth = charGap * 4;
                }
            }
            TextRange range = new TextRange();
            range.start = lineStart;
            range.end = lineStart + pureLength;
            // Both offsets are clamped into [0, length-1] with end >= start.
            if (range.start >= textBuffer.length()) range.start = textBuffer.length() - 1;
            if (range.start < 0) range.start = 0;
            if (range.end < range.start) range.end = range.start;
            if (range.end >= textBuffer.length()) range.end = textBuffer.length() - 1;
            if (range.end < 0) range.end = 0;
            return range;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A negative index means the current row, and indexes past the end use the last line. It
     * returns 0 for empty text or on error.
     */
    public int getLineStart(int lineIndex) {
        try {
            if (lineStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            if (lineIndex < 0) lineIndex = rowIndex;
            if (lineIndex >= getCount()) lineIndex = getCount() - 1;
            if (lineIndex < 0) lineIndex = 0;
            else if (lineIndex >= getCount()) lineIndex = 0;
            else if (getCount() <= 0) lineIndex = 0;
            else if (lineIndex > lineStarts.size() - 1) lineIndex = 0;
            return getLineOffset(lineIndex);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * backImage is cleared first so the old image is not drawn while the new one loads. A resource
     * id takes precedence over a file path. A redraw is requested on every path, including
     * failures.
     */
    public void loadBackgroundImage() {
        try {
            setBackImageFile(getOption().backImageFile);
            setBackImageRes(getOption().backImageRes);
            backImage = null;
            RequestBuilder<Bitmap> request = null;
            if (getOption().backImageRes > 0) {
                try {
                    request = Glide.with(getContext()).asBitmap().load(getOption().backImageRes);
                } catch (Exception e) {
                }
            } else if (getOption().backImageFile != null && !getOption().backImageFile.isEmpty()) {
                try {
                    request = Glide.with(getContext()).asBitmap().load(getOption().backImageFile);
                } catch (Exception e) {
                }
            }
            if (request != null) {
                try {
                    final boolean reverseColor = getBackImageBW();
                    request.apply(
                                    new RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .skipMemoryCache(true)
                                            .downsample(DownsampleStrategy.AT_MOST)
                                            .disallowHardwareConfig()
                                            .dontAnimate()
                                            .transform(new BackImageTransformation(reverseColor))
                            )
                            .override(imageWidth, imageHeight)
                            .into(new CustomTarget<Bitmap>() {
                                // Runs when the image arrives. The back colour is applied with the
                                // image and a redraw is requested.
                                @Override
                                public void onResourceReady(Bitmap image, Transition<? super Bitmap> transition) {
                                    backImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight());
                                    setBackColor(getBackImageColor());
                                    canRedraw();
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                // A failed load still redraws, without an image.
                                @Override
                                public void onLoadFailed(Drawable errorDraw) {
                                    canRedraw();
                                }
                            });
                } catch (Exception e) {
                    backImage = null;
                    canRedraw();
                }
            } else {
                canRedraw();
            }
        } catch (Exception e) {
            canRedraw();
        }
    }

    /**
     * Invalid ranges are ignored and keep the previous selection.
     */
    public void setSelection(int start, int end, boolean redraw) {
        if (start < 0 || start > end || end > textBuffer.length()) return;
        selection = new TextRange(start, end);
        if (redraw) canRedraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // The base viewer draws image documents before the ready check.
            if (hasImages()) {
                super.onDraw(canvas);
                return;
            }
            if (!ready) {
                return;
            }
            if (isLoading()) {
                return;
            }
            // During auto scroll without a back image, the page bitmap is drawn shifted by the
            // pending step instead of being rebuilt. Vertical writing shifts along x, mirrored for
            // right-to-left; horizontal writing shifts along y.
            if (pageBitmap != null) {
                //▶자동 스크롤(싱글 버퍼링) 처리.
                if (isAutoScrolling() && backImage == null) {
                    int draw = autoScrollStep;
                    autoScrollStep = 0;

                    if (vertical) {
                        if (writingMode == WritingMode.VERT_RTL) {
                            draw = -1 * draw;
                        }
                        canvas.drawBitmap(pageBitmap, draw, 0, textPaint);
                    } else {
                        canvas.drawBitmap(pageBitmap, 0, draw, textPaint);
                    }
                    autoScrollStep = draw;
                    return;
                }

                canvas.drawBitmap(pageBitmap, 0, 0, textPaint);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            imageWidth = w;
            imageHeight = h;
            createPageBitmap();
            loadBackgroundImage();
            // The page bitmap and background follow every size change, but text is laid out again
            // only when the width changes. A height-only change keeps the current line breaks.
            if (w != oldw) {
                prepareText("", viewWidth, viewHeight);
            }
        } catch (Exception ex) {
        }
    }

    public int findRowByOffset(int pageUp) {
        return findRowByOffsetAligned(pageUp, false, false);
    }

    /**
     * Returns the last row whose start offset is at or before pageUp, so an offset inside a line
     * maps to that line. Negative offsets, empty text and offsets before the first line give row
     * 0.
     */
    public int findRowByOffsetAligned(int pageUp, boolean drawPage, boolean drawLine) {
        try {
            if (lineStarts == null) {
                return 0;
            }
            if (textBuffer.isEmpty()) {
                return 0;
            }
            if (pageUp < 0) {
                return 0;
            }
            if (drawLine) {
                pageUp = findSentenceStart(pageUp);
            }
            int row;
            for (row = lineStarts.size() - 1; row >= 0; --row) {
                if (pageUp >= getLineOffset(row)) {
                    break;
                }
            }
            if (row >= lineStarts.size()) {
                row = lineStarts.size() - 1;
            }
            if (row < 0){
                row = 0;
            }
            // Snaps down to the first row of the page. With 20 rows per page, row 47 becomes page
            // 2 and row 40, capped at the last page. A page line count of 0 throws on the
            // division, and the method then returns 0.
            if (drawPage) {
                int page = row / getPageLine();
                if (page >= getPageMax()) {
                    page = (getPageMax() - 1);
                }
                if (page < 0) {
                    page = 0;
                }
                row = page * getPageLine();
            }
            return row;
        } catch (Exception ex) {
        }
        return 0;
    }

    public void updateTextShadow() {
        if (getOption().useCustomColor) {
            // The shadow color is the font color blended with the background at 0.7. Turning the
            // shadow off uses zero radius and offsets with a fully transparent color.
            applyShadow(5, 2, 2, Color.parseColor(CommonUtils.blendColor(fontColor, backgroundColor, 0.7f)));
        }
        else {
            applyShadow(0,0,0,Color.parseColor("#00000000"));
        }
    }

    public boolean moveToRow(int line, boolean draw) {
        try {
            if (lineStarts == null) {
                return false;
            }
            //[1] 이미지 문서의 경우 해당 페이지의 Text를 로딩한다.
            if (hasImages() && getImageCount() <= 1) {
                //1-1. 현재 위치에 해당하는 Layer를 찾는다.
                ImageCache img = ViewerFacade.getImageOptions().getCurrentItem();
                if (img != null) {
                    img.refresh();
                    ImageCache group = img.getGroup();
                    if (group != null) {
                        if (line >= group.getItems().size()) {
                            line = group.getItems().size() - 1;
                        }
                        if (line < 0) {
                            line = 0;
                        }
                        //1-2. 해당 페이지 Text를 로딩한다.
                        if (line >= 0 && line < group.getItems().size()) {
                            ImageCache page = (ImageCache) group.getItems().get(line);
                            String newPath = page.getTextPath(getContext(), page);
                            return loadTextContent(newPath, 0);
                        }
                    }
                }
            }
            //[2] 해당 위치로 이동한다.
            if (line >= getCount()) {
                line = getCount() - 1;
            }
            if (line < 0) {
                line = 0;
            }
            //[2-1] 위치가 바뀌지 않았으면 처리하지 않는다.
            if (rowIndex == line) {
                return false;
            }
            rowIndex = line;

            //[3] 갱신한다.
            if (draw) {
                canRedraw();
            }
            return true;
        } catch (Exception ex) { }
        return false;
    }

    /**
     * Copies chars[start, end) as little-endian byte pairs and converts them to UTF-8. A null,
     * empty or inverted range gives an empty string. For example, range 10..13 builds 6 bytes.
     */
    public String extractText(TextRange range) {
        String dest = "";
        if (range == null) {
            return dest; // 빈 문자열 반환
        }
        int count = range.end - range.start;
        if (count <= 0) {
            return dest;
        }
        try {
            //[1] 추출한 텍스트를 저장시킬 문자열을 만든다. (최대 크기는 문자수 *2)
            byte[] src = new byte[count * 2];
            //[2] 시작 위치로 이동후 하나의 문자단위로 복사한다.
            int i = 0;
            for (int n = range.start; n < range.end; ++n) {
                src[i++] = (byte) (textBuffer.chars[n] % 256 & 0xFF);
                src[i++] = (byte) (textBuffer.chars[n] / 256 & 0xFF);
            }
            //[3] UTF-8로 변환한다.
            src = CharsetCodec.encodeUtf8(getContext(), src, i);
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android.
            dest = new String(src);
        } catch (Exception ex) {
            
        }
        return dest;
    }

    /**
     * Values outside 20000..3600000 are ignored, not clamped. An unchanged value skips
     * updateAutoScroll.
     */
    public void setAutoScrollTime(int value) {
        if (value < 20000) {
            return;
        }
        if (value > 3600000) {
            return;
        }
        if (autoScrollInterval == value) {
            return;
        }
        autoScrollInterval = value;
        updateAutoScroll(false);
    }

    public void setBackColor(String colorString) {
        try {
        //백그라운드 이미지 사용시 백그라운드 이미지 컬러값 사용하도록 적용
            if (backImage != null) {
                colorString = getBackImageColor();
            }
        if (colorString.isEmpty()) {
            return;
        }
        backgroundColor = colorString;
        backColorValue = Color.parseColor(backgroundColor);
        setBackgroundColor(backColorValue);
            // The shadow blends the font and background colors, so it is recomputed after the
            // background changes.
            updateTextShadow();
        
            if (colorChangeListener != null) {
                colorChangeListener.onColorChanged(backgroundColor);
            }
            
        } catch(Exception ex) {
            
        }
        
    }

    public void setBackImageAlpha(int value) {
        //투명도값.
        if (value < 10) value = 10;
        if (value > 100) value = 100;
        getOption().brightnessPercent = value;
    }

    public void setBackImageBW(boolean value) {
        getOption().autoCrop = value;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
    }

    public void setBackImageFile(String fileName) {
        getOption().backImageFile = fileName;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
        //리소스를 불러오지 않도록 만든다.
        if (getOption().backImageFile != null && !getOption().backImageFile.isEmpty())
        {
            getOption().backImageRes = 0;
        }
    }

    public void setBackImageMode(ImageFitMode value) {
        getOption().imageFit = value;
    }

    public void setBackImageRes(int index) {
        getOption().backImageRes = index;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
        //파일을 불러오지 않도록 만든다.
        if (getOption().backImageRes > 0)
        {
            getOption().backImageFile = "";
        }
    }

    public void setBidiMode(ReadingDirection value) {
        if (getOption().readingDirection == value) {
            return;
        }
        // Setters that change line breaks wrap the change in advanceLine and toggleLayout.
        // Paging-only ones use advancePage and endBatch, and display-only ones just call
        // canRedraw.
        advanceLine();
        getOption().readingDirection = value;
        toggleLayout();
    }

    public void setChangeHanja(boolean value) {
        if (getOption().nightMode == value) {
            return;
        }
        getOption().nightMode = value;
        canRedraw();
    }

    public void setChangeJapan(boolean value) {
        if (getOption().keepScreenOn == value) {
            return;
        }
        getOption().keepScreenOn = value;
        canRedraw();
    }

    public void setCharSpace(int value) {
        //▶제한을 둔다.
        if (value > 10) {
            value = 10;
        }
        if (value < -10) {
            value = -10;
        }
        if (getOption().scrollY == value) {
            return;
        }
        advanceLine();
        getOption().scrollY = value;
        toggleLayout();
    }

    public void setEncodeType(CharsetType value) {
        if (defaultType == value) {
            return;
        }
        defaultType = value;
        openFile(getFileName());
    }

    public void setFontColor(String colorString) {
        if (colorString.isEmpty()) {
            return;
        }
        fontColor = colorString;
        // blendBase must be set before setTextColor, which applies blendBase rather than its
        // argument. Color.parseColor throws for an unparseable string, and nothing here catches
        // it.
        blendBase = Color.parseColor(fontColor);
        setTextColor(blendBase);
        if (textPaint != null) {
            textPaint.setColor(blendBase);
        }
        updateTextShadow();
    }

    public void setFontScale(int value) {
        //▶제한을 둔다.
        if (value < 50) {
            value = 50;
        }
        if (value > 200) {
            value = 200;
        }
        if (getOption().zoomPercent == value) {
            return;
        }
        advanceLine();
        getOption().zoomPercent = value;
        setTextScaleX(getOption().zoomPercent / 100f);
        toggleLayout();
    }

    public void setFontShadow(boolean value) {
        if (getOption().useCustomColor == value) {
            return;
        }
        getOption().useCustomColor = value;
        updateTextShadow();
    }

    public void setFontSize(float value) {
        //▶제한을 둔다.
        if (value < -2) {
            value = -2;
        }
        if (value > 48) {
            value = 48;
        }
        try {
            fontSize = getFontSize();
            // An unchanged size still refreshes font metrics. toggleLayout sits in finally, so it
            // runs even when refreshLayout throws.
            if (fontSize == value) {
                refreshLayout();
                return;
            }

            try {
                advanceLine();
                fontSize = value;

                refreshLayout();
            } finally {
                toggleLayout();
            }
        } catch (Exception ex){ }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        //▶확대/축소 최대/최소 동시 변경.
        setMinZoom(1f);
        setMaxZoom(3f);
        super.setImageBitmap(bitmap);
        setZoom(1, 0.5f, 0.5f);
        setMinZoom(1f);
    }

    public void setImgUse(boolean value) {
        if (imgUse == value) {
            return;
        }
        imgUse = value;
        layoutText();
        canRedraw();
    }

    public void setIndent(boolean value) {
        if (getOption().boldText == value) {
            return;
        }
        advanceLine();
        getOption().boldText = value;
        toggleLayout();
    }

    public void setIndentSize(int value) {
        //▶제한을 둔다.
        if (value < 1) {
            value = 1;
        }
        if (value > 50) {
            value = 50;
        }
        if (getOption().columnCount == value) {
            return;
        }
        // Indent size only affects layout while indent is on; otherwise the value is just stored.
        if (getOption().boldText) {
            advanceLine();
            getOption().columnCount = value;
            toggleLayout();
        }
        else {
            getOption().columnCount = value;
        }
    }

    public void setLineSpace(int value) {
        //▶제한을 둔다.
        if (value > 200) {
            value = 200;
        }
        if (value < 0) {
            value = 0;
        }
        if (getOption().scrollX == value) {
            return;
        }
        // Before isReady, the change is bracketed with advancePage and endBatch instead of a
        // relayout.
        if (isReady()) {
            advanceLine();
            getOption().scrollX = value;
            toggleLayout();
        }
        else {
            advancePage();
            getOption().scrollX = value;
            endBatch();
        }
    }

    public void setMarginHeight(int value) {
        //▶제한을 둔다.
        if (value < 0) {
            value = 0;
        }
        if (value > 500) {
            value = 500;
        }
        if (marginHeight == value) {
            return;
        }
        advancePage();
        marginHeight = value;
        endBatch();
    }

    public void setMarginSplit(int value) {
        //▶제한을 둔다.
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        if (marginSplit == value) {
            return;
        }
        // scrollOffset always mirrors marginSplit. A relayout is needed only in double-page mode.
        if (doublePage) {
            advanceLine();
            marginSplit = value;
            scrollOffset = marginSplit;
            toggleLayout();
        }
        else {
            marginSplit = value;
            scrollOffset = marginSplit;
        }
    }

    public void setMarginWidth(int value) {
        //▶제한을 둔다.
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        if (displayMode == value) {
            return;
        }
        advanceLine();
        displayMode = value;
        toggleLayout();
    }

    public void setOnFontLoad(FontLoadListener value) {
        listener = value;
    }

    public synchronized void setPage(int newIndex) {
        try {
            commentPending = ViewerFacade.isPageLocked();
            //▶Text 이미지가 포함된 문서.
            if (hasImages() && getImageCount() <= 1) {
                if (moveToRow(newIndex, true)) {
                    return;
                }
            }
            //▶기존 텍스트
            if (lineStarts == null) {
                return;
            }
            if (newIndex >= getPageMax()) {
                newIndex = getPageMax() - 1;
            }
            if (newIndex < 0) {
                newIndex = 0;
            }

            // Pages become rows: with 30 rows per page, page 3 starts at row 90.
            newIndex = getPageLine() * newIndex;
            autoScrollStep = 0;
            //▶특정 위치로 이동한다.
            setRow(newIndex);
        } catch (Exception ex) { }
    }

    public void setPagePrevLine(boolean value) {
        if (getOption().doubleTapZoom == value) {
            return;
        }
        advancePage();
        getOption().doubleTapZoom = value;
        endBatch();
    }

    public void setPageUpDown(boolean upWard) {
        try {
            if (lineStarts == null) {
                return;
            }
            int nPos = rowIndex;

            // Split screen turns two pages per step.
            int nNx = 0;
            if (doublePage) {
                nNx = getPageLine() * 2;
            } else {
                nNx = getPageLine();
            }
            if (upWard) {
                nPos += nNx;
            } else {
                nPos -= nNx;
            }
            // ▶미리 한페이지(라인) 전 텍스트를 표시한다.
            if (getPagePrevLine()) {
                if (!upWard) {
                    nPos++;
                }
                else {
                    nPos--;
                }
            }
            // The cap is the last multiple of nNx below the page count, so in split screen it is
            // counted in double pages.
            if (nPos > nNx * (getPageMax() - 1)) {
                nPos = nNx * (getPageMax() - 1);
            }
            if (nPos < 0) {
                nPos = 0;
            }
            autoScrollStep = 0;
            // ▶지정된 위치를 다시로딩한다.
            setRow(nPos);
        } catch (Exception ex) {

        }
    }

    public void setPos(int value) {
        setRow(findRowByOffset(value));
    }

    public void setRow(int index) {
        moveToRow(index, true);
    }

    public void setRubyType(TextParseMode value) {
        if (getOption().parseMode == value) {
            return;
        }
        getOption().parseMode = value;
        // HWP mode uses the parenthesised ruby markers; every other mode uses the double angle
        // brackets.
        if (getOption().parseMode == TextParseMode.HWP) {
            rubyOpen = "(덧말:";
            rubyClose = ")";
        }
        else {
            rubyOpen = "《";
            rubyClose = "》";
        }
    }

    public void setRubyUse(boolean value) {
        if (getOption().tapToTurn == value) {
            return;
        }
        getOption().tapToTurn = value;
        canRedraw();
    }

    public void setScrollSmooth(boolean value) {
        if (getOption().fullScreen == value) {
            return;
        }
        advancePage();
        getOption().fullScreen = value;
        if (getOption().fullScreen) {
            autoScrollStep = 0;
        }
        endBatch();
    }

    public void setSplitScreen(boolean value) {
        if (getOption().volumeKeyTurn == value) {
            return;
        }
        //▶해당 기능 제외(Text 이미지  문서.)
        if (hasImages()) {
            return;
        }
        advanceLine();
        doublePage = false;
        getOption().volumeKeyTurn = value;
        toggleLayout();
    }

    public void setTextArrangeType(TextCleanMode value) {
        if (getOption().textClean == value) {
            return;
        }
        getOption().textClean = value;
        canRedraw();
    }

    public void setTextColor(int newColor) {
        try {
            if (textView != null) {
                textView.setTextColor(blendBase);
            }
        } catch (Exception ex) { }
    }

    public void setTextScaleX(float newScale) {
        try {
            if (textView != null) {
                textView.setTextScaleX(newScale);
            }
        } catch (Exception ex) {
        }
    }

    public void setTextView(TextView initCaretView) {
        this.textView = initCaretView;
        // Drawing and measuring use the TextView's paint from now on.
        textPaint = getPaint();
        Arrays.fill(charWidths, 0);
    }

    public void setTrimLeft(boolean value) {
        //▶Trim Option
        if (getOption().invertColors == value) {
            return;
        }
        getOption().invertColors = value;
        if (getIndent()) {
            advanceLine();
            toggleLayout();
        }
        else {
            canRedraw();
        }
    }

    public void setTrimRight(boolean value) {
        if (getOption().showStatusBar == value) {
            return;
        }
        getOption().showStatusBar = value;
        canRedraw();
    }

    /**
     * There is no equality check here, so every call relayouts; setUnicodeDecimal_Value only
     * stores the flag.
     */
    public void setUnicodeDecimal(boolean value) {
        //▶Unicode Decimal Option
        advanceLine();
        getOption().smoothScroll = value;
        toggleLayout();
    }

    public void setUnicodeDecimal_Value(boolean value) {
        //▶Unicode Decimal Option(값만 저장한다.)
        getOption().smoothScroll = value;
    }

    public void setVerticalMode(WritingMode value) {
        if (getOption().colorMode == value) {
            return;
        }
        advanceLine();
        getOption().colorMode = value;
        toggleLayout();
    }

    public void setWordWrapAlign(boolean value) {
        if (getOption().spacingEnabled == value) {
            return;
        }
        getOption().spacingEnabled = value;
        canRedraw();
    }

    public void setWordWrapType(WordWrapType value) {
        if (getOption().wordBreakMode == value) {
            return;
        }
        advanceLine();
        getOption().wordBreakMode = value;
        toggleLayout();
    }

    public void refreshLayout() {
        try {
            refreshSmallFont();
            //루비 텍스트 높이를 측정한다.
            extraSpace = getRubyTextHeight() * 100.0f / 100.0f;
        } catch (Exception e) {
        } finally {
            // The font size is applied even if measuring the ruby height fails.
            try {
                refreshFontSize();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean canRedraw() {
        return refreshView(true, false);
    }

    public void applyShadow(float radius, float dx, float dy, int color) {
        try {
            if (textView != null) {
                textView.setShadowLayer(radius, dx, dy, color);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the cached advance of one UTF-16 value and adds scaleHeightByOption on every call.
     * The cache holds the unadjusted width, so that adjustment is never stored. CR and LF are zero
     * wide, negative values are measured as a space, and values past 65535 use the last slot.
     */
    public float measureCharWidth(int charValue) {
        if (charValue == '\r')  {
            return 0;
        }
        if (charValue == '\n')  {
            return 0;
        }

        //▶Visible 문자에 대해서...
        if (charValue < 0) {
            charValue = ' ';
        }
        if (charValue >= charWidths.length) {
            charValue = charWidths.length - 1;
        }

        boolean isTab = false;
        //▶TAB 문자는 SPACE 기준으로 4개로 고정한다.
        if (charValue == '\t') {
            charValue = ' ';
            isTab = true;
        }
        //▶완성형 한글 문자.
        else if (charValue >= 0xAC00 && charValue <= 0xD79D) {
            charValue = 0xD55C;
        }
        //▶한문, 일문, 확장 영역
        else if (charValue >= 0x4E00 && charValue <= 0x9F9C) {
            charValue = 0x9F9C;
        }
        else if (charValue >= 0xF900 && charValue <= 0xFA0B) {
            charValue = 0xFA0B;
        }

        try {
            float charWidth = charWidths[charValue];
            // In vertical writing, any value above 256 gets fallbackCharWidth instead of a
            // measurement. That width goes into the shared cache like a measured one and is reused
            // on later calls.
            if (charWidth <= 0 && vertical) {
                //▶세로쓰기의 경우 고정 폭을 적용한다.
                if (charValue > 256) {
                    charWidth = fallbackCharWidth;
                    charWidths[charValue] = charWidth;
                    //▶다른 문자 너비 측정값과 같이 가산 부분 처리
                    charWidth += scaleHeightByOption(charWidth);
                    //▶Tab 처리
                    return isTab ? charWidth * 4 : charWidth;
                }
            }

            //▶미지정인 경우
            if (charWidth <= 0) {
                //▶글자의 바이트 데이터로 만든다.
                bidiBuffer[0] = (byte)(charValue % 256 & 0xFF);
                bidiBuffer[1] = (byte)(charValue / 256 & 0xFF);

                //▶글자 바이트 데이터를 UTF-8 타입으로 변환한다.
                byte[] utf8 = CharsetCodec.encodeUtf8(getContext(), bidiBuffer, bidiBuffer.length);

                if (utf8 != null) {
                    //▶고정 폭을 적용할 경우.
                    if (vertical && charValue > 256) {
                        charWidth = fallbackCharWidth;
                    }
                    else {
                        //▶가변 폭을 적용할 경우.
                        //▶문자열 너비를 계산한다.
                        String buffer = new String(utf8);
                        charWidth = textPaint.measureText(buffer);
                    }
                    charWidths[charValue] = charWidth;
                }
                else {
                    //▶SPACE 문자열을 측정한다.
                    charWidth = charWidths[' '];
                    if (charWidth <= 0) {
                        charWidth = textPaint.measureText(" ");
                        charWidths[charValue] = charWidth;
                        charWidths[' '] = charWidth;
                    }
                }
            }
            //▶다른 문자 너비 측정값과 같이 가산 부분 처리
            charWidth += scaleHeightByOption(charWidth);
            //▶Tab 처리
            return isTab ? charWidth * 4 : charWidth;
        } catch (Exception ex) { }
        return 0;
    }

    public void applyTextSize(int newSize, float newScaleX) {
        try {
            if (textView != null) {
                textView.setTextSize(newSize, newScaleX);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only the first character of the string is measured. The text is converted to UTF-16LE and
     * the first two bytes are joined, so 0x41, 0x00 gives 65. With fewer than two bytes, value 0
     * is measured.
     */
    public float measureStringWidth(String stringValue) {
        try {
            //▶글자의 바이트 데이터로 만든다.
            byte[] src = CharsetCodec.utf8ToUtf16Le(getContext(), stringValue.getBytes(), -1);
            if (src == null) {
                return 0;
            }
            int charValue = 0;
            if (src.length >= 2) {
                charValue = (src[0] & 0xFF) + (src[1] & 0xFF) * 256;
            }
            return measureCharWidth(charValue);
        } catch (Exception ex) { }
        return measureCharWidth(0);
    }

    public void setFontTypeface(Typeface newTypeface, int textStyle) {
        try {
            if (textView != null) {
                textView.setTypeface(newTypeface, textStyle);
            }
        } catch (Exception ex) {
        }
    }

    public void updateDrawRect() {
        viewRect.left = 0;
        viewRect.top = 0;
        viewRect.right = viewWidth;
        viewRect.bottom = getHeight();
        //[1] 바 영역을 고려한다.
        int navHeight = ViewerFacade.getOptionBarHeight();
        if (navHeight > 0) {
            //[1-1] 바가 아래에 있는 경우
            if (ViewerFacade.isTitleBelow()) {
                viewRect.bottom -= navHeight;
            }
            //[1-2] 바가 위에 있는 경우
            else {
                viewRect.top = navHeight;
            }
        }
        //[2] 디스플레이 CutOut 설정을 고려한다.
        if (CommonUtils.hasDisplayCutout()) {
            Rect rect = CommonUtils.getCutoutRect();
            if(rect.left > 0){
                viewRect.left = rect.left;
            }
            if (rect.right > 0) {
                viewRect.right -= rect.right;
            }
        }
    }

    /**
     * Crossing row 0 or the start of the last page opens the adjacent file instead of scrolling.
     */
    public void scrollByRows(int rows) {
        int targetRow = getRow() + rows;
        if(targetRow < 0){
            //이전 파일로 이동한다.
            openAdjacentFile(false);
        }
        else if (targetRow >= getPageLine() * (getPageMax() - 1))     {
            //다음 파일로 이동한다.
            openAdjacentFile(true);
        }
        else {
            setRow(targetRow);
        }
    }

    /**
     * A space counts as punctuation here.
     */
    private boolean isPunctuation(char value) {
        switch (value) {
            case '\u2026'://... 말줄임표
            case '\u2025'://.. 말줄임표
            case '\u2033'://″ 인치
            case '\"': case '\'':
            case '.': case '-':  case '=': case '/': case '?': case '!': case ' ': case '\u00b7'://·
            case '\u318D': //ㆍ
            case '\u02D9'://˙
            case '\u3001'://、 쉼표
            case '\u3002'://。
            case '\u201D'://”
            case '\uFF01'://！
            case '\uFF1F'://？
                return true;
        }
        return false;
    }

    //▶한글 조사 여부
    private boolean isKoreanParticle(char value) {
        switch (value) {
            case '은': case '는': case '이': case '가': case '을':
            case '를': case '와': case '과': case '에': case '도':
            case '고': case '면':
                return true;
            default:
        }
        return false;
    }

    private boolean isSeparator(char value) {
        switch(value) {
            case '.': case ',': case '?': case '!': case '/': case '>': case '<':
            case '~': case '@': case '#': case '$': case '%': case '^': case '&':
            case '*': case '(': case ')': case '-': case '=': case ':': case ';':
            case '\uFF1F': case '\uFF20': case '\uFF01': case '\uFF03': case '\uFF04':
            case '\uFF05': case '\uFF06': case '\uFF1A': case '\uFF1B': case '\uFF0A':
            case '\u3002':
            case ' ':
            case '\u3000'://전각공백
            case '“': case '”': case '\u2033'://″
            case '‘': case '’':
            case '\"': case '\'':
                return true;
        }
        return false;
    }

	// 空白文字か（includeNewlineなら改行も含む）
	private boolean isBlankChar(char c, boolean includeNewline){
		// Blank means space, tab or ideographic space (U+3000); line breaks count only when
		// includeNewline is set.
		if(c==' '||c=='\t'||c=='\u3000') return true;
		if(includeNewline) return c=='\r'||c=='\n';
		return false;
	}

	// 半角英字または改行か
	boolean isWordChar(char c){
		if(c>='a'&&c<='z') return true;
		if(c>='A'&&c<='Z') return true;
		return c=='\r'||c=='\n';
	}

	public boolean isSpaceChar(char c){
		if(c==' '||c=='\u3000'||c=='\t') return true;
		return false;
	}

	public int applyCase(int ch, boolean upper){
		if(ch>='a'&&ch<='z'){
			// Only ASCII a-z change; 0x20 is the gap between the ASCII lowercase and uppercase
			// letters, and other values pass through.
			if(upper) ch-=0x20;
		}
		return ch;
	}

	public void setOnViewSize(Marker m){
	}

	private class FlingTask implements Runnable
	{
		BaseViewer.FlingScroller scroller;
		int currX;
		int lastY;

		FlingTask(int velocityX, int velocityY)
		{
			try{
				if(hasImages()) return;
				setState(TouchState.FLING);
				scroller = new BaseViewer.FlingScroller(getContext());
				// Example: 100 lines, 20 per page, lineHeight 30 gives maxY 81*30 = 2430, then
				// 2430 + 3000 = 5430 after the five-page slack; minY is -3000, so the fling can
				// overshoot both ends.
				float maxY = getCount() - getPageLine() + 1;
				maxY = lineHeight * maxY;
				int pageHeight = (int)lineHeight * getPageLine();
				int minX = 0;
				int maxX = 0;
				int minY = -pageHeight * 5;
				maxY = maxY + lineHeight * getPageLine() * 5;
				int startY = (int)(getRow() * lineHeight);
				scroller.fling(
					0,
					startY,
					velocityX, // 慣性移動開始速度(X方向)
					velocityY, // 慣性移動開始速度(Y方向)
					minX, // X座標の最小値
					maxX, // X座標の最大値
					minY, // Y座標の最小値
					(int)maxY	// Y座標の最大値
				);
				currX = 0;
				lastY = startY;
			}catch(Exception ignored){}
		}

		public boolean cancelFling(){
			try{
				if(scroller != null){
					// Read before forceFinished: true is returned only when a fling was still
					// running with a partial row offset, and onDown uses it to mark the touch as
					// used.
					boolean isFinished = isFinished();
					setState(TouchState.NONE);
					scroller.forceFinished(true);
					if(!isFinished && autoScrollStep != 0){
						return true;
					}
				}
			}catch(Exception ignored){}
			return false;
		}

		public boolean isFinished(){
			// Finished means the scroller was released in run(), not merely that its animation
			// ended.
			return (scroller == null);
		}

		@Override
		public void run() {
			try{
				if(scroller.isFinished()){
					scroller = null;
					if(autoScrollStep != 0){
						// 行の途中で止まった場合は近い行に合わせる
						if(autoScrollStep < -lineHeight*2/3){
							rowIndex--;
						}else if(autoScrollStep > lineHeight*1/3){
							rowIndex++;
						}
						if(rowIndex >= getCount()){
							rowIndex = getCount() - 1;
						}
						if(rowIndex < 0){
							rowIndex = 0;
						}
						autoScrollStep = 0;
						canRedraw();
					}
					return;
				}
				if(scroller.computeOffset()){
					int sx = scroller.getCurrentX();
					int sy = scroller.getCurrentY();
					int dy = sy - lastY;
					currX = sx;
					lastY = sy;
					// Example: lineHeight 30 and dy 70 give rows -2 (truncated from -2.33) and
					// offset -(280 % 30) = -10; the leftover drives autoScrollStep for a sub-row
					// smooth position.
					int rows = (int)-(dy / lineHeight);
					if(getScrollSmooth()){
						int offset = (int)-(((dy * 4) % lineHeight));
						if(rows != 0 || offset != 0){
							autoScrollStep = offset;
							movePage(rows);
						}else if(autoScrollStep != 0){
							autoScrollStep = 0;
							cancelFling();
							autoScrollStep = 0;
							canRedraw();
						}
					}else{
						if(rows != 0){
							movePage(rows);
						}
					}
					// Reschedules only while computeOffset reports motion; the next frame after
					// that does the snap.
					postNextFrame(this);
				}
			}catch(Exception ignored){}
		}
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(TaskRunner.isBusy()){
				return super.onDoubleTap(e);
			}
			if(!keepScale){
				if(handleTouchNavigation(e)){
					// Marks the gesture as consumed so later callbacks in the same touch skip
					// their own handling.
					keepScale = true;
					return true;
				}
			}
			return super.onDoubleTap(e);
		}
		// ダブルタップイベントの個別処理
		@Override
		public boolean onDoubleTapEvent(MotionEvent e){
			if(TaskRunner.isBusy()){
				return super.onDoubleTapEvent(e);
			}
			if(!keepScale){
				if(handleTouchNavigation(e)){
					keepScale = true;
					return true;
				}
			}
			return super.onDoubleTapEvent(e);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			linkEnabled = false;
			flingStarted = false;
			if(flingTask != null){
				if(flingTask.cancelFling()) linkEnabled = true;
			}
			if(Build.VERSION.SDK_INT >= 16) { // Api16から
				postInvalidateOnAnimation();
			}
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,float vy) {
			int apiVersion = Build.VERSION.SDK_INT;
			if(isAutoScrolling()) return false;
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			trackerPrimary.setPoints(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			// ページめくりの判定
			if(!keepScale){
				// A horizontal flick of at least 300 px/s turns the page; a flick toward the right
				// goes back unless the layout is right-to-left.
				if(Math.abs(vx) >= 300 && trackerPrimary.isAxis(ScrollAxis.HORZ)){
					PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageMove());
					if(transition == PageTransition.DRAG_HORZ || ViewerFacade.isPageMoveScrollHorz()){
						boolean direction;
						if(dx < 0){
							direction = false;
						}else{
							direction = true;
						}
						if(isRightToLeft())
							direction = !direction;
						turnPage(direction);
						keepScale = true;
						return true;
					}
				}
			}
			if(vertical){
				if(!keepScale){
					if(Math.abs(vy) >= 200 && trackerPrimary.isAxis(ScrollAxis.VERT)){
						PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageMove());
						if(transition == PageTransition.DRAG_VERT || ViewerFacade.isPageMoveScroll()){
							turnPage(dy < 0 ? false : true);
							keepScale = true;
							return true;
						}
					}
				}
				// In vertical writing, columns scroll sideways, so the fling threshold is on vx.
				if(Math.abs(vx) < 300){
					if(flingTask != null){
						flingTask.cancelFling();
					}
					return false;
				}else if(Math.abs(vx) >= 300 && trackerPrimary.isAxis(ScrollAxis.HORZ)){
					if(ViewerFacade.isPageMoveScrollHorz()){
						if(flingTask != null){
							flingTask.cancelFling();
						}
						if(hasImages()) return true;
						flingStarted = true;
						flingTask = new FlingTask((int)vx, (int)vy);
						postNextFrame(flingTask);
						if(apiVersion >= 16){
							postInvalidateOnAnimation();
							return true;
						}
						return super.onFling(e1, e2, vx, vy);
					}
				}
			}else{
				// In horizontal writing, only a vertical fling of 5000 px/s or more starts
				// inertial scrolling; slower flings cancel any running one.
				if(Math.abs(vy) < 5000){
					if(flingTask != null){
						flingTask.cancelFling();
					}
					return false;
				}else if(Math.abs(vy) >= 5000 && trackerPrimary.isAxis(ScrollAxis.VERT)){
					if(ViewerFacade.isPageMoveScroll()){
						if(flingTask != null){
							flingTask.cancelFling();
						}
						if(hasImages()) return true;
						flingStarted = true;
						flingTask = new FlingTask((int)vx, (int)vy);
						postNextFrame(flingTask);
						if(apiVersion >= 16){
							postInvalidateOnAnimation();
							return true;
						}
						return super.onFling(e1, e2, vx, vy);
					}
				}
			}
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			performLongClick();
		}
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		// タップの終了処理
		@Override
		public boolean onSingleTapUp(MotionEvent e){
			if(TaskRunner.isBusy()){
				return super.onSingleTapUp(e);
			}
			if(!keepScale){
				lastTouchEvent = e;
				redrawHighlightedPage();
				if(autoScroll){
					autoScroll = false;
					keepScale = true;
					return true;
				}
				if(handleTouchNavigation(e)){
					keepScale = true;
					return true;
				}
			}
			return super.onSingleTapUp(e);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			return false;
		}
	}

	private class TouchHandler implements View.OnTouchListener{
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent e) {
			try{
				ViewerFacade.recordTouch();
				if(TaskRunner.isBusy()){
					return false;
				}
				// The detector runs before the switch, so its callbacks still see keepScale from
				// the previous gesture until ACTION_DOWN clears it.
				gestureDetector.onTouchEvent(e);
				secondTouchPoint.set(e.getX(), e.getY());
				PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageMove());
				int count;
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					firstTouchPoint.set(e.getX(), e.getY());
					panOffset.set(e.getX(), e.getY());
					keepScale = false;
					break;
				case MotionEvent.ACTION_MOVE:
					count = e.getPointerCount();
					if(count <= 1){
						if(ViewerFacade.isPageMoveScroll() || transition == PageTransition.DRAG_VERT){
							float dx = secondTouchPoint.x - panOffset.x;
							float dy = secondTouchPoint.y - panOffset.y;
							boolean accept;
							float move;
							float total;
							if(vertical){
								float rate = 999;
								if(dx != 0) rate = Math.abs(dy / dx);
								// Vertical writing accepts mostly sideways moves (slope under
								// 0.7); horizontal writing accepts mostly up/down moves (slope
								// over 1.3), and a purely vertical move keeps 999 and is accepted.
								accept = (rate < 0.7f);
								move = panOffset.x - secondTouchPoint.x;
								total = firstTouchPoint.x - secondTouchPoint.x;
								// Right-to-left columns reverse the sideways direction so that
								// dragging follows the column order.
								if(writingMode == WritingMode.VERT_RTL){
									move = -move;
									total = -total;
								}
							}else{
								float rate = 999;
								if(dx != 0) rate = Math.abs(dy / dx);
								accept = (rate > 1.3f);
								move = panOffset.y - secondTouchPoint.y;
								total = firstTouchPoint.y - secondTouchPoint.y;
							}
							if(accept){
								if(hasImages()) return true;
								trackerPrimary.track(secondTouchPoint, firstTouchPoint);
								if(getScrollSmooth()){
									if(Math.abs(move) >= 2 && Math.abs(total) >= 2){
										// Example: textHeight 30, step 0 and total 70 give step
										// -70, rows 2 and remainder -10, so whole rows scroll and
										// the remainder stays as a pixel offset.
										autoScrollStep += (int)-total;
										int rows = -autoScrollStep / (int)getTextHeight();
										autoScrollStep %= (int)getTextHeight();
										// At the top, a non-positive remainder is dropped so the
										// text cannot be pulled below row 0.
										if(getRow() + rows <= 0 && autoScrollStep <= 0){
											autoScrollStep = 0;
										}
										if(getRow() + rows <= 0 && rows < 0){
											autoScrollStep = 0;
											scrollByRows(rows);
											if(Math.abs(rows) >= 2) keepScale = true;
											firstTouchPoint.x = secondTouchPoint.x;
											firstTouchPoint.y = secondTouchPoint.y;
											return true;
										}
										if(getRow() + rows >= (getPageMax() - 1) * getPageLine() && rows > 0){
											autoScrollStep = 0;
											scrollByRows(rows);
											if(Math.abs(rows) >= 2) keepScale = true;
											firstTouchPoint.x = secondTouchPoint.x;
											firstTouchPoint.y = secondTouchPoint.y;
											return true;
										}
										if(getRow() + rows < 0){
											rows = -getRow();
											autoScrollStep = 0;
										}else if(getRow() + rows >= getCount()){
											rows = getCount() - getRow();
											autoScrollStep = 0;
										}
										rowIndex += rows;
										canRedraw();
										if(Math.abs(rows) >= 2) keepScale = true;
										// Rebase the start point so the next move adds only the
										// new distance.
										firstTouchPoint.x = secondTouchPoint.x;
										firstTouchPoint.y = secondTouchPoint.y;
									}
								}else{
									autoScrollStep = 0;
									// Without smooth scrolling, a move past fallbackCharWidth
									// scrolls whole rows, at least one in the drag direction.
									if(trackerPrimary.hasMoved(ScrollAxis.VERT, fallbackCharWidth)){
										int rows = (int)((firstTouchPoint.y - secondTouchPoint.y) / getTextHeight());
										if(rows == 0){
											if((firstTouchPoint.y - secondTouchPoint.y) < 0){
												rows = -1;
											}else{
												rows = 1;
											}
										}
										scrollByRows(rows);
										keepScale = true;
										firstTouchPoint.y = secondTouchPoint.y;
									}
								}
							}
						}
					}else if(count == 2){
						if(hasImages()) return true;
						float x = e.getX(0) - e.getX(1);
						float y = e.getY(0) - e.getY(1);
						currentSpan = (float)Math.sqrt(x * x + y * y);
						// After ACTION_POINTER_UP pageGap is -1, so vec goes negative and the
						// pinch is skipped until a new baseline is set.
						float vec = currentSpan / pageGap;
						if(vec < 0.1f) break;
						float rate;
						if(x != 0){
							rate = Math.abs(y / x);
						}else{
							rate = 0.5f;
						}
						// 傾きが変わった直後は基準の間隔だけ更新する
						if(anchorRatio != 0.5f && anchorRatio < 0.3f && rate >= 0.3f){
							anchorRatio = rate;
							pageGap = currentSpan;
						}else{
							anchorRatio = rate;
							// Steep pinch (slope 0.3 or more) changes line space by 2; flat pinch
							// changes font size by 0.5. Each event steps a fixed amount whatever
							// the ratio, and the baseline moves to the current span.
							if(rate >= 0.3f){
								if(ViewerFacade.isZoomVert()){
									if(vec < 1) setLineSpace(getLineSpace() - 2);
									else if(vec > 1) setLineSpace(getLineSpace() + 2);
									ViewerFacade.setLineSpace(getLineSpace());
								}
							}else{
								if(ViewerFacade.isZoomHorz()){
									if(vec < 1) setFontSize(getFontSize() - 0.5f);
									else if(vec > 1) setFontSize(getFontSize() + 0.5f);
									ViewerFacade.setFontSize(getFontSize());
								}
							}
							keepScale = true;
							pageGap = currentSpan;
						}
					}else if(count >= 3){
						keepScale = true;
						// 3本指で明るさを調整
						if(ViewerFacade.isGestureBright()){
							int value;
							trackerSecondary.track(secondTouchPoint, firstTouchPoint);
							// The threshold is a quarter of the width but at least 100 px; a
							// horizontal three-finger swipe turns manual brightness off.
							value = (int)(viewWidth / 4);
							if(value < 100) value = 100;
							if(trackerSecondary.hasMoved(ScrollAxis.HORZ, value)){
								firstTouchPoint.x = secondTouchPoint.x;
								firstTouchPoint.y = secondTouchPoint.y;
								if(ViewerFacade.isScreenBrightUse()) ViewerFacade.setScreenBrightUse(getContext(), false);
								return true;
							}
							value = (int)(viewHeight / 10f);
							if(value < 100) value = 100;
							if(trackerSecondary.hasMoved(ScrollAxis.VERT, value)){
								// Example: viewHeight 2000 gives value 200; a 450 px upward move
								// gives col 2, so brightness rises by 6, clamped to 0..100.
								int col = (int)((firstTouchPoint.y - secondTouchPoint.y) / value);
								firstTouchPoint.x = secondTouchPoint.x;
								firstTouchPoint.y = secondTouchPoint.y;
								if(col != 0){
									col *= 3;
									if(!ViewerFacade.isScreenBrightUse()) ViewerFacade.setScreenBrightUse(getContext(), true);
									int brightness = ViewerFacade.getScreenBright(getContext());
									brightness += col;
									if(brightness > 100) brightness = 100;
									if(brightness < 0) brightness = 0;
									ViewerFacade.setScreenBright(getContext(), brightness);
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN: {
					float x = e.getX(0) - e.getX(1);
					float y = e.getY(0) - e.getY(1);
					pageGap = (float)Math.sqrt(x * x + y * y);
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
					pageGap = -1;
					currentSpan = -1;
					break;
				case MotionEvent.ACTION_UP:
					// Releases with more than two pointers are not handled.
					if(e.getPointerCount() > 2) return false;
					if(linkEnabled){
						keepScale = true;
						linkEnabled = false;
					}
					// A fling still running keeps its offset so FlingTask can snap it; otherwise
					// the partial offset is cleared to realign on a row.
					if(flingStarted){
						if(!keepScale){
							pageGap = -1;
							currentSpan = -1;
							trackerPrimary.track(secondTouchPoint, firstTouchPoint);
							return true;
						}
					}
					if(autoScrollStep != 0){
						autoScrollStep = 0;
						canRedraw();
					}
					return true;
				}
				return true;
			}catch(Exception ignored){
				return false;
			}
		}
	}
}
