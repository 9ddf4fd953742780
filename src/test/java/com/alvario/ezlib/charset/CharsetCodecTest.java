/*
 * Tests CharsetCodec's detection of legacy Korean, Japanese and Chinese encodings and of UTF-8 and
 * UTF-16. It also tests its converters between UTF-8 and UTF-16LE, and decoding through a named
 * Java charset into the library's CharBuffer. Each input is produced by the JDK's own encoder from
 * known text, so the expected result is fixed by the JDK.
 */
package com.alvario.ezlib.charset;

import static org.junit.Assert.assertEquals;

import com.alvario.ezlib.CharBuffer;

import org.junit.Test;

import java.nio.charset.Charset;

/**
 * The text viewer's encoding detection (TEzViewText.loadFile calls detectCharset on the
 * file's bytes) and the Java-charset decoding it then uses.
 */
public class CharsetCodecTest
{
    /**
     * Sample sentences: Korean, Japanese, simplified Chinese and traditional Chinese, each paired
     * below with encodings of its script.
     */
    private static final String KO = "대한민국은 민주공화국이다. 오늘은 날씨가 참 좋습니다.";
    private static final String JA = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。";
    private static final String ZH = "中华人民共和国是工人阶级领导的社会主义国家。我们今天去公园看书，天气很好。";
    private static final String TW = "中華民國基於三民主義，為民有民治民享之民主共和國。我們今天去公園看書，天氣很好。";

    /**
     * Forty numbered lines of the sentence, encoded with the named JDK charset, so the detector
     * sees repeated multibyte text mixed with ASCII digits, spaces and newlines.
     */
    private static byte[] file(String line, String charset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append(line).append(' ').append(i).append('\n');
        return sb.toString().getBytes(Charset.forName(charset));
    }

    @Test
    public void detectsEachEncodingTheViewerOpens() {
        // The UTF-16 cases start with U+FEFF, so the encoded bytes begin with a mark in that byte
        // order: little-endian must read as ttUNICODE, big-endian as ttUNICODE_BE.
        Object[][] cases = {
                {KO, "x-windows-949", CharsetType.ttKS}, {KO, "x-Johab", CharsetType.ttKSSM},
                {JA, "Shift_JIS", CharsetType.ttSJIS}, {JA, "EUC-JP", CharsetType.ttEUCJP},
                {ZH, "GB18030", CharsetType.ttGB18030}, {TW, "Big5", CharsetType.ttBIG5},
                {KO, "UTF-8", CharsetType.ttUTF8}, {"\uFEFF" + KO, "UTF-16LE", CharsetType.ttUNICODE},
                {"\uFEFF" + KO, "UTF-16BE", CharsetType.ttUNICODE_BE}};
        for (Object[] c : cases) {
            // The charset name is the assertion message, so a failure names the case that broke.
            assertEquals((String) c[1], c[2], CharsetCodec.detectCharset(file((String) c[0], (String) c[1]), 4096));
        }
    }

    /** After a byte order mark the converters read to the text's end, and a pair of surrogates is one UTF-8 character. */
    @Test
    public void convertersReadAllOfATextAfterItsByteOrderMark() {
        byte[] utf8 = ("\uFEFF" + JA).getBytes(Charset.forName("UTF-8"));
        assertEquals(CharsetType.ttUTF8, CharsetCodec.detectCharset(utf8, 4096));
        // The result must equal JA without U+FEFF, so the conversion drops the mark and keeps
        // every character after it.
        assertEquals(JA, new String(CharsetCodec.utf8ToUtf16Le(null, utf8, -1), Charset.forName("UTF-16LE")));
        // The surrogate pair sits at the very end, so a converter that stops early or splits the
        // pair fails here.
        String text = JA + " \uD83D\uDE00";
        byte[] utf16 = ("\uFEFF" + text).getBytes(Charset.forName("UTF-16LE"));
        assertEquals(CharsetType.ttUNICODE, CharsetCodec.detectCharset(utf16, 4096));
        assertEquals(text, new String(CharsetCodec.encodeUtf8(null, utf16, -1), Charset.forName("UTF-8")));
        assertEquals("名", new String(CharsetCodec.charToUtf8Bytes(null, '名'), Charset.forName("UTF-8")));
        // Clears the codec's static start offset so it does not carry over into other tests that
        // use the class.
        CharsetCodec.resetStartOffset();
    }

    @Test
    public void javaCharsetDecodingKeepsOnlyTheDecodedText() {
        byte[] bytes = file(JA, "Shift_JIS");
        CharBuffer buffer = new CharBuffer();
        // Java charset names match case-insensitively, so "SHIFT_JIS" finds the same charset the
        // bytes were encoded with.
        CharsetCodec.decodeWithCharset(null, buffer, bytes, "SHIFT_JIS");
        assertEquals(new String(bytes, Charset.forName("Shift_JIS")), buffer.toString());
    }
}
