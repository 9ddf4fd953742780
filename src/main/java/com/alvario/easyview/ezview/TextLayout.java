package com.alvario.easyview.ezview;

/**
 * Page layout slot of the text viewer; it holds nothing yet, the viewer lays out pages itself.
 */
class TextLayout
{
}
