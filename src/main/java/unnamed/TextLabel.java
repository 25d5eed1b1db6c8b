package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text item that wraps or truncates its text to the width it is given.
 */
public class TextLabel extends BaseCustomItem {
	
	private Vector lines;
	private String text;
	private boolean wrap = true;
	private int color = 0;
	private int spare = 0;
	//Cached state
	private int cachedWidth = -2;
	
	public TextLabel(String label, String value) {
		super(label);
		text = value;
	}
	
	public TextLabel(String name, Font font, int color) {
		super(null);
		setString(name);
		this.font = font;
		this.color = color;
	}
	
	public final void setString(String text) {
		this.text = text;
		cachedWidth = -2;
		invalidate();
	}
	
	public final String getString() {
		return text;
	}
	
	public int getLayout() {
		int layout = super.getLayout();
		// A leading or trailing newline in the text forces a line break before or after the item.
		if(text.startsWith("\n")) {
			layout |= LAYOUT_NEWLINE_BEFORE;
		}
		if(text.endsWith("\n")) {
			layout |= LAYOUT_NEWLINE_AFTER;
		}
		return layout;
	}
	
	public final void setFont(Font font) {
		if(font != this.font) {
			cachedWidth = -2;
			this.font = font;
		}
	}
	
	public final void setWrap(boolean wrap) {
		this.wrap = wrap;
		cachedWidth = -2;
	}
	
