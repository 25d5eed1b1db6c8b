/*
 * Text item edited through a shared Edit command. Selection, a non-negative key code or a pointer
 * press each send editCommand, with this item, to the attached command set.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class EditableItem extends TextLabel {
	
	private int maxSize;
	private int constraints;
	
	private static Command editCommand = new Command("Edit", Command.ITEM, 1);
	
	public EditableItem(String name, String text, int maxSize, int constraints) {
		super(name, text);
		this.maxSize = maxSize;
		this.constraints = constraints;
		setDefaultCommand(editCommand);
		setTraversable(true);
	}
	
	public final int getMaxSize() {
		return maxSize;
	}
	
	public final int getConstraints() {
		return constraints;
	}
	
	protected final int getMinContentWidth() {
		return 96;
	}
	
	protected final int getPadding() {
		return 2;
	}
	
	protected final void sizeChanged(int width, int height) {
		// Rewraps the text at the new width so the cached lines match the layout.
		wrapLines(width);
	}
	
	protected final void keyPressed(int code) {
		if(commandSet != null) {
			// Key events with negative codes do nothing; only codes of zero or above start
			// editing.
			if(code >= 0) commandSet.commandAction(editCommand, this);
		}
	}
	
	protected final void pointerPressed(int x, int y) {
		if(commandSet != null) commandSet.commandAction(editCommand, this);
		focused = true;
	}

}
