/*
 * Detects the encoding of a byte array and converts East Asian multibyte and Unicode encodings
 * into UTF-16, either into a CharBuffer or as little-endian byte arrays. It also converts UTF-16LE
 * back to UTF-8 and offers a few character-class tests. detectCharset checks for a BOM, then UTF-8
 * validity, then zero bytes, and finally compares six prober scores against a threshold. As a side
 * effect it stores the BOM length in the static startOffset, which several later conversions use
 * to bound or skip input, while decodeKssm and convertDoubleByteToUtf8 reset it to zero. The KS,
 * KSSM, Shift_JIS and normalization tables are static 65536-entry arrays filled lazily from .ez
 * assets through CommonUtils.loadCharTable, each guarded by its own loaded flag, so the first call
 * needs a Context.
 */
package com.alvario.ezlib.charset;

import android.content.Context;

import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.ProgressStatus;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * 文字エンコード変換・文字種判定ユーティリティ
 *
 * UTF-8, UTF-16LE/BE, Shift_JIS, EUC-JP, GB18030, Big5, KS(MS949), KSSM の
 * 自動判定・相互変換および文字種（漢字・かな・アラビア文字）の判定を行う。
 * 変換テーブルは han/ 以下の .ez ファイルからロードする。
 */
public final class CharsetCodec {

    // ================================================================
    // 定数
    // ================================================================

    /* UTF-16 LE BOM */
    public final static byte[] utf16LeBom = {(byte) 0xFF, (byte) 0xFE};
    /* UTF-16 BE BOM */
    public final static byte[] utf16BeBom = {(byte) 0xFE, (byte) 0xFF};
    /* UTF-8 BOM */
    public final static byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    // ================================================================
    // .ezファイルからロードする変換テーブル (65536要素, index→UTF-16文字)
    // ================================================================

    /** KS(MS949) → UTF-16 */
    public final static char[] ksDecodeTable = new char[65536];
    /** KSSM → UTF-16 */
    public final static char[] extDecodeTable = new char[65536];
    /** 漢字・かな正規化テーブル */
    private final static char[] hanjaCompatTable = new char[65536];
    /** Shift_JIS → UTF-16 変換テーブル */
    private final static char[] sjisDecodeTable = new char[65536];

    // ================================================================
    // 状態
    // ================================================================

    /** 読み込み開始オフセット（BOM長） */
    private static int startOffset = 0;
    
    /** 正規化テーブルロード済みフラグ */
    private static boolean hanjaTableLoaded = false;

    /** Shift_JISテーブルロード済みフラグ */
    private static boolean sjisTableLoaded = false;

    /** KSテーブルロード済みフラグ */
    private static boolean ksTableLoaded = false;

    /** KSSMテーブルロード済みフラグ */
    private static boolean extTableLoaded = false;

    /** GB18030スコアの重み */
    private static float scoreWeight = 1.0f;

    // ================================================================
    // テーブルロード・重み付け
    // ================================================================

    /**
     * Shift_JIS → UTF-16 変換テーブルをロードする。
     * han/sjis.ez から同期ロードする。
     */
    public static boolean loadSjisTable(Context context) {
        // Returns true at once after a successful load; until then each call first refills the
        // whole table with the identity mapping, so any code the .ez file does not cover decodes
        // to its own 16-bit value.
        try {
            if (sjisTableLoaded) return true;
            // 恒等テーブル(index→そのcodepoint)作成
            for (int i = 0; i < sjisDecodeTable.length; i++)
                sjisDecodeTable[i] = (char) i;
            // han/sjis.ez から外部テーブルを同期ロード
            if (context == null) return false;
            // A null context or a failed asset load returns false with the flag still false, so
            // the next call retries from the identity fill; sjisToUtf16Le calls this lazily and
            // returns null when the flag stays false.
            if (!CommonUtils.loadCharTable(context, "han/sjis.ez", sjisDecodeTable)) return false;
            sjisTableLoaded = true;
        } catch (Exception ex) {
            // An exception during the fill or the load leaves the table marked unloaded, and the
            // method then returns false.
            sjisTableLoaded = false;
        }
        return sjisTableLoaded;
    }

    /**
     * GB18030スコア重みを設定する。
     */
    public static void setScoreWeight(float w) { scoreWeight = w; }

    // ================================================================
    // UTF-8 I/O 共通ヘルパー
    // ================================================================

    /**
     * 2バイト(UTF-16LE)→UTF-8バイトを出力バイトバッファに書き込む。
     * @param tmpB 出力バイトバッファ（長さ3以上）
     */
    private static char encodeCharToUtf8(byte[] tmpB, byte b1, byte b2) {
        // Used by convertDoubleByteToUtf8; b1 is the low byte and b2 the high byte of one UTF-16LE
        // code unit, and the char returned is the number of bytes written, not a character.
        return writeUtf8Char(tmpB, b1, b2);
    }

    /**
     * 2バイト(UTF-16LE)→UTF-8バイト変換（内部ヘルパー）
     * @param tmpB 出力バイトバッファ（長さ3以上）
     * return 書き込んだバイト数
     */
    private static char writeUtf8Char(byte[] tmpB, byte b1, byte b2) {
        char i;
        // Rebuilds the code unit little-endian, e.g. b1=0x42 and b2=0x30 give U+3042; because the
        // value is a char it never exceeds 0xFFFF, so one to three bytes are written and
        // supplementary characters have to go through writeUtf8Pair.
        char UnicodeInt = (char) ((b1 & 0xFF) + (b2 & 0xFF) * 256);

        // ASCII passes through as one byte; the branches below split higher values into a lead
        // byte carrying the 0xC0 or 0xE0 marker and continuation bytes carrying 0x80, with
        // CommonUtils.pow supplying the divisors.
        if (UnicodeInt <= 0x7F) {
            i = 1;
            tmpB[0] = (byte) UnicodeInt;
        } else if (UnicodeInt <= 0x7FF) {
            i = 0; tmpB[i++] = (byte) (UnicodeInt / CommonUtils.pow(2, 6) + 0xC0);
                   tmpB[i++] = (byte) (UnicodeInt % CommonUtils.pow(2, 6) + 0x80);
        } else if (UnicodeInt <= 0xFFFF) {
            i = 0; tmpB[i++] = (byte) (UnicodeInt / CommonUtils.pow(2, 12) + 0xE0);
                   tmpB[i++] = (byte) (UnicodeInt / CommonUtils.pow(2, 6) % CommonUtils.pow(2, 6) + 0x80);
                   tmpB[i++] = (byte) (UnicodeInt % CommonUtils.pow(2, 6) + 0x80);
        } else {
        	i = 0;
        }

        // The char return carries the count 1, 2 or 3; callers add it to an int output offset.
        return i;
    }

