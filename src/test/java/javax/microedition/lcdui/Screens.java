package javax.microedition.lcdui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper that reads and drives the screen the running MIDlet shows, as a user would. It is
 * in this package because MicroEmulator's Displayable.getCommands(), getCommandListener() and
 * Item.getItemCommandListener() are package-private.
 *
 * Commands are delivered on a thread of their own, as the emulator's window delivers them on
 * its AWT thread, so a listener that waits cannot block the test.
 */
public final class Screens {

	/** How long the wait methods wait, in ms. */
	public static long timeout = 10000;

	private Screens() {
	}

	public static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	public static String title() {
		Displayable d = current();
		return d == null ? null : d.getTitle();
	}

	/** The labels of the shown screen's commands (on a Form, the focused item's too). */
	public static java.util.List<String> commands() {
		java.util.List<String> labels = new ArrayList<String>();
		Displayable d = current();
		if (d != null) {
			// getCommands is package-private, which is why this class sits in the lcdui package.
			Vector commands = d.getCommands();
			for (int i = 0; i < commands.size(); i++) {
				labels.add(((Command) commands.elementAt(i)).getLabel());
			}
		}
		return labels;
	}

	/** Presses the shown screen's command with this label. */
	public static void press(String label) {
		final Displayable d = current();
		// With no screen shown the search runs over an empty Vector, so the error below still
		// names what is on screen.
		final Command c = find(d == null ? new Vector() : d.getCommands(), label);
		if (c == null) {
			throw new AssertionError("no command \"" + label + "\" on " + text());
		}
		final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		deliver(new Runnable() {
			public void run() {
				// The command goes to the screen found when press was called, even if another
				// screen is shown by the time it runs.
				da.commandAction(c, d);
			}
		});
	}

	/** Presses the command with this label of the Form item whose label or text is itemText. */
	public static void pressItem(String itemText, String label) {
		final Item item = item(itemText);
		Command found = find(item.commands, label);
		// An item's default command is looked for apart from its command list, so it is checked
		// when the list has no match.
		if (found == null && item.defaultCommand != null && label.equals(item.defaultCommand.getLabel())) {
			found = item.defaultCommand;
		}
		final Command c = found;
		final ItemCommandListener listener = item.getItemCommandListener();
		if (c == null || listener == null) {
			throw new AssertionError("no command \"" + label + "\"" + (c == null ? "" : " listener")
					+ " on item " + itemText + " (" + item.getClass().getName() + ")");
		}
		deliver(new Runnable() {
			public void run() {
				listener.commandAction(c, item);
			}
		});
	}

