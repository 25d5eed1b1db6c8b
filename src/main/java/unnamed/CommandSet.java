package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.UiElement;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * The screens and commands of the application. A screen is asked for with a UiElement; the
 * commands given on it are queued and handled on the thread that waits for them, by the
 * ScreenListener whose screen it is.
 */
public final class CommandSet implements CommandListener, ItemCommandListener {
	public static final Command OK = new Command("OK", Command.OK, 1);
	public static final Command BACK = new Command("Back", Command.BACK, 2);
	public static final Command CANCEL = new Command("Cancel", Command.CANCEL, 3);
	/** The command of a link item */
	public static final Command START = new Command("Open", Command.ITEM, 1);
	/** Closes a message */
	public static final Command CLOSE = new Command("OK", Command.OK, 1);
	public static final String UI_SELECTED = "OK";
	private static final Command HELP = new Command("Help", Command.HELP, 30);
	private static final Command TIMEOUT = new Command("Timeout", Command.SCREEN, 99);
	/**
	 * forListener always replaces the instance, while getInstance only creates one when none
	 * exists. showWaiting needs one of them called first.
	 */
	private static CommandSet instance;

	private PlatformHost host;
	private ScreenListener listener;
	/** Commands given and not yet handled, each {Command, Displayable, Item} */
	private Vector events = new Vector();
	/** The open screens, the main screen first */
	private Vector screens = new Vector();
	private CommandHelpTable help = new CommandHelpTable();
	private Displayable shown;
	/**
	 * Static, so the status form is shared by every CommandSet; commandAction compares it by
	 * reference.
	 */
	private static Form statusForm;
	private boolean stop;

	/** A shown screen and the listener its commands go to */
	private static final class Screen {
		UiElement element;
		Displayable displayable;
		ScreenListener listener;
	}

	private CommandSet(LicenceManager manager) {
		host = manager.getPlatform();
		listener = manager;
		ThemeColors.initColors(host.getDisplay());
	}

	public static CommandSet forListener(LicenceManager manager) {
		instance = new CommandSet(manager);
		return instance;
	}

	public static CommandSet getInstance(LicenceManager manager) {
		if (instance == null) {
			forListener(manager);
		}
		return instance;
	}

	public static void log(String text) {
		System.out.println(text);
	}

	public final void setListener(ScreenListener l) {
		synchronized (this) {
			// notifyAll wakes take, which throws ScreenExitException once the listener is null, so
			// setListener(null) ends every waiting call.
			listener = l;
			notifyAll();
		}
	}

	/** Drops the commands not yet handled */
	public final synchronized CommandSet refresh() {
		events.removeAllElements();
		stop = false;
		return this;
	}

