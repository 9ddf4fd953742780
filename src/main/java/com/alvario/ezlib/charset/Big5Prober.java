package com.alvario.ezlib.charset;

/**
 * Big5 判定器。常用字 (A440-C67E) を得点とする。
 */
public class Big5Prober extends CharsetProber {

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        boolean trailOk = (trail >= 0x40 && trail <= 0x7E) || (trail >= 0xA1 && trail <= 0xFE);
        if (lead < 0xA1 || lead > 0xF9 || !trailOk) return -1.0f;
        if ((lead >= 0xA4 && lead < 0xC6) || (lead == 0xC6 && trail <= 0x7E)) return ideograph(bs, pos);
        return 0.0f;
    }
}
