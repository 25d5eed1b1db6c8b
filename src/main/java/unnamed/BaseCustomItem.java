/*
 * Base for custom form items that holds a shared font, an optional command set and a focus flag.
 * When the item is traversable, traverse and traverseOut toggle that flag and repaint. Subclasses
 * supply the padding that sizes the frame and the minimum height.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCustomItem extends CustomItem {
	
	protected static int defaultWidth;
	private static final Font defaultFont = Font.getDefaultFont();
	
	protected Font font;
	protected CommandSet commandSet;
	private boolean traversable;
	protected boolean focused;
	
	public BaseCustomItem(String label) {
		super(label);
		// Measures an empty Form to get the usable screen width; each new item overwrites this
		// shared static value.
		defaultWidth = (new Form("")).getWidth();
		font = defaultFont;
		focused = false;
		traversable = false;
	}
	
	protected final void setTraversable(boolean traversable) {
		this.traversable = true;
	}
	
	protected int getPadding() {
		return 0;
	}
	
	protected final void paintFrame(Graphics g, int width, int height) {
		ThemeColors.drawFrame(g, 0, 0, width, height, focused, getPadding());
	}
	
	protected boolean traverse(int dir, int vw, int vh, int rect[]){
		if(traversable) {
			focused = true;
			repaint();
		}
		// Returning false reports no internal traversal, so focus moves on after this single step.
		return false;
	}
	
	protected void traverseOut() {
		if(traversable) {
			focused = false;
			repaint();
		}
	}
	
	protected final void setCommandSet(CommandSet cs){
		commandSet = cs;
		super.setItemCommandListener(cs);
	}
	
	protected final Font getFont() {
		if(font == null) {
			return defaultFont;
		} else {
			return font;
		}
	}
	
	protected int getMinContentHeight() {
		// For example, padding 2 with a 14-pixel font gives 14 + 4 = 18.
		return getFont().getHeight() + (getPadding() * 2);
	}

}