	protected void paint(Graphics g, int width, int height) {
		Font f = super.getFont();
		g.setFont(f);
		boolean center = false;
		int layout = getLayout();
		center = (layout & LAYOUT_CENTER) > 0;
		
		wrapLines(width);
		paintFrame(g, width, height);
		int xOffset = 0, yOffset = 0;
		int padding;
		if((padding = getPadding()) > 0) {
			xOffset += padding + 1;
			yOffset += padding + 1;
		}
		int lineHeight = f.getHeight();
		int color = this.color;
		// Colour 0 means use the theme colours, switching with focus.
		if(this.color == 0) {
			color = focused ? ThemeColors.focusForegroundColor : ThemeColors.foregroundColor;
		}
		int phase = 0;
		int startY = yOffset;
		doIt : for(phase = 0; phase <= 0; ++ phase) {
			int cy = startY;
			int colorToUse = color;
			switch(phase) {
				default : case 0 : g.setColor(colorToUse); break;
			}
			doIt2 : for(int li = 0; li < lines.size(); li ++) {
				String line = (String)lines.elementAt(li);
				if(wrap == false) {
					//Trim the text to the exact size of a line
					int maxWidth = width - xOffset;
					int pixs = 0;
					doIt3 : for(int ch = 0; ch < line.length(); ch ++) {
						pixs += f.substringWidth(line, ch, 1);
						if(pixs > maxWidth) {
							line = line.substring(0, Math.max(0, ch - 2)) + "..";
							break doIt3;
						}
					}
				}
				if(center) {
					g.drawString(line, (width - xOffset) / 2, cy, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(line, xOffset, cy, Graphics.LEFT | Graphics.TOP);
				}
				cy += lineHeight;
			}
		}
	}
	
	/**
	 * Rebuilds lines only when the width differs from the cached one.
	 */
	protected final synchronized void wrapLines(int width) {
		// Width 0 falls back to the minimum content width.
		if(width == 0) {
			//height had better already be cached
			width = getMinContentWidth();
		}
		if(width == cachedWidth) {
			//State is valid!
			return;
		}
		if(wrap) {
			int maxWidth = width - horizontalPadding();
			
			String str = text;
			int strLen = str.length();
			Vector lines = new Vector(); //Vector of Strings
			int cutStart = 0, cutLen = 0, wordEnd = -1;//Indexes of string to cut. wordEnd = last position of space
			{
				char ch; int pixs = 0;
				Font f = getFont();
				// Grows the current line one character at a time until a newline or the width
				// limit forces a break.
				doIt : while(cutLen < strLen) {
					ch = str.charAt(cutLen ++);
					if(ch == ' ') {
						// Leading spaces are consumed by advancing cutStart rather than kept in
						// the line.
						if(cutLen == (cutStart + 1)) {
							cutStart ++; //Skip spaces in the beginning completely
							continue doIt;
						} else {
							wordEnd = cutLen - 1; //Remember last valid break point if you see a space
						}
					}
					int breakPoint = -1;
					if(ch == '\n') {
						breakPoint = cutLen - 1;
					} else if((pixs = f.substringWidth(str, cutStart, cutLen - cutStart)) > maxWidth) {
						// No space seen yet, so the word is split; at least one character is kept
						// to guarantee progress.
						if(wordEnd == -1) { //Last character isn't a space. We must cut it in the middle!
							cutLen --;
							if(cutLen <= cutStart) //An invalid length?
								cutLen = cutStart + 1; //fix it
							breakPoint = cutLen;
						} else {
							// Breaks at the last space; the space itself is dropped.
							cutLen = wordEnd + 1;
							breakPoint = cutLen - 1;
						}
					}
					if(breakPoint != -1) {
						lines.addElement(str.substring(cutStart, breakPoint));
						wordEnd = -1;
						// Remaining text restarts at index 0, so the indexes above are always
						// relative to str.
						str = str.substring(cutLen);
						strLen = str.length();
						cutStart = cutLen = 0;
					}
				}
			}
			if((cutLen - cutStart) > 0) { //Something else is left, put there (no newline at end, no extra space at end)
				lines.addElement(str.substring(cutStart, cutLen));
			}
			//Drop an empty first and last line
			int linesSize, lastIndex; String first, last;
			if(((linesSize = lines.size()) > 0) && (((first = (String)lines.elementAt(0)).length() == 0))) {
				//First element is empty, zap it to nirvana
				lines.removeElementAt(0); linesSize --;
			}
			// Only removes the last line when at least two remain, so a sole empty line is kept.
			if(((lastIndex = linesSize - 1) > 0) && (((last = (String)lines.elementAt(lastIndex)).length() == 0))) {
				//Last element is empty, zap it too. Could be two empty ones side by side
				lines.removeElementAt(lastIndex); linesSize --;
			}
			// Always leaves at least one line, so paint and height code need no empty check.
			if(linesSize == 0) {
				//Inject an empty string
				lines.addElement("");
			}
			
			//Make the changes final
			this.lines = lines;
		} else {
			lines = new Vector();
			lines.addElement(text);
		}
		cachedWidth = width;
		return;
	}
	
	/**
	 * Padding counts one extra pixel for the frame, doubled for both sides; padding 2 gives 6.
	 */
	private int horizontalPadding() {
		int padding = getPadding();
		if(padding > 0) {
			padding ++;
		}
		return padding * 2;
	}
	
	protected int getPrefContentHeight(int width) {
		// -1 means no width constraint; the default width is used instead.
		if(width == -1) {
			width = defaultWidth;
		}
		wrapLines(width);
		int minHeight = lines.size() * getFont().getHeight();
		int padding = getPadding();
		if(padding > 0) padding ++;
		minHeight += padding * 2;
		return minHeight;
	}
	
	protected int getMinContentWidth() {
		return 10;
	}
	
	protected int getPrefContentWidth(int width) {
		int maxWidth = 0;
		if((getLayout() & LAYOUT_EXPAND) != 0) {
			//special metrics
			maxWidth = defaultWidth;
		} else {
			//Find width of widest line
			CsvLine lines = new CsvLine(text, '\n');
			int numLines = lines.size();
			Font f = getFont();
			int lineHeight = f.getHeight();
			for(int i = 0; i < numLines; i ++) {
				int tmp;
				if((tmp = f.stringWidth((String)lines.elementAt(i))) > maxWidth) {
					maxWidth = tmp;
				}
			}
			//Use the widest line or the minimum width, whichever is larger
			maxWidth = Math.max(maxWidth, getMinContentWidth());
		}
		//Add a little padding
		int prefWidth = maxWidth + horizontalPadding();
		// Never wider than the default width.
		if(prefWidth > defaultWidth) prefWidth = defaultWidth;
		return prefWidth;
	}
	
	public String toString() {
		return "Custom Field " + text;
	}

}
