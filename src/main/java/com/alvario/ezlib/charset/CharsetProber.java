package com.alvario.ezlib.charset;

/**
 * 文字コード判定器の基底クラス。
 * detectCharset が 0x80 以上の先頭バイトごとに analyze を呼び、
 * 2バイト文字として妥当かつその言語でよく使う文字なら得点を加える。
 * getConfidence はその合計（マルチバイト文字数と比較される）。
 */
public abstract class CharsetProber {

    /** 合計得点 */
    protected float score = 0.0f;

    /**
     * bs[pos] (0x80以上) と bs[pos + 1] の2バイトを判定する。
     */
    public void analyze(byte[] bs, int pos) {
        score += scorePair(bs, pos, bs[pos] & 0xFF, bs[pos + 1] & 0xFF);
    }

    /** 得点（判定した文字の加重数） */
    public float getConfidence() {
        return score;
    }

    /**
     * 2バイトの得点: よく使う文字 +1、有効だが稀な文字 0、無効な組 -1。
     */
    protected abstract float scorePair(byte[] bs, int pos, int lead, int trail);

    /**
     * 漢字の前後が ASCII 空白か。中国語・日本語の文は単語を空白で区切らないので、
     * 空白に接する漢字は (空白で区切る) 韓国語の可能性が高い。
     */
    protected static boolean nextToSpace(byte[] bs, int pos) {
        if (pos > 0 && (bs[pos - 1] == ' ' || bs[pos - 1] == '\n' || bs[pos - 1] == '\r')) return true;
        return pos + 2 < bs.length && (bs[pos + 2] == ' ' || bs[pos + 2] == '\n' || bs[pos + 2] == '\r');
    }

    /** 漢字の得点: 空白に接していれば -1、そうでなければ +1 */
    protected static float ideograph(byte[] bs, int pos) {
        return nextToSpace(bs, pos) ? -1.0f : 1.0f;
    }
}