	/** Selects the element of the shown List. */
	public static void select(String element) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(element)) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError("no element \"" + element + "\" in " + text());
	}

	/** Selects the element of the shown implicit List and fires its select command. */
	public static void pick(String element) throws Exception {
		select(element);
		final List list = (List) current();
		// selCommand is a private field, read by reflection; if it is null or the list has no
		// listener, only the selection changes.
		Field f = List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		final Command c = (Command) f.get(list);
		if (c != null && list.getCommandListener() != null) {
			deliver(new Runnable() {
				public void run() {
					list.getCommandListener().commandAction(c, list);
				}
			});
		}
	}

	/** Sets the string of the shown TextBox. */
	public static void setText(String text) {
		((TextBox) current()).setString(text);
	}

	/** Sets the TextField of the shown Form whose label is label, as if the user typed it. */
	public static void setField(String label, String text) {
		// Fails with ClassCastException when the matching item is not a TextField.
		TextField field = (TextField) item(label);
		field.setString(text);
		((Form) current()).fireItemStateListener(field);
	}

	/** The Form item whose label or text is the given one. */
	public static Item item(String labelOrText) {
		Displayable d = current();
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				// The first item in form order wins, and an item's label is tried before its text.
				if (labelOrText.equals(item.getLabel()) || labelOrText.equals(itemText(item))) {
					return item;
				}
			}
		}
		throw new AssertionError("no item \"" + labelOrText + "\" in " + text());
	}

	/** The text an item shows, without its label. */
	public static String itemText(Item item) {
		if (item instanceof StringItem) {
			return ((StringItem) item).getText();
		}
		if (item instanceof TextField) {
			return ((TextField) item).getString();
		}
		if (item instanceof ChoiceGroup) {
			ChoiceGroup g = (ChoiceGroup) item;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < g.size(); i++) {
				// Elements are joined by newlines with none after the last, e.g. "a\nb".
				sb.append(i == 0 ? "" : "\n").append(g.getString(i));
			}
			return sb.toString();
		}
		if (item instanceof ImageItem) {
			return ((ImageItem) item).getAltText();
		}
		// A DateField with no date falls through and yields null.
		if (item instanceof DateField && ((DateField) item).getDate() != null) {
			return ((DateField) item).getDate().toString();
		}
		if (item instanceof CustomItem) {
			// The app's custom items have a public getString() or getText().
			String[] names = { "getString", "getText" };
			for (int i = 0; i < names.length; i++) {
				try {
					// getMethod finds public methods only; any failure, including a non-String
					// result, moves on to the next name.
					Method m = item.getClass().getMethod(names[i]);
					m.setAccessible(true);
					return (String) m.invoke(item);
				} catch (Exception e) {
					// try the next one
				}
			}
		}
		return null;
	}

	/** All text of the shown screen, one line per title, item or element. */
	public static String text() {
		Displayable d = current();
		if (d == null) {
			return "(no screen)";
		}
		StringBuffer sb = new StringBuffer();
		line(sb, d.getTitle());
		if (d instanceof Alert) {
			line(sb, ((Alert) d).getString());
		} else if (d instanceof TextBox) {
			line(sb, ((TextBox) d).getString());
		} else if (d instanceof List) {
			List list = (List) d;
			for (int i = 0; i < list.size(); i++) {
				line(sb, list.getString(i));
			}
		} else if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				String label = item.getLabel();
				String text = itemText(item);
				// Label and text are joined by a space; an item with neither adds no line.
				line(sb, label == null ? text : text == null ? label : label + " " + text);
			}
		}
		return sb.toString();
	}

	/** Waits until the shown screen's title is the given one. */
	public static void waitForTitle(final String title) {
		waitFor("title \"" + title + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return title.equals(title());
			}
		});
	}

	/** Waits until the shown screen offers the command. */
	public static void waitForCommand(final String label) {
		waitFor("command \"" + label + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return commands().contains(label);
			}
		});
	}

	/** Waits until the shown screen's text contains part. */
	public static void waitForText(final String part) {
		waitFor("text \"" + part + "\"", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text().indexOf(part) >= 0;
			}
		});
	}

	/** Waits until the condition holds, or fails after timeout ms. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeout;
		// Polls every 50 ms. The timeout is checked only after a failed check, so a condition that
		// holds late still passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; the screen shows:\n" + text());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void line(StringBuffer sb, String s) {
		if (s != null) {
			sb.append(s).append('\n');
		}
	}

	private static Command find(Vector commands, String label) {
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// A command matches on its label or its long label; the first match in command order
			// is used.
			if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) {
				return c;
			}
		}
		return null;
	}

	/** Runs r on a new thread and waits up to 5 s for it; an exception it throws fails the test. */
	private static void deliver(Runnable r) {
		final Throwable[] failure = new Throwable[1];
		final Runnable action = r;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		}, "command");
		// A daemon thread, so a listener still blocked does not keep the JVM alive after the
		// tests.
		t.setDaemon(true);
		t.start();
		try {
			// After 5 s the test continues even if the listener is still running; only an
			// exception thrown before then fails it.
			t.join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError("the command listener threw " + failure[0], failure[0]);
		}
	}
}
