/*
 * Plain data holder for one UI element, with public fields set directly or through constructors
 * that fill title, value and commands.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public class UiElement {
	
	public String name, title, commandLabel, tag;
	public Item item;
	/**
	 * value and commands are typed Object, so callers must cast them back to whatever they stored.
	 */
	public Object value, commands;
	public Command command;
	public Command primaryCommand, secondaryCommand;
	public int mode, timeout;
	
	public UiElement() {}
	public UiElement(String title) {
		this.title = title;
	}
	public UiElement(String title, Object value) {
		this.title = title;
		this.value = value;
	}
	public UiElement(String title, Object value, Object commands) {
		this.title = title;
		this.value = value;
		this.commands = commands;
	}
	public UiElement(String title, Object value, Object commands, int mode) {
		this.title = title;
		this.value = value;
		this.commands = commands;
		this.mode = 6;
	}

}
