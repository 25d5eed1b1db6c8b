/*
 * Holds the colors used to draw item frames, taken from the display once. initColors copies the
 * display colors, or falls back to black on white when foreground and background are too alike.
 * drawFrame fills the area in the normal or focused background and outlines it. It adds a grey
 * inner ring when neither the background nor the border changes on focus.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ThemeColors {

	public static int foregroundColor;
	private static int backgroundColor;
	public static int focusForegroundColor;
	private static int focusBackgroundColor;
	private static int borderColor;
	private static int focusBorderColor;
	private static boolean needsInit = true;
	private static boolean showFocusRing = false; 

	public ThemeColors() {
	}
	
	public static void initColors(javax.microedition.lcdui.Display display) {
		if(needsInit) {
			backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
			foregroundColor = display.getColor(Display.COLOR_FOREGROUND);
			// The mask keeps the top bit of each channel, so 0x303030 against 0x606060 both give 0
			// and count as too alike.
			if(backgroundColor == foregroundColor || (backgroundColor & 0x808080) == (foregroundColor & 0x808080)) {
				// colors can't be told apart: the defaults are set below
			} else {
				focusBackgroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
				focusForegroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
				borderColor = display.getColor(Display.COLOR_BORDER);
				focusBorderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
				if(focusBackgroundColor == backgroundColor && focusBorderColor == borderColor) {
					// focus is not visible by colors alone: draw an extra focus ring
					showFocusRing = true;
				}
				needsInit = false;
			}
		} 
		if(needsInit) {
			setDefaultColors();
			needsInit = false;
		}
	}
	
	private static void setDefaultColors() {
		if(needsInit) {
			backgroundColor = 0x00FFFFFF;
			foregroundColor = 0x00000000;
			focusBackgroundColor = backgroundColor;
			focusForegroundColor = foregroundColor;
			borderColor = foregroundColor;
			focusBorderColor = foregroundColor;
		}
	}
		
	public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean focused, int borderWidth) {
		// Acts only while needsInit is set, so frames drawn before initColors get black on white.
		setDefaultColors();
		g.setColor(focused ? focusBackgroundColor : backgroundColor);
		g.fillRect(0, 0, width, height);
		if(borderWidth > 0) {
			g.setColor(focused ? focusBorderColor : borderColor); 
			g.drawRect(0, 0, width-1, height -1);
			if(focused && showFocusRing) {
				g.setColor(0xcccccc);
				g.drawRect(1, 1, width-3, height-3);
			}
		}
	}
}
