package com.alvario.ezlib.charset;

/**
 * KSSM (Johab) 判定器。
 * 組合型ハングルの符号 1iiiiimmmmmfffff の初声・中声・終声がすべて有効なら得点とする。
 * EUC-KR と重なる (下位バイトが 0xA1 以上の) 符号は半分の得点。
 */
public class KssmProber extends CharsetProber {

    /** 有効な中声の値 */
    private static final int MEDIAL_MASK = (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7)
            | (1 << 10) | (1 << 11) | (1 << 12) | (1 << 13) | (1 << 14) | (1 << 15)
            | (1 << 18) | (1 << 19) | (1 << 20) | (1 << 21) | (1 << 22) | (1 << 23)
            | (1 << 26) | (1 << 27) | (1 << 28) | (1 << 29);

    @Override
    protected float scorePair(byte[] bs, int pos, int lead, int trail) {
        if (lead >= 0x84 && lead <= 0xD3) {
            int code = lead * 256 + trail;
            int initial = (code >> 10) & 0x1F;
            int medial = (code >> 5) & 0x1F;
            int fin = code & 0x1F;
            boolean ok = initial >= 1 && initial <= 20 && ((MEDIAL_MASK >> medial) & 1) != 0
                    && fin >= 1 && fin <= 29 && fin != 18;
            if (!ok || (initial == 1 && medial == 2 && fin == 1)) return -1.0f;
            return trail >= 0xA1 ? 0.5f : 1.0f;
        }
        // 記号・漢字領域
        if ((lead >= 0xD8 && lead <= 0xDE) || (lead >= 0xE0 && lead <= 0xF9)) return 0.0f;
        return -1.0f;
    }
}