    /**
     * サロゲートペア(UTF-16LE 4バイト)→UTF-8 4バイト
     * @param tmpB 出力バイトバッファ（長さ4以上）
     * @return 書き込んだバイト数（ペアでなければ0）
     */
    private static char writeUtf8Pair(byte[] tmpB, byte[] bytes, int pos, int end) {
        // Needs four bytes from pos: a high surrogate as a little-endian unit at pos and a low
        // surrogate at pos+2; otherwise it returns 0 and encodeUtf8 falls back to writeUtf8Char
        // for a single unit.
        if (pos + 3 >= end) return 0;
        int hi = (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8);
        int lo = (bytes[pos + 2] & 0xFF) | ((bytes[pos + 3] & 0xFF) << 8);
        if (hi < 0xD800 || hi > 0xDBFF || lo < 0xDC00 || lo > 0xDFFF) return 0;
        // Example: hi=0xD83D and lo=0xDE00 give cp = 0x10000 + (0x3D << 10) + 0x200 = 0x1F600,
        // written below as F0 9F 98 80.
        int cp = 0x10000 + ((hi - 0xD800) << 10) + (lo - 0xDC00);
        tmpB[0] = (byte) (0xF0 | (cp >> 18));
        tmpB[1] = (byte) (0x80 | ((cp >> 12) & 0x3F));
        tmpB[2] = (byte) (0x80 | ((cp >> 6) & 0x3F));
        tmpB[3] = (byte) (0x80 | (cp & 0x3F));
        return 4;
    }

    /**
     * UTF-8 4バイト→サロゲートペア(UTF-16LE 4バイト)
     * @param oChar 出力バッファ（長さ4以上）
     * @return 書き込んだバイト数（4バイト文字でなければ0）
     */
    private static int decodeUtf8Pair(byte[] oChar, byte[] bytes, int pos, int end) {
        // Only a 11110xxx lead byte with at least three more bytes before end qualifies; the
        // continuation bytes are not checked for their marker, only their low six bits are taken.
        if (pos + 3 >= end || (bytes[pos] & 0xF8) != 0xF0) return 0;
        int cp = ((bytes[pos] & 0x07) << 18) | ((bytes[pos + 1] & 0x3F) << 12) | ((bytes[pos + 2] & 0x3F) << 6) | (bytes[pos + 3] & 0x3F);
        // Example: F0 9F 98 80 assembles cp=0x1F600; cp-0x10000=0xF600 splits into
        // hi=0xD800+0x3D=0xD83D and lo=0xDC00+0x200=0xDE00, stored below little-endian as 3D D8 00
        // DE.
        int hi = 0xD800 + ((cp - 0x10000) >> 10);
        int lo = 0xDC00 + ((cp - 0x10000) & 0x3FF);
        oChar[0] = (byte) hi;
        oChar[1] = (byte) (hi >> 8);
        oChar[2] = (byte) lo;
        oChar[3] = (byte) (lo >> 8);
        return 4;
    }

    /**
     * UTF-8バイト列→UTF-16LE変換([0]下位, [1]上位)
     * @param oChar 出力バッファ（長さ2）
     * @return 読み取ったバイト数
     */
    private static int decodeUtf8Char(byte[] oChar, byte byte0, byte byte1, byte byte2) {
        int i;
        int sChar;
        int ch;
        try {
            // The body returns on its first pass, so the loop runs exactly once.
            while (true) {
                i = 0;
                oChar[0] = 0;
                oChar[1] = 0;
                ch = byte0 & 0xFF;
                sChar = byte1 & 0xFF;
                int tmpChar = byte2 & 0xFF;
                // The lead byte alone chooses the length: any byte with its top three bits set,
                // four-byte leads included, is read as three bytes, 110xxxxx as two, and anything
                // else, including a stray continuation byte such as 0xA9, keeps its low seven bits
                // as one byte.
                if ((ch & 0xE0) == 0xE0) {
                    // Example: E3 81 82 gives (0x3 << 12) | (0x01 << 6) | 0x02 = U+3042, stored
                    // below as 42 30 with 3 returned.
                    ch = ((ch & 0xF) << 12) | ((sChar & 0x3F) << 6) | (tmpChar & 0x3F);
                    i = 3;
                } else if ((ch & 0xC0) == 0xC0) {
                    ch = ((ch & 0x1F) << 6) | (sChar & 0x3F);
                    i = 2;
                } else {
                    ch = (ch & 0x7F);
                    i = 1;
                }
                oChar[0] = (byte) (ch % 256 & 0xff);
                oChar[1] = (byte) (ch / 256 & 0xff);
                return i;
            }
        } catch (Exception ex) {
            // If writing into oChar throws, the caller is told one byte was consumed, so its scan
            // still moves forward.
            return 1;	// 戻り値は読み込んだ長さを返す
        }
    }

    // ================================================================
    // UTF-8 バリデーション / 文字種判定
    // ================================================================

