package com.alvario.ezlib.charset;

/**
 * テキストの文字コード種別。値の順序は arrEncodeType の並びと同じ (ttAuto = 0)。
 */
public enum CharsetType
{
    ttAuto(0),          // 自動判定
    ttUTF8(1),          // UTF-8
    ttUNICODE(2),       // UTF-16LE
    ttUNICODE_BE(3),    // UTF-16BE
    ttKS(4),            // KS (EUC-KR / MS949)
    ttKSSM(5),          // KSSM (Johab)
    ttEUCJP(6),         // EUC-JP
    ttSJIS(7),          // Shift_JIS
    ttGB2312(8),        // GB2312
    ttGBK(9),           // GBK
    ttGB18030(10),      // GB18030
    ttBIG5(11),         // Big5
    ttBIG5_HK(12),      // Big5-HKSCS
    ttISO8859(13);      // ISO-8859-1

    private int value = 0;

    CharsetType(int value)
    {
        this.value = value;
    }
    /**
     * Unknown values fall back to ttAuto.
     */
    public static CharsetType fromValue(int value) {
        for (CharsetType m : CharsetType.values()) {
            if (m.getValue() == value) return m;
        }
        return ttAuto;
    }
    public int getValue() {
        return value;
    }
}
