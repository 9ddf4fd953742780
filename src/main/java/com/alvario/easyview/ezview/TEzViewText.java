package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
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

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TEzViewText extends BaseViewer implements Closeable {
    /**
     * end is exclusive in the loops that walk a range.
     */
    private static class TextRange {
        int start = 0;
        int end = 0;

        TextRange() {}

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

    public interface TextCallback {}

    public interface TextListener {
        void onText(String text);

        void onEnd();
    }

    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private static int BUFFER_SIZE = 1024;

    private GestureDetector gestureDetector;
    private FlingTask flingTask;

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

    public boolean drawing = false;
    public CharsetType textEncoding = CharsetType.ttAuto;

    private Bitmap pageBitmap = null;
    private Canvas canvas = null;
    private Bitmap bufferBitmap = null;
    private TextRange blockRange = null;
    private String rubyOpen = "\u300a";
    private String rubyClose = "\u300b";
    private Paint auxPaint = null;
    private CharsetType defaultType = CharsetType.ttAuto;

    // Ruby 주석이 위치하는 영역과 본문 라인과의 간격
    private float extraSpace = 0;

    private int currentPos = 0;
    private int lastPos = 0;
    private int topLine = 0;
    private float marginLeft = 0;
    private float marginTop = 0;
    private float marginRight = 0;
    private float marginBottom = 0;
    private float lineHeight = 0;
    private float lineSpacing = 0;
    private float fontSize = 0;
    private float smallFontSize = 0;
    private int pageWidth = 0;
    private int pageHeight = 0;
    private int columnWidth = 0;
    private int columnGap = 0;
    private int lineCount = 0;
    private int charCount = 0;
    private float fixedLineHeight = -1.0F;
    private String backColor = "#FFFFFFFF";
    private int backColorValue = 0;
    private int blendBase = 0;
    private int linkColor = 0;
    private int blockColor = 0;
    private boolean doublePage = false;
    private int imageCount2 = 0;
    private boolean dirty = false;
    private boolean inComment2 = true;
    private boolean scrollMode = false;
    private int scrollOffset = 0;
    private int scrollLine = 0;
    private float scrollY = 0;
    private float scrollSpeed = 0;
    private int linesPerPage = 0;
    private int selectedLine = -1;
    private boolean vertical = false;
    private WritingMode defaultMode = WritingMode.AUTO;
    private WritingMode writingMode = defaultMode;
    private float spaceWidth = 0;
    private float charGap = 0;

    private int chunkStart = -1;
    private int chunkEnd = -1;
    private boolean allowCommentLine = true;
    private float currentSpan = -1.0F;
    private float targetSpan = -1.0F;
    private float anchorRatio = 0.5F;

    private boolean autoBreak = false;
    private boolean flingStarted = false;
    private boolean dirty2 = false;
    private boolean headerReady = false;
    private boolean needsLayout = false;
    private boolean closing = false;
    private int pendingCount = 0;

    private volatile boolean inComment = false;
    private volatile boolean commentPending = false;
    private volatile boolean isHitTesting = false;

    private TextView textView = null;
    private boolean autoScroll = false;
    private MotionEvent lastTouchEvent = null;
    private String commentKey = "";
    private String commentText = "";
    private String cachedText = "";
    private TextListener textListener = null;
    private int cachedIndex = 0;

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
                        if (ViewerFacade.getCacheMode() != CacheMode.NONE) {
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
            imageName = parsedList.getPath(pageIndex);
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
                        if (ViewerFacade.getCacheMode() != CacheMode.NONE) {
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
            nextPos = temp.indexOfChar(currentLine, useCRLF ? '\r' : '\n', false);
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
                TagType type = TagParser.classify(buffer.chars, srcPos);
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
            if (TagParser.classify(textBuffer.chars, prev + 1) == TagType.RUBY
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
                TagType type = TagParser.classify(textBuffer.chars, idx);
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
                        loadImage(canvas, pageIndex, left, top, TagParser.images().resolve(key));
                    }
                    continue;
                } else if (type == TagType.CMT_BEG) {
                    CharBuffer temp = new CharBuffer();
                    temp.appendChars(textBuffer.chars, idx + 2, 5);
                    commentKey = temp.asString();
                    commentText = TagParser.comments().resolve(commentKey);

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
                        final String rbName = TagParser.rubies().resolve(rbTagStr);
                        if (rbName != null && !rbName.isEmpty()) {
                            try {
                                // Ruby uses its own color and the small font. The finally restores
                                // the body font and color even if drawing fails.
                                paint.setColor(imageCount2);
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

    private static class CachedBitmap {
        int pageIndex;
        int end;
        Bitmap bitmap;
    }
}
