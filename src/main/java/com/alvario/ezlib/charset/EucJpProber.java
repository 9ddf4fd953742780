package com.alvario.ezlib.charset;

/**
 * EUC-JP 判定器。ひらがな (0xA4)、カタカナ (0xA5)、第一水準漢字 (0xB0-0xCF) を得点とする。
 */
public class EucJpProber extends CharsetProber {

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        if (lead == 0x8E) return (trail >= 0xA1 && trail <= 0xDF) ? 0.0f : -1.0f;   // 半角カナ
        if (lead < 0xA1 || lead > 0xFE || trail < 0xA1 || trail > 0xFE) return -1.0f;
        if (lead == 0xA4 && trail <= 0xF3) return 1.0f;     // ひらがな
        if (lead == 0xA5 && trail <= 0xF6) return 1.0f;     // カタカナ
        if (lead >= 0xB0 && lead <= 0xCF) return ideograph(bs, pos);   // 第一水準漢字
        return 0.0f;
    }
}
