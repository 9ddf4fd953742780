package com.alvario.easyview.settings;

/**
 * Colors are #AARRGGBB strings, where an FF alpha means opaque. The int slots are colour resource
 * ids of the current skin, set by ButtonStyler.applySkin: one the screen background, two the
 * in-screen dialog background, three the dialog title.
 */
public class ColorPalette {
	public static String colorWhite = "#FFFFFFFF";
	public static String colorBlack = "#FF000000";
	public static String colorCyan = "#FF00FFFF";
	public static String colorGreen = "#FF00FF00";
	public static String colorYellow = "#FFFFFF00";
	public static String colorMagenta = "#FFFF00FF";
	
	public static String highlightCyan = "#FF00FFFF";
	public static String highlightMagenta = "#FFFF00FF";
	public static String accentCyan = "#FF00FFFF";
	public static String amber = "#FFFFC107";
	public static String tabSelectColor = "#FFFFC107";
	
	public static int colorSlotOne;
	public static int colorSlotTwo;
	public static int colorSlotThree;
	public static int colorSlotFour;	
}