	public final void addHelp(Object key, Object text) {
		help.put(key, text);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == CANCEL && d == statusForm) {
			// Cancel on the status form sets stop and is still queued like any other command.
			stop = true;
		}
		post(c, d, null);
	}

	public final void commandAction(Command c, Item item) {
		// Item commands carry the screen shown at that moment as their Displayable.
		post(c, shown, item);
	}

	private synchronized void post(Command c, Displayable d, Item item) {
		events.addElement(new Object[] {c, d, item});
		notifyAll();
	}

	/**
	 * Takes the next command given on target (on the shown screen when target is null), waiting
	 * up to ms, or for ever when ms is 0. Commands of screens neither shown nor open are dropped.
	 */
	private synchronized Object[] take(Displayable target, long ms) {
		// ms 0 means no deadline.
		long end = ms > 0 ? System.currentTimeMillis() + ms : Long.MAX_VALUE;
		while (true) {
			if (listener == null) {
				throw new ScreenExitException();
			}
			Displayable open = top() == null ? null : top().displayable;
			// i only advances when an event is kept, because a removal shifts the rest down.
			for (int i = 0; i < events.size();) {
				Object[] event = (Object[]) events.elementAt(i);
				if (event[1] == (target == null ? shown : target)) {
					events.removeElementAt(i);
					return event;
				}
				// Commands of a screen that is neither shown nor on top are discarded, so a closed
				// screen's commands are never handled later.
				if (event[1] != shown && event[1] != open) {
					events.removeElementAt(i);
				} else {
					i++;
				}
			}
			long wait = end - System.currentTimeMillis();
			if (wait <= 0) {
				return null;
			}
			try {
				// wait releases the lock, so post can add events meanwhile. An interrupt returns
				// null like a timeout.
				wait(wait);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	private void show(Displayable d) {
		shown = d;
		host.setCurrent(d);
	}

	private Screen top() {
		return screens.size() == 0 ? null : (Screen) screens.lastElement();
	}

	/** Shows e; a main screen (mode 0x10) replaces all open screens */
	public final void showScreen(UiElement e) {
		if ((e.mode & 0x10) != 0) {
			// Popping every screen removes their DisplayableRegistry entries before the new main
			// screen goes in.
			while (screens.size() > 0) {
				pop();
			}
			push(listener, e);
		} else {
			// Shown but not pushed: its commands are only taken while it is the shown screen.
			show(createDisplayable(e));
		}
	}

	public final void setCurrent(int mode, Displayable d) {
		show(d);
	}

	private void push(ScreenListener l, UiElement e) {
		final Screen s = new Screen();
		s.element = e;
		s.listener = l;
		s.displayable = createDisplayable(e);
		screens.addElement(s);
		show(s.displayable);
		if (e.secondaryCommand != null) {
			// The secondary command is queued at once, so it is handled as if given as soon as the
			// screen opens.
			post(e.secondaryCommand, s.displayable, null);
		}
		if (e.timeout > 0) {
			// The TIMEOUT command is posted to this screen after e.timeout ms; if the screen has
			// closed by then, take drops it.
			new Timer().schedule(new TimerTask() {
				public void run() {
					post(TIMEOUT, s.displayable, null);
				}
			}, e.timeout);
		}
	}

	private void pop() {
		Screen s = (Screen) screens.lastElement();
		screens.removeElementAt(screens.size() - 1);
		DisplayableRegistry.removeFor(s.displayable);
	}

	private void back() {
		// The main screen is never popped here; with one screen open it is just shown again.
		if (screens.size() > 1) {
			pop();
		}
		show(top().displayable);
	}

	/** Opens the screen title of l, where handleEvent gives it a value; false when it gives none */
	private boolean open(ScreenListener l, String title, Item item) throws Exception {
		UiElement e = new UiElement(title);
		e.item = item;
		l.handleEvent(e);
		if (e.value == null) {
			return false;
		}
		push(l, e);
		return true;
	}

	/** Handles a command given on screen s; an error is shown and the screen stays */
	private void handle(Screen s, Object[] event) {
		try {
			Command c = (Command) event[0];
			if (c == List.SELECT_COMMAND && s.element.primaryCommand != null) {
				// the emulator's pointer gives SELECT_COMMAND, not the list's select command
				c = s.element.primaryCommand;
			}
			if (c == HELP) {
				showHelp(s);
				return;
			}
			UiElement e = new UiElement(s.element.title, s.displayable);
			e.commandLabel = c.getLabel();
			e.command = c;
			e.item = (Item) event[2];
			String answer = s.listener.describe(e);
			// describe may have cleared the listener, so this is checked before acting on the
			// answer.
			if (listener == null) {
				throw new ScreenExitException();
			}
			// "Back" and "Main" navigate, another answer opens that title, and null opens the
			// command's label as a title. A BACK command with no such screen goes back.
			if ("Back".equals(answer)) {
				back();
			} else if ("Main".equals(answer)) {
				while (screens.size() > 1) {
					pop();
				}
				show(top().displayable);
			} else if (answer != null) {
				open(s.listener, answer, null);
			} else if (!open(s.listener, c.getLabel(), e.item)
				&& c.getCommandType() == Command.BACK) {
				back();
			}
		} catch (ScreenExitException ex) {
			// Rethrown so the exit reaches the waiting caller instead of being shown as an error.
			throw ex;
		} catch (Exception ex) {
			showError(s.element.title, ex);
			// The error alert replaced the screen, so the top screen is shown again.
			show(top().displayable);
		}
	}

	/** Waits up to ms for one command on the open screen and handles it */
	public final void idle(Object x, int ms) throws InterruptedException {
		Screen s = top();
		if (s == null) {
			Thread.sleep(ms);
			return;
		}
		Object[] event = take(s.displayable, ms);
		if (event != null) {
			handle(s, event);
		}
	}

	/** Opens the screen title of l and returns when the user has gone back from it */
	public final void openScreen(ScreenListener l, String title) {
		// The loop below runs until the opened screen, and any screen opened from it, has been
		// popped.
		int depth = screens.size();
		try {
			if (!open(l, title, null)) {
				return;
			}
		} catch (ScreenExitException ex) {
			throw ex;
		} catch (Exception ex) {
			showError(title, ex);
			return;
		}
		while (screens.size() > depth) {
			Screen s = top();
			// With ms 0, null only comes from an interrupt, and the loop then waits again.
			Object[] event = take(s.displayable, 0);
			if (event != null) {
				handle(s, event);
			}
		}
	}

	/** The command given within ms on the shown screen, or null */
	public final Command awaitCommand(Object x, int ms) {
		Object[] event = take(null, ms);
		return event == null ? null : (Command) event[0];
	}

	/** Shows d until one of its commands is given, then shows again what was shown before */
	private Command modal(Displayable d, long ms) {
		Displayable previous = shown;
		show(d);
		try {
			while (true) {
				Object[] event = take(d, ms);
				if (event == null) {
					return null;
				}
				// START comes from a link and keeps the dialog open; any other command ends it.
				if (event[0] != START) {
					return (Command) event[0];
				}
				// a link: the listener opens it
				UiElement e = new UiElement(d.getTitle(), d);
				e.commandLabel = START.getLabel();
				e.command = START;
				e.item = (Item) event[2];
				try {
					listener.describe(e);
				} catch (Exception ex) {
					// A failing link is only logged and the dialog stays.
					log("link " + ex);
				}
			}
		} finally {
			// The previous screen is restored only if d is still shown, so a screen shown
			// meanwhile stays.
			if (previous != null && shown == d) {
				show(previous);
			}
		}
	}

	public final Command ask(String title, String text, Object[] options) {
		return modal(createDisplayable(new UiElement(title, text, options)), 0);
	}

	public final Command askWithItems(String title, Item[] items, Command[] commands) {
		return modal(createDisplayable(new UiElement(title, items, commands)), 0);
	}

	public final void alert(String title, Object message, Command command) {
		showAlert(new UiElement(title, message, command));
	}

	public final void showAlert(UiElement e) {
		modal(createDisplayable(e), 0);
	}

	public final void showAlert(String text, int ms) {
		showAlert(text, null, ms);
	}

	public final void showAlert(String text, Object x, int ms) {
		modal(createDisplayable(new UiElement(null, text)), ms);
	}

	public final void showError(String title, Throwable t) {
		String message = t.getMessage();
		alert(title, message == null ? t.toString() : message, CLOSE);
	}

	private void showHelp(Screen s) {
		Vector items = new Vector();
		addHelpItem(items, s.element.title);
		Vector commands = DisplayableRegistry.getFor(s.displayable);
		for (int i = 0; i < commands.size(); i++) {
			addHelpItem(items, commands.elementAt(i));
		}
		alert("Help", items, BACK);
	}

	private void addHelpItem(Vector items, Object key) {
		String[] entry = key == null ? null : help.getHelpEntry(key);
		if (entry != null) {
			items.addElement(new StringItem(entry[0], entry[1]));
		}
	}

	public final void showStatus(String text) {
		setStatus(text, null, null);
	}

	/** A status screen with a Cancel command, whose use stopRequested reports */
	public final void setStatus(String text, Item item, Object x) {
		if (statusForm != null) {
			// the item may be shown again on the new form
			statusForm.deleteAll();
		}
		Form form = new Form(null);
		if (text != null) {
			form.append(text);
		}
		if (item != null) {
			form.append(item);
		}
		form.addCommand(CANCEL);
		form.setCommandListener(this);
		statusForm = form;
		// Cleared so a Cancel on an earlier status form does not carry over.
		stop = false;
		show(form);
	}

	public static void showWaiting(String text, Object x, Item item) {
		instance.setStatus(text, item, x);
	}

	/** Reports once that the status screen's Cancel was used */
	public final boolean stopRequested() {
		boolean requested = stop;
		// Reading clears the flag, so each Cancel is reported once.
		stop = false;
		return requested;
	}

	public static Item textItem(String text) {
		return new StringItem(null, text);
	}

	/** Lets the display catch up with what was shown */
	public static void flushScreen() {
		Thread.yield();
	}

	/** Splits text into lines */
	public static Object[] toItems(String text) {
		CsvLine lines = new CsvLine(text, '\n');
		Object[] items = new Object[lines.size()];
		lines.copyInto(items);
		return items;
	}

	/** Puts new commands on a shown list */
	public final void setMenu(List list, Vector menu, Command select, Object x, Object y) {
		Vector old = DisplayableRegistry.getFor(list);
		if (old != null) {
			for (int i = 0; i < old.size(); i++) {
				list.removeCommand((Command) old.elementAt(i));
			}
		}
		// HELP is removed on its own because addCommands never records it in the registry vector.
		list.removeCommand(HELP);
		addCommands(list, menu, list.getTitle());
		if (select != null) {
			list.setSelectCommand(select);
		}
	}

	/**
	 * The Displayable for e: its value when that is one, else a Form of the value's items, with
	 * e's commands.
	 */
	public final Displayable createDisplayable(UiElement e) {
		Displayable d;
		if (e.value instanceof Displayable) {
			d = (Displayable) e.value;
		} else {
			Form form = new Form(e.title);
			append(form, e.value);
			d = form;
		}
		// The primary command only becomes the select command of a List.
		if (e.primaryCommand != null && d instanceof List) {
			((List) d).setSelectCommand(e.primaryCommand);
		}
		addCommands(d, e.commands, e.title);
		d.setCommandListener(this);
		return d;
	}

	private void addCommands(Displayable d, Object data, String title) {
		Vector added = DisplayableRegistry.createFor(d);
		addCommand(d, data, added);
		// HELP is added when the title or any added command has a help entry.
		boolean hasHelp = title != null && help.getHelpEntry(title) != null;
		for (int i = 0; i < added.size(); i++) {
			hasHelp |= help.getHelpEntry(added.elementAt(i)) != null;
		}
		if (hasHelp) {
			d.addCommand(HELP);
		}
	}

	private void addCommand(Displayable d, Object data, Vector added) {
		if (data instanceof Object[]) {
			Object[] array = (Object[]) data;
			for (int i = 0; i < array.length; i++) {
				addCommand(d, array[i], added);
			}
		} else if (data instanceof Vector) {
			for (Enumeration e = ((Vector) data).elements(); e.hasMoreElements();) {
				addCommand(d, e.nextElement(), added);
			}
		} else if (data != null) {
			// Any other value becomes a SCREEN command labelled by toString, with its 1-based
			// position as priority. With {"Select", BACK}, "Select" gets priority 1.
			Command c = data instanceof Command ? (Command) data
				: new Command(data.toString(), Command.SCREEN, added.size() + 1);
			d.addCommand(c);
			added.addElement(c);
		}
	}

	/** Appends Items, Strings, and a link for an Integer 3401 followed by a URL */
	private void append(Form form, Object value) {
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			for (int i = 0; i < array.length; i++) {
				// The element after 3401 must be a String. A 3401 in last place is appended as the
				// text "3401".
				if (new Integer(3401).equals(array[i]) && i + 1 < array.length) {
					StringItem link = new StringItem(null, (String) array[++i], Item.HYPERLINK);
					link.setDefaultCommand(START);
					// Link commands reach commandAction(Command, Item) and are queued against the
					// shown screen.
					link.setItemCommandListener(this);
					form.append(link);
				} else {
					append(form, array[i]);
				}
			}
		} else if (value instanceof Vector) {
			Object[] array = new Object[((Vector) value).size()];
			((Vector) value).copyInto(array);
			append(form, array);
		} else if (value instanceof Item) {
			form.append((Item) value);
		} else if (value != null) {
			form.append(value.toString());
		}
	}
}
