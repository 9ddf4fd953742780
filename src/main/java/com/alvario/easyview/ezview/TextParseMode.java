package com.alvario.easyview.ezview;

public enum TextParseMode
{
    AUTO(0),                //00: 자동 감지
    DEFAULT(1),             //01: 일반 모드 (일반 문서 텍스트 파일)
    HTML_TAG(2),            //02: html 모드
    HWP(3),                 //03: hwp 모드
    USER(4);                //04: 사용자 모드

    private int value = 0;

    TextParseMode(int value)
    {
        this.value = value;
    }
    /**
     * Unknown values fall back to AUTO, which is also the ViewSettings default.
     */
    public static TextParseMode fromValue(int value) {
        for (TextParseMode m : TextParseMode.values()) {
            if (m.getValue() == value) return m;
        }
        return AUTO;
    }

    public int getValue() {
        return value;
    }
}