    /**
     * 入力バイトがUTF-8として正しくエンコードされているかを判定する。
     * @param bs       入力バイト列
     * @param checkLen 検査長さ
     * @return true=有効なUTF-8（マルチバイト文字を含む）
     */
    public static boolean isValidUtf8(byte[] bs, int checkLen) {
        // ok becomes true only after one complete multibyte sequence passes, so all-ASCII input
        // returns false and detection moves on to its later steps; count feeds the stray-byte rule
        // below.
        boolean ok = false;
        int count = 0;
        int[] c = new int[4];

        if (checkLen >= 3 && CommonUtils.compareBytes(bs, utf8Bom, 3) == 0)
            return true;	// BOM付き＝UTF-8

        for (int p = 0; p < checkLen; p++) {
            c[0] = 0; c[1] = 0; c[2] = 0; c[3] = 0;
            c[0] = bs[p] & 0xFF;

            // ASCII bytes are skipped without touching count or ok.
            if ((bs[p] & 0x80) == 0) continue;

            if ((bs[p] & 0xff & 0xe0) == 0xc0) {
                p++;
                // A two-byte lead in the last position of the window returns true at once, even
                // when ok is still false and nothing else has been checked.
                if (checkLen - p < 1) return true;	// 末尾で途切れた場合は有効とみなす
                if (p >= checkLen) return false;
                c[1] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
                int unicodeInt = ((c[0] & 0x1F) << 6) | (c[1] & 0x3F);

                // Rejects overlong two-byte forms: C1 81 assembles 0x41, below 0x80, so the scan
                // returns false.
                if (!(unicodeInt >= 0x80 && unicodeInt <= 0x7FF)) return false;
            } else if ((bs[p] & 0xff & 0xf0) == 0xE0) {
                p++;
                if (checkLen - p < 2) return true;
                if (p >= checkLen) return false;
                c[1] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
                p++;
                if (p >= checkLen) return false;
                c[2] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
                int unicodeInt = ((c[0] & 0x0F) << 12) | ((c[1] & 0x3F) << 6) | (c[2] & 0x3F);

                // Rejects overlong three-byte forms below 0x800, e.g. E0 81 81 assembles 0x41 and
                // fails.
                if (!(unicodeInt >= 0x800 && unicodeInt <= 0xFFFF)) return false;
            } else {
                // 不正な先頭バイト：それまでに3文字以上の有効なマルチバイト文字があればUTF-8とみなす
                if ((bs[p] & 0xFF & 0xF8) != 0xF0) return count > 2;
                // Only an 11110xxx lead reaches this point; as with the shorter forms, a four-byte
                // lead with fewer than three bytes left after it is accepted as a truncated tail.
                p++;
                if (checkLen - p < 3) return true;
                if (p >= checkLen) return false;
                c[1] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
                p++;
                if (p >= checkLen) return false;
                c[2] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
                p++;
                if (p >= checkLen) return false;
                c[3] = bs[p] & 0xFF;
                if (0x80 != (bs[p] & 0xff & 0xc0)) return false;
            	int unicodeInt = ((c[0] & 0x07) << 21) | ((c[1] & 0x3F) << 12) | ((c[2] & 0x3F) << 6) | (c[3] & 0x3F);

                if (!(unicodeInt >= 0x10000 && unicodeInt <= 0x10FFFF)) return false;
            }
            // count and ok change only after a sequence passes every check, so a rejection partway
            // through returns false without counting it.
            count++;
            ok = true;
        }
        return !ok ? false : true;
    }

    /**
     * 文字コード自動判定
     * @param bs      判定対象バイト列
     * @param checkLen 検査長さ（0以下=10240）
     * @return 判定された文字コード種別
     */
    public static CharsetType detectCharset(byte[] bs, int checkLen) {
        try {
        // A null bs throws here and the catch below turns it into ttUTF8.
        int dLen = bs.length;
        int xx = 0;

        // A checkLen of zero or less means the first 10240 bytes, and the window is then clamped
        // to the array length, e.g. a 500-byte array with checkLen 0 scans 500 bytes.
        if (checkLen <= 0) checkLen = 1024 * 10;
        if (dLen < checkLen) checkLen = dLen;

        if (dLen >= 3) {
            // startOffset ends at 3 only when the UTF-8 BOM matches and at 2 only when a UTF-16
            // BOM matches; every other path resets it to 0 below, so later conversions skip
            // exactly the detected BOM.
            startOffset = 3; // 読み込み開始位置をBOM長に設定
            if (CommonUtils.compareBytes(bs, utf8Bom, utf8Bom.length) == 0)
            	return CharsetType.ttUTF8;  // UTF-8 BOM (EF BB BF)
        }
        if (dLen >= 2) {
            startOffset = 2; 
            if (CommonUtils.compareBytes(bs, utf16LeBom, utf16LeBom.length) == 0)
                return CharsetType.ttUNICODE;  // UTF-16LE BOM (FF FE)
            if (CommonUtils.compareBytes(bs, utf16BeBom, utf16BeBom.length) == 0)
            	return CharsetType.ttUNICODE_BE;  // UTF-16BE BOM (FE FF)
        }
        startOffset = 0;
        // UTF-8 validity is tested before the zero-byte check, so ASCII-only text, which
        // isValidUtf8 rejects, falls through to the later tests.
        if (isValidUtf8(bs, checkLen))
        	return CharsetType.ttUTF8;

        // 先頭10バイト内に0x00があればUTF-16LEとみなす
        for (xx = 0 ; xx < dLen && xx < 10 ; xx++) {
            // The zero-byte test reports ttUNICODE whatever the byte order, since the BOM tests
            // above have already failed.
            if ((bs[xx] & 0xFF) == 0x00)
            	return CharsetType.ttUNICODE;
        }

        // Each prober is handed the array and the position of every high lead byte found below,
        // and its getConfidence value afterwards becomes that candidate's score.
        KsProber 			pKs   		  = new KsProber();
		KssmProber 			pKssm 		  = new KssmProber();
        SjisProber 			pSjis 		  = new SjisProber();
        CharsetProber 		pEucj 		  = new EucJpProber();
        CharsetProber 		pGb18030 	  = new Gb18030Prober();
        CharsetProber 		big5Prober 	  = new Big5Prober();

        xx = 0;
        int eucJ = 0;  // 0x80以上の先頭バイト数
        // The scan steps one byte for ASCII and two after a high byte, taking the next byte as its
        // trail; eucJ counts the high lead bytes seen.
        while (xx < checkLen) {
            if ((bs[xx] & 0xFF) < 0x80) {
            	xx++;
            	continue;
            }
            eucJ++;
            // A high byte in the last position of the window has no trail byte, so scanning stops
            // there without passing it to the probers.
            if (xx + 1 >= checkLen) break;
            pKs.analyze(bs, xx);
            pKssm.analyze(bs, xx);
            pSjis.analyze(bs, xx);
            pEucj.analyze(bs, xx);
            pGb18030.analyze(bs, xx);
            big5Prober.analyze(bs, xx);
            xx += 2;
        }

        float fKsQty = pKs.getConfidence();
        float fKssmQty = pKssm.getConfidence();
        float fSjisQty = pSjis.getConfidence();
        float fEucjQty = pEucj.getConfidence();
        // Only the GB18030 score is scaled by scoreWeight, set through setScoreWeight; with the
        // default 1.0 it is unchanged.
        float fGb18030Qty = pGb18030.getConfidence() * scoreWeight;
        float fB5Qty = big5Prober.getConfidence();

        // 判定しきい値：マルチバイト数の1/4（上限50）
        if ((eucJ / 4) > 50) eucJ = 50; else eucJ /= 4;

        // eucJ now holds the threshold, a quarter of the high-byte count capped at 50: 120 high
        // bytes give 30, 400 give 100 and are capped to 50. If no candidate passes, the result
        // stays ttUTF8.
        CharsetType charCode = CharsetType.ttUTF8;  // 判定不可ならUTF-8

        // しきい値を超え、かつ前の候補より高いスコアのものを採用
        if (fEucjQty > (float) eucJ && fEucjQty > 0.0f) {
        	// Each later candidate must beat both the threshold and the best so far, and a loser's
        	// variable is overwritten with that best; ties keep the earlier candidate. Example:
        	// threshold 30, EUC-JP 25, SJIS 40, GB 35: EUC-JP fails and is reset to 0, SJIS wins
        	// at 40, GB's 35 becomes 40, and Big5 then needs more than 40.
        	charCode = CharsetType.ttEUCJP;
        } else fEucjQty = 0.0f;
        if (fSjisQty > (float) eucJ && fSjisQty > fEucjQty) {
        	charCode = CharsetType.ttSJIS;
        } else fSjisQty = fEucjQty;
        if (fGb18030Qty > (float) eucJ && fGb18030Qty > fSjisQty) {
        	charCode = CharsetType.ttGB18030;
        } else fGb18030Qty = fSjisQty;
        if (fB5Qty > (float) eucJ && fB5Qty > fGb18030Qty) {
        	charCode = CharsetType.ttBIG5;
        } else fB5Qty = fGb18030Qty;
        if (fKssmQty > (float) eucJ && fKssmQty > fB5Qty) {
        	charCode = CharsetType.ttKSSM;
        } else fKssmQty = fB5Qty;
        if (fKsQty > (float) eucJ && fKsQty > fKssmQty) {
        	charCode = CharsetType.ttKS;
        }
        return charCode;
        } catch (Exception ex) {
            // Any runtime failure, such as a null array or an exception inside a prober, falls
            // back to UTF-8.
            return CharsetType.ttUTF8;
        }
    }

