package com.alvario.ezlib.tag;

/**
 * Kind of the 7-char tag at a text position (see TagParser); NONE is plain text.
 */
public enum TagType
{
    NONE,
    RUBY,
    IMG,
    CMT_BEG,
    CMT_END
}
