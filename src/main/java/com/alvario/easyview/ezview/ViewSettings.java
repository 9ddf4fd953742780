/*
 * Plain mutable holder of per-view display options and their defaults: scroll position, zoom and
 * brightness percentages, text layout and wrapping, parse and cleanup modes, image fit, background
 * image, colours and reading direction. The fields are public and unchecked, so any range limits
 * are left to the code that reads them.
 */
package com.alvario.easyview.ezview;

import com.alvario.ezlib.WritingMode;

public class ViewSettings
{
    public int scrollX = 0;
    public int scrollY = 0;
    public int zoomPercent = 100;
    public boolean smoothScroll = true;
    public boolean invertColors = false;
    public boolean showStatusBar = true;
    public int columnCount = 1;
    public boolean boldText = false;
    public boolean spacingEnabled = true;
    public WordWrapType wordBreakMode = WordWrapType.ENG_WORD;
    public boolean tapToTurn = true;
    public TextParseMode parseMode = TextParseMode.AUTO;
    public boolean nightMode = false;
    public boolean keepScreenOn = false;
    public boolean volumeKeyTurn = false;
    public boolean fullScreen = false;
    public boolean doubleTapZoom = false;
    public int brightnessPercent = 100;
    public boolean autoCrop = false;
    public ImageFitMode imageFit = ImageFitMode.STRETCH;
    public String backImageFile = "";
    public int backImageRes = 0;
    public boolean useCustomColor = false;
    public WritingMode colorMode = WritingMode.AUTO;
    public TextCleanMode textClean = TextCleanMode.NONE;
    public ReadingDirection readingDirection = ReadingDirection.LEFT_RIGHT;
}