    // ================================================================
    // メイン変換: decode各種 → CharBuffer (UTF-16)
    // ================================================================

    /**
     * 指定文字コードでデコードして CharBuffer へ格納する。
     * @param bytes       入力バイト列
     * @param charsetName 指定文字コード（null/空=UTF-8, "KS"=MS949, "KSSM"=KSSM）
     * @return 変換成否
     */
    public static boolean decodeWithCharset(Context context, CharBuffer buffer, byte[] bytes, String charsetName) {
        try {
            if (charsetName == null || charsetName.isEmpty())
                charsetName = "UTF-8";
            if (charsetName.equalsIgnoreCase("KS"))
                charsetName = "MS949";
            // KSSM is routed to the table-based decodeKssm with dataLen -1, which decodes the
            // whole array and also resets startOffset to 0.
            if (charsetName.equalsIgnoreCase("KSSM")) {
                return decodeKssm(context, buffer, bytes, -1);
            }

            // Javaのデコーダでデコードする
            Charset charset = Charset.forName(charsetName);
            // デコード: ByteBuffer → UTF-16 char[]
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            // Charset.forName throws for an unknown or unsupported name, which lands in the catch;
            // Charset.decode replaces malformed or unmappable bytes with U+FFFD instead of
            // failing. The whole array is decoded, so startOffset is not applied here.
            java.nio.CharBuffer cb = charset.decode(bb);
            // The decoder's backing array can be longer than the decoded text, so only the first
            // limit() chars are copied.
            char[] decoded = java.util.Arrays.copyOf(cb.array(), cb.limit());

            // char[] → CharBuffer へ格納
            buffer.setChars(decoded);
        } catch (Exception ex) {
            // A failure leaves the target buffer cleared rather than partly filled.
            buffer.clear();
            return false;
        }
        return true;
    }

    // ================================================================
    // 漢字・かな正規化
    // ================================================================

    /**
     * 漢字を正規化テーブルで変換する。
     * テーブルは初回に han/ko.ez からロードする。
     * @param ch 変換対象文字
     * @return 正規化された文字
     */
    public static char normalizeHanja(Context context, char ch) {
        // 漢字範囲(U+3400-U+9F9C) 及び CJK互換漢字(U+F900-U+FA0B) 外ならそのまま返す
        if (! ((ch >= 0x3400 && ch <= 0x9F9C) || (ch >= 0xF900 && ch <= 0xFA0B)) ) return ch;
        // 未ロードの場合、テーブルをロードする
        if (!hanjaTableLoaded) loadHanjaTable(context);
        // ロードできなかった場合、そのまま返す
        if (!hanjaTableLoaded) return ch;
        // The range test above comes before the load, so characters outside the ranges never
        // trigger reading the asset; the table is indexed by the char itself, identity entries
        // return ch unchanged, and a zero entry also keeps ch.
        char pocC = hanjaCompatTable[ch];
        if (pocC != 0) ch = pocC;
        return ch;
    }

    /**
     * かなを正規化テーブルで変換する。
     * @param ch 変換対象文字
     * @return 正規化された文字
     */
    public static char normalizeKana(Context context, char ch) {
        // ひらがな・カタカナの範囲外ならそのまま返す
        if (! (ch >= 0x3041 && ch <= 0x30F3) ) return ch;
        // 未ロードの場合、テーブルをロードする
        if (!hanjaTableLoaded) loadHanjaTable(context);
        // ロードできなかった場合、そのまま返す
        if (!hanjaTableLoaded) return ch;
        // Shares hanjaCompatTable with normalizeHanja, so both ranges come from the one han/ko.ez
        // load; the kana range stops at U+30F3 while isKana accepts up to U+30F6.
        char pocC = hanjaCompatTable[ch];
        if (pocC != 0) ch = pocC;
        return ch;
    }
    
    // ================================================================
    // 韓国語デコード
    // ================================================================

