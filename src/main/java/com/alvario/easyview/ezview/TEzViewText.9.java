package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.TextView;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.ImageCache;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.charset.CharsetType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {
    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private final RectF viewRect = new RectF();
    /**
     * measureCharWidth reuses this two-byte scratch buffer on every call, so that method must not
     * run on two threads at once.
     */
    private final byte[] bidiBuffer = new byte[2];     //문자 폭 크기 검사 시 바이트배열 문자를 쉽게 가공 처리하기 위해 전역 변수로 생성.
    private final List<CachedBitmap> bitmapCache= new ArrayList<>();
    private final List<Integer> lineStarts = new ArrayList<>();
    /**
     * One slot per UTF-16 value; 0 or less means the value has not been measured yet.
     */
    private final float[] charWidths = new float[65536]; //문자의 크기를 이미 측정한 경우가 있다면?? 다시 계산하지 않고 여기서 가져와서 처리한다.
    private final CharBuffer textBuffer = new CharBuffer();
    private Bitmap pageBitmap;
    private Bitmap backImage;
    private String rubyOpen;
    private String rubyClose;
    private Paint textPaint;
    private CharsetType defaultType;         //텍스트 문서의 인코딩 타입.
    private float extraSpace;                //루비 텍스트 높이
    private int rowIndex;
    private float viewWidth;
    private float viewHeight;
    private float fallbackCharWidth;         //세로쓰기 시 고정 폭 문자 크기
    private int marginWidth;
    private int marginHeight;
    private int marginSplit;
    private int scrollOffset;
    private float fontSize;
    private String fontColor;                //폰트 색상 값
    private int blendBase;
    private boolean doublePage;
    private int highlightIndex;
    private boolean vertical;                //세로쓰기 여부
    private WritingMode defaultMode;
    private WritingMode writingMode;
    private float spaceWidth;
    private int chunkStart;
    private boolean ready;                   //텍스트 표시 준비 여부
    private boolean inComment2;              //텍스트 이미지 사용 여부
    private volatile boolean commentPending;
    private int imageWidth;
    private int imageHeight;
    private TextView textView;
    private boolean autoScroll;
    private MotionEvent lastTouchEvent;
    private TextCallback listener;          //폰트 로드 콜백
    private int cachedIndex;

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
        if (getOption().w) {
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
        backgroundPaint = Color.parseColor(backgroundColor);
        setBackgroundColor(backgroundPaint);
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
        getOption().r = value;
    }

    public void setBackImageBW(boolean value) {
        getOption().s = value;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
    }
    public void setBackImageFile(String fileName) {
        getOption().u = fileName;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
        //리소스를 불러오지 않도록 만든다.
        if (getOption().u != null && !getOption().u.isEmpty())
        {
            getOption().v = 0;
        }
    }

    public void setBackImageMode(ImageFitMode value) {
        getOption().t = value;
    }

    public void setBackImageRes(int index) {
        getOption().v = index;
        //재로딩을 위해서 null로 만든다.
        backImage = null;
        //파일을 불러오지 않도록 만든다.
        if (getOption().v > 0)
        {
            getOption().u = "";
        }
    }

    public void setBidiMode(ReadingDirection value) {
        if (getOption().z == value) {
            return;
        }
        // Setters that change line breaks wrap the change in advanceLine and toggleLayout.
        // Paging-only ones use advancePage and endBatch, and display-only ones just call
        // canRedraw.
        advanceLine();
        getOption().z = value;
        toggleLayout();
    }
    public void setChangeHanja(boolean value) {
        if (getOption().m == value) {
            return;
        }
        getOption().m = value;
        canRedraw();
    }

    public void setChangeJapan(boolean value) {
        if (getOption().n == value) {
            return;
        }
        getOption().n = value;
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
        if (getOption().b == value) {
            return;
        }
        advanceLine();
        getOption().b = value;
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
        if (getOption().c == value) {
            return;
        }
        advanceLine();
        getOption().c = value;
        setTextScaleX(getOption().c / 100f);
        toggleLayout();
    }

    public void setFontShadow(boolean value) {
        if (getOption().w == value) {
            return;
        }
        getOption().w = value;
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
        if (inComment2 == value) {
            return;
        }
        inComment2 = value;
        layoutText();
        canRedraw();
    }

    public void setIndent(boolean value) {
        if (getOption().h == value) {
            return;
        }
        advanceLine();
        getOption().h = value;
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
        if (getOption().g == value) {
            return;
        }
        // Indent size only affects layout while indent is on; otherwise the value is just stored.
        if (getOption().h) {
            advanceLine();
            getOption().g = value;
            toggleLayout();
        }
        else {
            getOption().g = value;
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
        if (getOption().a == value) {
            return;
        }
        // Before isReady, the change is bracketed with advancePage and endBatch instead of a
        // relayout.
        if (isReady()) {
            advanceLine();
            getOption().a = value;
            toggleLayout();
        }
        else {
            advancePage();
            getOption().a = value;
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
        if (marginWidth == value) {
            return;
        }
        advanceLine();
        marginWidth = value;
        toggleLayout();
    }
    
    public void setOnFontLoad(TextCallback value) {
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
        if (getOption().q == value) {
            return;
        }
        advancePage();
        getOption().q = value;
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
        if (getOption().l == value) {
            return;
        }
        getOption().l = value;
        // HWP mode uses the parenthesised ruby markers; every other mode uses the double angle
        // brackets.
        if (getOption().l == TextParseMode.HWP) {
            rubyOpen = "(덧말:";
            rubyClose = ")";
        }
        else {
            rubyOpen = "《";
            rubyClose = "》";
        }
    }

    public void setRubyUse(boolean value) {
        if (getOption().k == value) {
            return;
        }
        getOption().k = value;
        canRedraw();
    }

    public void setScrollSmooth(boolean value) {
        if (getOption().p == value) {
            return;
        }
        advancePage();
        getOption().p = value;
        if (getOption().p) {
            autoScrollStep = 0;
        }
        endBatch();
    }

    public void setSplitScreen(boolean value) {
        if (getOption().o == value) {
            return;
        }
        //▶해당 기능 제외(Text 이미지  문서.)
        if (hasImages()) {
            return;
        }
        advanceLine();
        doublePage = false;
        getOption().o = value;
        toggleLayout();
    }

    public void setTextArrangeType(TextCleanMode value) {
        if (getOption().y == value) {
            return;
        }
        getOption().y = value;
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
    }

    public void setTrimLeft(boolean value) {
        //▶Trim Option
        if (getOption().e == value) {
            return;
        }
        getOption().e = value;
        if (getIndent()) {
            advanceLine();
            toggleLayout();
        }
        else {
            canRedraw();
        }
    }

    public void setTrimRight(boolean value) {
        if (getOption().f == value) {
            return;
        }
        getOption().f = value;
        canRedraw();
    }
    /**
     * There is no equality check here, so every call relayouts; setUnicodeDecimal_Value only
     * stores the flag.
     */
    public void setUnicodeDecimal(boolean value) {
        //▶Unicode Decimal Option
        advanceLine();
        getOption().d = value;
        toggleLayout();
    }
    public void setUnicodeDecimal_Value(boolean value) {
        //▶Unicode Decimal Option(값만 저장한다.)
        getOption().d = value;
    }

    public void setVerticalMode(WritingMode value) {
        if (getOption().x == value) {
            return;
        }
        advanceLine();
        getOption().x = value;
        toggleLayout();
    }

    public void setWordWrapAlign(boolean value) {
        if (getOption().i == value) {
            return;
        }
        getOption().i = value;
        canRedraw();
    }

    public void setWordWrapType(WordWrapType value) {
        if (getOption().j == value) {
            return;
        }
        advanceLine();
        getOption().j = value;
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

    public void applyTypeface(Typeface newTypeface, int textStyle) {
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
        int navHeight = ViewerFacade.getBarHeight();
        if (navHeight > 0) {
            //[1-1] 바가 아래에 있는 경우
            if (ViewerFacade.isBarAtBottom()) {
                viewRect.bottom -= navHeight;
            }
            //[1-2] 바가 위에 있는 경우
            else {
                viewRect.top = navHeight;
            }
        }
        //[2] 디스플레이 CutOut 설정을 고려한다.
        if (CommonUtils.isCutoutEnabled()) {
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

    public interface TextCallback {
        void onFinished();
        void onTextChanged(String fileName);
    }

    /**
     * start is inclusive and end is exclusive.
     */
    private static class TextRange{
        int start = 0;
        int end = 0;

        TextRange(){

        }
        TextRange(int start, int end){
            this.start = start;
            this.end = end;
        }
    }
}
