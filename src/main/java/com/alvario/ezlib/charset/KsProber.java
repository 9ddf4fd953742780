package com.alvario.ezlib.charset;

/**
 * KS (EUC-KR / MS949) 判定器。KS X 1001 のハングル (B0A1-C8FE) を得点とする。
 */
public class KsProber extends CharsetProber {

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        if (lead >= 0xB0 && lead <= 0xC8 && trail >= 0xA1 && trail <= 0xFE) return 1.0f;   // ハングル
        if (lead >= 0xA1 && lead <= 0xFE && trail >= 0xA1 && trail <= 0xFE) return 0.0f;   // 記号・漢字
        // MS949 拡張ハングル (稀)
        if (lead >= 0x81 && lead <= 0xC6 && ((trail >= 0x41 && trail <= 0x5A)
                || (trail >= 0x61 && trail <= 0x7A) || (trail >= 0x81 && trail <= 0xFE))) return -0.5f;
        return -1.0f;
    }
}