    /**
     * KSSM → UTF-16 (CharBuffer格納)
     * @param context
     * @param buffer  格納先バッファ
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return 変換成否
     */
    public static boolean decodeKssm(Context context, CharBuffer buffer, byte[] bytes, int dataLen) {
        // The buffer is cleared first, so every early false return leaves it empty.
        buffer.clear();
        ProgressStatus.set(-100);
        
        // KSSM decoding always reads from index 0 and resets the shared startOffset, so later
        // conversions in this class see no BOM offset until detectCharset runs again.
        startOffset = 0;
        // A negative dataLen means the whole array, larger values are clamped to the array length,
        // and zero or an empty array returns false.
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return false;

        int xx = 0;
        int yy = 0;
        int compCount = 0;
        char ksChar = 0;
        char tmpChar = 0;

        // KSSMテーブルがロードできなければ変換できない
        ProgressStatus.set(-102);
        // The table load must succeed before any decoding; on first use with a null Context it
        // fails and the method returns false.
        if (loadExtTable(context)) {
        } else {
        	return false;
        }

        // デコード後の文字数を算定
        compCount = 0;
        // First pass counts output chars: each byte of 0x80 or more is taken to start a two-byte
        // code. Example: 41 B0 A1 42 counts 41, B0A1 and 42 as 3 chars; a high byte in the last
        // position counts once.
        while (compCount < dataLen) {
            if ((bytes[compCount] & 0xFF) >= 0x80) compCount += 2;
            else compCount++;
            yy++;
        }

        // KSSMデコード処理
        try {
	        ProgressStatus.set(-102);
	        // The char count is checked against 0x08000000 before capacity is requested.
	        if (yy >= 0x08000000) return false;	// サイズ上限超過
	        ProgressStatus.set(-2);
	        buffer.ensureCapacity(yy);
	        ProgressStatus.set(-100);
	        compCount = 0;
	        xx = yy;	// 文字数
	        yy = 0;
	        while (compCount < dataLen) {
	            ksChar = (char) (bytes[compCount] & 0xFF);
	            // A high byte with a trail byte inside dataLen forms the index lead*256+trail,
	            // e.g. B0 A1 gives 0xB0A1; a lone high byte at the end is looked up by its own
	            // value.
	            if (ksChar >= 0x80 && compCount + 1 < dataLen) {
	                ksChar = (char) ((bytes[compCount] & 0xFF)
	                               * 256 + (bytes[compCount + 1] & 0xFF));
	                compCount += 2;
	            } else {
	                compCount++;
	            }
	
	            tmpChar = extDecodeTable[ksChar];
	            // Three codes are forced to fixed characters whatever the table holds: 0xD934 to
	            // U+00B7, 0xD935 to U+2025 and 0xD936 to U+2026.
	            if (ksChar == 0xd934) tmpChar = 0xb7; else {
	                if (ksChar == 0xd935) tmpChar = 0x2025; else {
	                    if (ksChar == 0xd936) tmpChar = 0x2026; }}
	            // A zero table entry keeps the raw code as the output char.
	            if (tmpChar != 0) ksChar = tmpChar;
	            buffer.chars[yy] = ksChar;
	            yy++;
	            // Stopping at the counted length keeps the write index inside the capacity
	            // requested above; both passes step through the bytes by the same rule, so they
	            // reach the same count.
	            if (yy >= xx) break;
	        }
	        // count is set directly because chars was written by index rather than through append.
	        buffer.count = yy;
	        ProgressStatus.set(0);
        } catch (Exception ex) {
        	return false;
        }
        return true;
    }

    /**
     * 2バイト単位(UTF-16LE)のバイト列をUTF-8バイト列に変換する。
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return バイト列(UTF-8)またはnull(失敗時)
     */
    public static byte[] convertDoubleByteToUtf8(Context context, byte[] bytes, int dataLen) {
        byte twoChar0 = 0;
        byte[] tmpB = new byte[5];
        byte[] outC;
        int xx = 0;
        int tmpCount = 0;
        int arraySize = 0;
        int compCount = 0;

        try {
        ProgressStatus.set(-100);
        // Like decodeKssm, this resets startOffset and reads from index 0, so a leading FF FE is
        // converted as the character U+FEFF rather than skipped.
        startOffset = 0;
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return null;

        compCount = 0;
        ProgressStatus.set(-102);
        // Each two-byte unit yields at most three UTF-8 bytes, so dataLen*5 + 8192 is well above
        // what the loop writes; the result is copied into an exact-size array afterwards.
        arraySize = dataLen * 5 + 8192;	// UTF-8変換後のサイズを見込む
        if (arraySize >= 0x08000000) return null;
        ProgressStatus.set(-2);
        outC = new byte[arraySize];
        ProgressStatus.set(-100);
        xx = startOffset;
        // Reads little-endian pairs, the byte at xx low and the next one high; an odd final byte
        // is paired with 0, so a lone 41 at the end becomes U+0041.
        while (xx < dataLen) {
            twoChar0 = bytes[xx++];
            tmpCount = encodeCharToUtf8(tmpB, twoChar0, xx < dataLen ? bytes[xx] : 0);
	        System.arraycopy(tmpB, 0, outC, compCount, (int)tmpCount);
            compCount += tmpCount;
            // 2バイト進める
            xx++;
            
        }
        ProgressStatus.set(-102);
        if (compCount >= 0x08000000) return null;
        ProgressStatus.set(-2);
              byte[] byC =  new byte[compCount];
              System.arraycopy(outC, 0, byC, 0, compCount);
              ProgressStatus.set(0);
              return byC;
        } catch (Exception ex) {
        	byte[] byE = null;
        	return byE;
        }
    }

