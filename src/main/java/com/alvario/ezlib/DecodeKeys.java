package com.alvario.ezlib;

/**
 * Keys of the encoded asset han/type.ezm. That asset and its keys are hidden content this build
 * does not hold: both keys are empty (0), CommonUtils.decodeByte refuses them, and TypeMapper then
 * falls back as its code does (no type table).
 */
public final class DecodeKeys {
    public static final byte smLeft = 0;
    public static final byte smRight = 0;

    private DecodeKeys() {
    }
}
