package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.image.BackImageTransformation;
import com.alvario.ezlib.tag.TagParser;
import com.alvario.ezlib.tag.TagType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {
    private static final FileKind TEXT_TYPE = FileKind.TEXT;
    private static int BUFFER_SIZE = 1024;
    private final RectF viewRect = new RectF();
    private final Paint paint = new Paint();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final CharBuffer textBuffer = new CharBuffer();
    private Bitmap backImage;
    private TextRange selection;
    private int rowIndex;
    private float lineHeight;
    private float baseline;
    private int displayMode;
    private int marginSplit;
    private int scrollOffset;
    private int columnCount;
    private float fontSize;
    private int imageWidth;
    private int imageHeight;
    private boolean vertical;
    private float spaceWidth;
    private float charGap;
    private int chunkStart;
    private int chunkEnd;
    private boolean busy;
    private float anchorRatio;
    private volatile boolean inComment;
    private String commentKey;
    private int cachedIndex;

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
    public String extractText(int start) {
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
            HanjaMode displaySize = ViewerFacade.displaySize();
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
                            if (i < BUFFER_SIZE && ((j = i - start + 1) > 10 || j > BUFFER_SIZE / 3)) {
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
                converted.set(output.toString());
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
                                            .diskCacheStrategy(DiskCacheStrategy.a)
                                            .c0(true)
                                            .downsample(DownsampleStrategy.a)
                                            .g()
                                            .j()
                                            .d0(new BackImageTransformation(reverseColor))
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
                                public void j(Drawable placeholder) {
                                }

                                // A failed load still redraws, without an image.
                                @Override
                                public void f(Drawable errorDraw) {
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

    /**
     * Offsets into textBuffer. getLineSpan clamps end to at most length-1.
     */
    private static class TextRange {
        int start;
        int end;

        TextRange() {
            start = 0;
            end = 0;
        }

        TextRange(int s, int e) {
            start = s;
            end = e;
        }
    }

    public interface TextCallback {
        void onTextChanged(String text);

        void onFinished();
    }
}
