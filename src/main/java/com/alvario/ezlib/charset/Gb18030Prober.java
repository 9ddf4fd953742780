package com.alvario.ezlib.charset;

/**
 * GB18030 判定器。GB2312 の一級漢字 (B0A1-D7F9) を得点とする。
 * GBK/GB18030 の拡張領域は有効だが稀な文字として扱う。
 */
public class Gb18030Prober extends CharsetProber {

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        if (lead < 0x81 || lead > 0xFE) return -1.0f;
        if (lead >= 0xB0 && lead <= 0xD7 && trail >= 0xA1 && trail <= 0xFE) return ideograph(bs, pos);
        if (trail >= 0x30 && trail <= 0x39) return 0.0f;    // 4バイト符号
        if (trail >= 0x40 && trail <= 0xFE && trail != 0x7F) return 0.0f;
        return -1.0f;
    }
}
