package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Plain mutable holder for one UI entry; every field is public and may be null.
 */
public class UiElement {
	
	public String name, title, hint, tag;
	public Item item;
	public Object value, data;
	public Command command;
	public Command primaryCommand, secondaryCommand;
	public int mode, extra;
	
	public UiElement() {}
	public UiElement(String title) {
		this.title = title;
	}
	public UiElement(String title, Object value) {
		this.title = title;
		this.value = value;
	}
	public UiElement(String title, Object value, Object data) {
		this.title = title;
		this.value = value;
		this.data = data;
	}
	/**
	 * The mode argument is ignored here; mode is always set to 6.
	 */
	public UiElement(String title, Object value, Object data, int mode) {
		this.title = title;
		this.value = value;
		this.data = data;
		this.mode = 6;
	}

}