    /**
     * KS(MS949) → UTF-16 (CharBuffer格納)
     * @param context
     * @param buffer  格納先バッファ
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return 変換成否
     */
    public static boolean decodeKs(Context context, CharBuffer buffer, byte[] bytes, int dataLen) {
        buffer.clear();
        ProgressStatus.set(-100);
        
        // dataLen is clamped using the shared startOffset left by the last detectCharset or
        // resetStartOffset call.
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return false;

        int xx = 0;
        int yy = 0;
        int compCount = 0;
        char ksChar = 0;
        char tmpChar = 0;

        if (dataLen >= 0x08000000) return false;	// サイズ上限超過
        if (loadKsTable(context)) {
        } else {
        	return false;
        }

        // デコード後の文字数を算定
        compCount = 0;
        // Same counting rule as decodeKssm: a byte of 0x80 or more is taken to lead a two-byte
        // code, so the count fixes the capacity requested below.
        while (compCount < dataLen) {
            if ((bytes[compCount] & 0xFF) >= 0x80) compCount += 2;
            else compCount++;
            yy++;
        }

        // KSデコード処理
        try {
	        ProgressStatus.set(-102);
	        if (yy >= 0x08000000) return false;	// サイズ上限超過
	        ProgressStatus.set(-2);
	        buffer.ensureCapacity(yy);
	        ProgressStatus.set(-100);
	        compCount = 0;
	        xx = yy;	// 文字数
	        yy = 0;
	        while (compCount < dataLen) {
	            ksChar = (char) (bytes[compCount] & 0xFF);
	            // The 16-bit index combines lead and trail, e.g. B0 A1 gives 0xB0A1, and is looked
	            // up in ksDecodeTable.
	            if (ksChar >= 0x80 && compCount + 1 < dataLen) {
	                ksChar = (char) ((bytes[compCount] & 0xFF) * 256
	                                + (bytes[compCount + 1] & 0xFF));
	                compCount += 2;
	            } else {
	                compCount++;
	            }
	            tmpChar = ksDecodeTable[ksChar];
	            // 0xA1A4, 0xA1A5 and 0xA1A6 are forced to U+00B7, U+2025 and U+2026 whatever the
	            // table maps them to; a zero table entry keeps the raw code.
	            if (ksChar == 0xa1a4) tmpChar = 0xb7; else {
	                if (ksChar == 0xa1a5) tmpChar = 0x2025; else {
	                    if (ksChar == 0xa1a6) tmpChar = 0x2026; }}
	            if (tmpChar != 0) ksChar = tmpChar;
	            buffer.chars[yy] = ksChar;
	            yy++;
	            // Stops at the counted length so the write index stays inside the capacity
	            // requested above.
	            if (yy >= xx) break;
	        }
	        buffer.count = yy;
	        ProgressStatus.set(0);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // ================================================================
    // 韓国語 エンコード
    // ================================================================

    /**
     * MS949バイト列をデコードし、既定の文字コードで再エンコードする。
     * dataLen <0=全部 0=処理なし
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return 変換後のバイト列またはnull(失敗時)
     */
    public static byte[] encodeMs949(Context context, byte[] bytes, int dataLen) {
        byte[] outC;

        ProgressStatus.set(-100);
        
        // The BOM length from the last detectCharset is skipped: dataLen bytes are copied starting
        // at startOffset.
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return null;

        ProgressStatus.set(-102);
        if (dataLen >= 0x08000000) return null;	// サイズ上限超過
        try {
            ProgressStatus.set(-2);
            outC = new byte[dataLen];
            System.arraycopy(bytes, startOffset, outC, 0, dataLen);
            // The text is decoded with the ms949 charset and re-encoded by getBytes() in the
            // platform default charset, so the output encoding depends on the runtime; an
            // unsupported charset name throws and returns null.
            String decodeText = new String(outC, "ms949");
            outC = decodeText.getBytes();
            ProgressStatus.set(0);
            return outC;
        } catch (Exception ex1) {
            return null;
        }
    }

    // ================================================================
    // 日本語 変換
    // ================================================================

    /**
     * Shift_JIS バイト列 → UTF-16LE バイト列
     * sjisDecodeTableを未ロードならロードしてから使用する。
     * @param context
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return バイト列(UTF-16LE)またはnull(失敗時)
     */
    public static byte[] sjisToUtf16Le(Context context, byte[] bytes, int dataLen) {
        try {
        ProgressStatus.set(-100);
        // dataLen is clamped with the shared startOffset, and the table is loaded lazily, so a
        // missing Context on first use makes this return null.
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return null;
        if (!sjisTableLoaded) loadSjisTable(context);
        if (!sjisTableLoaded) return null;

        char[] tw;
        int chk = 0;
        int i = 0;
        int u = 0;


        ProgressStatus.set(-102);
        if (dataLen >= 0x08000000) return null;	// サイズ上限超過
        ProgressStatus.set(-2);
        // Each output char consumes at least one byte, so dataLen chars always suffice.
        tw = new char[dataLen];
        ProgressStatus.set(-100);

        i = 0; u = 0;
        while (i < dataLen) {
            chk = bytes[i++] & 0xFF;
            // A byte of 0x80 or more with a following byte is looked up at lead*256+trail; a lone
            // high byte at the end and every byte below 0x80 pass through as their own value.
            if (chk >= 0x80 && i < dataLen) {
                int trail = bytes[i++] & 0xFF;
                tw[u] = sjisDecodeTable[chk * 256 + trail];
            } else {
                tw[u] = (char) chk;
            }
            u++;
        }

        ProgressStatus.set(-102);
        if (u >= 0x08000000) return null;	// サイズ上限超過
        ProgressStatus.set(-2);
        // Output is two bytes per char, low byte first, so U+3042 becomes 42 30.
        byte[] byC = new byte[u * 2];
        for (i = 0; i < u; i++) {
            // リトルエンディアン（下位バイト、上位バイトの順）で格納
            byC[2 * i]     = (byte) ((tw[i] % 256) & 0xFF );
            byC[2 * i + 1] = (byte) ((tw[i] / 256) & 0xFF );
        }
        ProgressStatus.set(0);
        return byC;
        } catch (Exception ex) {
        	byte[] byE = null;
        	return byE;
        }
    }

    /**
     * UTF-8 バイト列 → UTF-16LE バイト列
     * @param context
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return バイト列(UTF-16LE)またはnull(失敗時)
     */
    public static byte[] utf8ToUtf16Le(Context context, byte[] bytes, int dataLen) {
        byte[] tmpB;
        byte[] outC;
        byte twoChar0 = 0;
        int xx = 0;
        int yy = 0;
        int arraySize = 0;
        int tmpCount = 0;

        try {
        ProgressStatus.set(-100);
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return null;

        ProgressStatus.set(-102);
        // Each input byte yields at most two output bytes (one to three UTF-8 bytes become two,
        // four become four), so dataLen*2 is always enough.
        arraySize = dataLen * 2;
        if (arraySize >= 0x08000000) return null;	// サイズ上限超過
        ProgressStatus.set(-2);
        tmpB = new byte[4];
        outC = new byte[arraySize];
        ProgressStatus.set(-100);

        xx = startOffset;  // 読み込み開始位置
        dataLen += startOffset;  // from here the end index: the bytes after a BOM are all read
        yy = 0;
        while (xx < dataLen) {
            // A four-byte character becomes a surrogate pair: four bytes in, four bytes out.
            if (decodeUtf8Pair(tmpB, bytes, xx, dataLen) > 0) {
                System.arraycopy(tmpB, 0, outC, yy, 4);
                xx += 4;
                yy += 4;
                continue;
            }
            // ①UTF-8の1文字分をUTF-16LEの2バイトに変換
            twoChar0 = bytes[xx++];
            // Bytes past the end are passed as 0, so a truncated sequence reads zeros instead of
            // indexing beyond the input.
            tmpCount = decodeUtf8Char(tmpB, twoChar0, xx < dataLen ? bytes[xx] : 0,
            		xx + 1 < dataLen ? bytes[xx + 1] : 0);

            // The lead byte was already consumed by xx++, so only tmpCount-1 more are skipped; a
            // three-byte sequence advances xx by 3 in total.
            xx = xx + (tmpCount - 1);
            // ②出力バッファにコピー
            System.arraycopy(tmpB, 0, outC, yy, 2);
            yy += 2;
        }
        ProgressStatus.set(-102);
        if (yy >= 0x08000000) return null;	// サイズ上限超過
         ProgressStatus.set(-2);
         byte[] byC =  new byte[yy];
         System.arraycopy(outC, 0, byC, 0, yy);
         ProgressStatus.set(0);
         return byC;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 1文字(UTF-16) → UTF-8 バイト列
     * @param context
     * @param chars   入力文字
     * @return バイト列(UTF-8)またはnull(失敗時)
     */
    public static byte[] charToUtf8Bytes(Context context, char chars) {
        // Splits the char into low and high bytes so writeUtf8Char can be reused; the three-byte
        // buffer covers any char, and the result is trimmed to the bytes written, e.g. 'A' gives
        // the single byte 0x41.
        byte[] tmpB = new byte[2];  // リトルエンディアン
        tmpB[0] = (byte) (chars % 256 & 0xff);
        tmpB[1] = (byte) (chars / 256 & 0xff);
        byte[] outB = new byte[3];
        int len = writeUtf8Char(outB, tmpB[0], tmpB[1]);
        return java.util.Arrays.copyOf(outB, len);
    }

    /**
     * UTF-16LE バイト列 → UTF-8 バイト列
     * @param context
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return バイト列(UTF-8)またはnull(失敗時)
     */
    public static byte[] encodeUtf8(Context context, byte[] bytes, int dataLen) {
    	try {
        ProgressStatus.set(-100);
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return null;

        byte[] tmpB;
        byte[] outC;
        char twoChar;
        int xx = 0;
        int arraySize = 0;
        int compCount = 0;

        ProgressStatus.set(-102);
        // dataLen*5 exceeds the at most three bytes per two-byte unit, or four per four-byte pair,
        // written below.
        arraySize = dataLen * 5;
        if (arraySize >= 0x08000000) return null;	// サイズ上限超過
        ProgressStatus.set(-2);
        tmpB = new byte[4];
        outC = new byte[arraySize];
        ProgressStatus.set(-100);

        xx = startOffset;  // 読み込み開始位置
        dataLen += startOffset;  // from here the end index: the bytes after a BOM are all read

        compCount = 0;
        // Each step needs two bytes, so an odd final byte is dropped.
        while (xx < dataLen - 1) {
            // ①2バイトをUTF-8に変換
            twoChar = writeUtf8Pair(tmpB, bytes, xx, dataLen);
            // A valid surrogate pair is written as four bytes and consumes four; otherwise the two
            // xx++ arguments consume one unit, and since Java evaluates arguments left to right
            // the first is the low byte.
            if (twoChar > 0) xx += 4;
            else
        	twoChar = writeUtf8Char(tmpB,
            		bytes[xx++],
            		bytes[xx++]);
            // ②出力バッファにコピー
            if (twoChar > 0){
            	try {
		            System.arraycopy(tmpB, 0, outC, compCount, (int)twoChar);
            	} catch (Exception ex) {
            	}
            }
            // twoChar is the byte count from either helper, so compCount stays the next free
            // output index.
            compCount += twoChar;
		}
        ProgressStatus.set(-102);
        if (compCount >= 0x08000000) return null;	// サイズ上限超過
              ProgressStatus.set(-2);
             byte[] byC =  new byte[compCount];
             System.arraycopy(outC, 0, byC, 0, compCount);
             ProgressStatus.set(0);
             return byC;
    	} catch (Exception ex) {
    		return null;
    	}
    }

    /**
     * UTF-8 バイト列 → UTF-16 (CharBuffer格納)
     * @param context
     * @param buffer  格納先バッファ
     * @param bytes   入力バイト列
     * @param dataLen 読み取りバイト数
     * @return 変換成否
     */
    public static boolean decodeUtf8Into(Context context, CharBuffer buffer, byte[] bytes, int dataLen) {
        byte twoChar0 = 0;
        byte twoChar1 = 0;
        byte twoChar2 = 0;
        int kk = 0;
        int tmpCount = 0;
        int arraySize = 0;
        int compCount = 0;
        int chk = 0;

        try {
        buffer.clear();
        ProgressStatus.set(-100);
        if (dataLen < 0) dataLen = bytes.length - startOffset;
        if (dataLen > bytes.length - startOffset) dataLen = bytes.length - startOffset;
        if (dataLen <= 0) return false;
        ProgressStatus.set(-102);
        // At most one char comes from each input byte (a four-byte sequence gives two chars), so
        // 1.4 × dataLen leaves headroom; this method's limit is 0x10000000 rather than the
        // 0x08000000 used elsewhere.
        arraySize = (int) ((float)dataLen * 1.4f);
        if (arraySize >= 0x10000000) return false;	// サイズ上限超過
            ProgressStatus.set(-2);
             buffer.ensureCapacity(arraySize);
             // Cleared again after ensureCapacity so appending starts from index 0.
             buffer.clear();
             ProgressStatus.set(-100);
        byte[] byC = new byte[4];
        compCount = 0;
        kk = startOffset;  // 読み込み開始位置
        dataLen += startOffset;  // from here the end index: the bytes after a BOM are all read
        while (kk < dataLen) {
            // A four-byte character is appended as its surrogate pair.
            if (decodeUtf8Pair(byC, bytes, kk, dataLen) > 0) {
                // The pair comes back little-endian in byC and is rebuilt as high then low
                // surrogate, e.g. 3D D8 00 DE appends U+D83D then U+DE00.
                buffer.append((char) ((byC[0] & 0xFF) + (byC[1] & 0xFF) * 256));
                buffer.append((char) ((byC[2] & 0xFF) + (byC[3] & 0xFF) * 256));
                kk += 4;
                compCount += 2;
                continue;
            }
        	// ①UTF-8の1文字分を取得
            twoChar0 = bytes[kk++];
            // Missing trailing bytes read as 0, as in utf8ToUtf16Le.
            twoChar1 = kk < dataLen ? bytes[kk]: 0;
            twoChar2 = kk + 1 < dataLen ? bytes[kk + 1]: 0;
            tmpCount = decodeUtf8Char(byC, twoChar0, twoChar1, twoChar2);
            // decodeUtf8Char returns at least 1, and this guard keeps kk advancing in any case.
            if (tmpCount < 1) tmpCount = 1;
            kk = kk + (tmpCount - 1);	// 先頭バイト分は加算済み
            chk = (byC[0] & 0xFF) + ((byC[1] & 0xFF) * 256);
            buffer.append((char) chk);
            compCount++;
        }
        // count is set to the number of chars appended, both halves of each pair included.
        buffer.count = compCount;
        ProgressStatus.set(0);
        } catch (Exception ex) {
        	return false;
        }
        return true;
    }

    // ================================================================
    // ユーティリティ
    // ================================================================

    /** 現在の読み込み開始オフセットを返す */
    public static int getStartOffset() { return startOffset; }

    /** 読み込み開始オフセットをリセットする */
    public static void resetStartOffset() { startOffset = 0; }

    /** アラビア文字の数が、アラビア文字以外でU+00FFより大きい文字の数以上（かつ1以上）か判定する */
    public static boolean isArabicText(String strS) {
        boolean ok = false;
        try {
        CharBuffer cB = new CharBuffer(strS);
        int arabLen = cB.length();
        int arabCo = 0;
        int etc = 0;
        // Counts chars in the Arabic range against other chars above U+00FF, ignoring ASCII and
        // Latin-1. Example: four Arabic letters plus "abc" give 4 ≥ 0, true; two Arabic plus three
        // CJK give false; text with no Arabic is always false.
        for (int i = 0; i < arabLen; i++) {
            if (isArabicChar(cB.chars[i])) arabCo = arabCo + 1;
            else if (cB.chars[i] > 0xFF) etc += 1;
       }
       if (arabCo > 0){
           if (arabCo >= etc) ok = true;
       }
        } catch (Exception ex) {
        }
       // An exception while scanning leaves the result false.
       return ok;
    }

    // ================================================================
    // .ezファイルからのテーブルロード
    // ================================================================

    /**
     * 漢字・かな正規化テーブルをロードする。
     * han/ko.ez から同期ロードする。
     * @param context
     */
    public static void loadHanjaTable(Context context) {
        try {
        // Once loaded, later calls return at once; until then each call refills the identity
        // mapping and retries, so with a null Context the flag stays false and normalizeHanja and
        // normalizeKana return ch unchanged.
        if (hanjaTableLoaded) return;
        for (int i = 0; i < hanjaCompatTable.length; i++)
            hanjaCompatTable[i] = (char) i;	// 恒等テーブル作成
        // han/ko.ez から外部テーブルを同期ロード
        if (context == null) return;
        if (!CommonUtils.loadCharTable(context, "han/ko.ez", hanjaCompatTable)) return;
        hanjaTableLoaded = true;
        } catch (Exception ex) {
        	hanjaTableLoaded = false;
        }
    }

    /**
     * KS(MS949)テーブルをロードする。
     * han/h1.ez から同期ロードする。
     */
    public static boolean loadKsTable(Context context) {
        try {
            // Same pattern as loadSjisTable for han/h1.ez; decodeKs returns false whenever this
            // returns false.
            if (ksTableLoaded) return true;
            // 恒等テーブル(index→そのcodepoint)作成
            for (int i = 0; i < ksDecodeTable.length; i++)
                ksDecodeTable[i] = (char) i;
            // han/h1.ez から外部テーブルを同期ロード
            if (context == null) return false;
            if (!CommonUtils.loadCharTable(context, "han/h1.ez", ksDecodeTable)) return false;
            ksTableLoaded = true;
        } catch (Exception ex) {
        	ksTableLoaded = false;
        }
        return ksTableLoaded;
    }
    /**
     * KSSMテーブルをロードする。
     * han/h2.ez から同期ロードする。
     * @return true=ロード成功
     */
    public static boolean loadExtTable(Context context) {
        try {
            // Same pattern for han/h2.ez, which decodeKssm requires before decoding.
            if (extTableLoaded) return true;
            // extDecodeTable 恒等初期化
            for (int i = 0; i < extDecodeTable.length; i++) extDecodeTable[i] = (char) i;
            // han/h2.ez から外部テーブルを同期ロード
            if (context == null) return false;
            if (!CommonUtils.loadCharTable(context, "han/h2.ez", extDecodeTable)) return false;
            extTableLoaded = true;
        } catch (Exception ex) {
            extTableLoaded = false;
        }
        return extTableLoaded;
    }

    // ================================================================
    // 文字種判定関数群
    // ================================================================

    /** アラビア文字の範囲(U+0600-U+07A5)か */
    public static boolean isArabicChar(char ch) {
        return (ch >= 0x0600 && ch <= 0x07A5);
    }

    /** CJK文字か */
    public static boolean isCjkChar(char ch) {
        // Checks, in turn, the CJK Radicals Supplement, the Kangxi Radicals, U+3038–U+303A, and
        // Extension A through the unified ideographs up to U+9FA5; the compatibility ideographs
        // from U+F900 that normalizeHanja accepts are not included.
        if (ch >= 0x2E80 && ch <= 0x2EF3) return true;
        if (ch >= 0x2F00 && ch <= 0x2FD5) return true;
        if (ch >= 0x3038 && ch <= 0x303A) return true;
        if (ch >= 0x3400 && ch <= 0x9FA5) return true;
        return false;
    }

    /** ひらがな・カタカナか */
    public static boolean isKana(char ch) {
        // Spans U+3041 (small a) to U+30F6 (small ke), covering hiragana and katakana together
        // with the marks and symbols between them.
        return (ch >= 0x3041 && ch <= 0x30F6);
    }
}
