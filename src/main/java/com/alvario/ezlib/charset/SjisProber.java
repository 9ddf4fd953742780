package com.alvario.ezlib.charset;

/**
 * Shift_JIS 判定器。ひらがな (0x82)、カタカナ (0x83)、第一水準漢字 (0x88-0x98) を得点とする。
 */
public class SjisProber extends CharsetProber {

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        if (lead >= 0xA1 && lead <= 0xDF) return 0.0f;     // 半角カナ (1バイト)
        boolean leadOk = (lead >= 0x81 && lead <= 0x9F) || (lead >= 0xE0 && lead <= 0xEF);
        boolean trailOk = trail >= 0x40 && trail <= 0xFC && trail != 0x7F;
        if (!leadOk || !trailOk) return -1.0f;
        if (lead == 0x82 && trail >= 0x9F && trail <= 0xF1) return 1.0f;   // ひらがな
        if (lead == 0x83 && trail >= 0x40 && trail <= 0x96) return 1.0f;   // カタカナ
        if (lead >= 0x88 && lead <= 0x98) return ideograph(bs, pos);       // 第一水準漢字
        return 0.0f;
    }
}
