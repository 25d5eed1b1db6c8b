/*
 * Works on records inside the running app: adding, viewing, editing, copying and pasting, deleting
 * and searching, plus numbered check lists and a large stored list. The app starts once for the
 * class with a licensed record and a stored list of 101 records, so the tests share it, and the
 * After method walks back to the main screen. The helpers keep the open list's name in list and
 * end with settle, so each assertion reads a finished screen. RecordLimitTest reuses storeRecords
 * and settle.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Emulator;
import testsupport.Licence;

/** The records of a list, in RecordBrowser, through the running MIDlet. */
public class RecordsTest {
	/**
	 * Name of the list the current test opened; open, reopen and the title waits read it.
	 */
	private static String list;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.setUp("app.ListManager");
		Emulator.writeRecords(Licence.STORE, Licence.licensedRecord(0));
		storeRecords("Long", 101);
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("New list");
	}

	@After
	public void backToMainScreen() {
		// At most five steps back, pressing Back where offered and OK otherwise to close a
		// message; a screen still without New list after five steps is left as it is.
		for (int i = 0; i < 5; i++) {
			settle();
			if (commands().contains("New list")) {
				return;
			}
			press(commands().contains("Back") ? "Back" : "OK");
		}
	}

	@Test
	public void rowsLoadInOrderAndViewShowsTheFields() throws Exception {
		open("Fruit", 1);
		add("pear");
		add("Apple");
		add("");
		reopen();
		// After reopening, the rows come back sorted, with the empty item shown first as Unknown.
		assertEquals("Fruit\nUnknown\nApple\npear\n", text());
		select("pear");
		press("View");
		waitForTitle("View");
		assertEquals("View\nItem pear\nDetails \n", text());
	}

	@Test
	public void newStoresTheTypedFieldsAndEditChangesARecordInPlace() throws Exception {
		open("Jobs", 1);
		add("sand");
		press("New");
		waitForTitle("New");
		edit("Item", "paint", "OK");
		edit("Details", "walls", "OK");
		// Cancel must drop "doors", so Details keeps "walls".
		edit("Details", "doors", "Cancel");
		assertEquals("paint walls", itemText(item("Item")) + " " + itemText(item("Details")));
		press("OK");
		waitForTitle(list);
		settle();
		assertEquals("Jobs\nsand\npaint\n", text());
		select("paint");
		press("Edit");
		waitForTitle("Edit");
		edit("Item", "varnish", "OK");
		press("OK");
		waitForTitle(list);
		settle();
		assertEquals("Jobs\nsand\nvarnish\n", text());
		select("varnish");
		press("View");
		waitForText("Details walls");
	}

	@Test
	public void aFieldSeparatorTypedInTheTextStaysInItsField() throws Exception {
		open("Signs", 1);
		press("New");
		waitForTitle("New");
		// The "|" typed here must not split the Item text when the record is stored and read back.
		edit("Item", "in|out", "OK");
		edit("Details", "both", "OK");
		press("OK");
		waitForTitle(list);
		reopen();
		select("in|out");
		press("View");
		waitForTitle("View");
		assertEquals("View\nItem in|out\nDetails both\n", text());
	}

	@Test
	public void pasteAddsACopyAfterTheSelectedRow() throws Exception {
		open("Tools", 0);
		add("a");
		add("b");
		add("c");
		select("a");
		press("Copy");
		waitForCommand("Paste");
		paste("b");
		// Paste shows the copy right after the selected row at once; after reopening the rows come
		// back sorted, so both a rows sit together.
		assertEquals("Tools\na\nb\na\nc\n", text());
		reopen();
		assertEquals("Tools\na\na\nb\nc\n", text());
	}

	@Test
	public void deleteDeleteTheseAndDeleteAll() throws Exception {
		open("Chores", 0);
		add("wash");
		add("dust");
		add("dry");
		add("sweep");
		select("dust");
		press("Delete");
		waitForText("Item dust");
		press("Delete Now");
		waitForTitle(list);
		settle();
		assertEquals("Chores\nwash\ndry\nsweep\n", text());
		// The search is typed in upper case, the title shows it in lower case, and it matches wash
		// and sweep.
		search("W", "Chores '..w..'");
		press("Delete These");
		// Delete These works only on the two rows shown, so dry is kept.
		waitForText("This will delete 2 records currently showing");
		press("Delete Now");
		waitForTitle(list);
		settle();
		assertEquals("Chores\ndry\n", text());
		press("Delete ALL");
		waitForTitle("Delete ALL");
		press("Delete ALL Now");
		waitForTitle(list);
		settle();
		// Reopening reads the store again, so the empty list is checked beyond the screen.
		reopen();
		assertEquals("Chores\n", text());
	}

	@Test
	public void searchKeepsMatchingRowsAndIsRemembered() throws Exception {
		open("Notes", 0);
		add("pear");
		add("apple");
		add("Apple pie");
		press("Refresh");
		settle();
		assertEquals("Notes\nApple pie\napple\npear\n", text());
		search("APP", "Notes '..app..'");
		assertEquals("Notes '..app..'\nApple pie\napple\n", text());
		press("Search");
		waitForTitle("Filter");
		setField("Search", "zzz");
		// A search with no match shows the count message, then an empty list titled with the
		// search.
		press("Search");
		waitForText("0 records found");
		settle();
		assertEquals("Notes '..zzz..'\n", text());
		// A blank search clears the filter, so the title is the list name alone again.
		search(" ", list);
		assertEquals("Notes\nApple pie\napple\npear\n", text());
		search("pie", "Notes '..pie..'");
		reopen();
		press("Search");
		waitForTitle("Filter");
		assertEquals("pie", itemText(item("Search")));
	}

	@Test
	public void aSearchAndARefreshWhileALoadRunsShowTheFoundRows() throws Exception {
		open("Queue", 0);
		add("one");
		add("two");
		// String literals are interned, so this holds the same lock as any "RMrun" literal in the
		// app; the search and refresh are pressed while it is held, and the found row must still
		// show once it is released.
		synchronized ("RMrun") { // the lock of a running load
			press("Search");
			waitForTitle("Filter");
			setField("Search", "two");
			press("Search");
			waitForTitle("Queue '..two..'");
			press("Refresh");
		}
		settle();
		assertEquals("Queue '..two..'\ntwo\n", text());
	}

	@Test
	public void numberedCheckListKeepsNumbers1ToNWithoutGaps() throws Exception {
		// Type index 5 gives the numbered list whose rows show their number, with No., Item, Check
		// and Details fields.
		open("Steps", 5);
		for (String s : new String[] { "a", "b", "c", "d" }) {
			add(s);
		}
		select("2");
		press("Edit");
		waitForTitle("Edit");
		// Moving row 2 (b) to number 4 shifts c and d up one, giving a c d b.
		setField("No.", "4");
		press("OK");
		waitForTitle(list);
		settle();
		assertEquals("acdb", numberedItems());
		select("1");
		press("Delete");
		waitForTitle("Delete");
		press("Delete Now");
		waitForTitle(list);
		settle();
		// Deleting number 1 renumbers the rest from 1: c d b.
		assertEquals("cdb", numberedItems());
		select("3");
		press("Copy");
		waitForCommand("Paste");
		paste("1");
		// The copy of number 3 (b) pasted after number 1 gives c b d b.
		assertEquals("cbdb", numberedItems());
		select("2");
		// add puts e after the selected number 2: c b e d b.
		add("e");
		assertEquals("cbedb", numberedItems());
	}

	@Test
	public void numberedRowsAreInNumberOrder() throws Exception {
		open("Count", 5);
		add("x");
		press("Copy");
		waitForCommand("Paste");
		for (int i = 0; i < 10; i++) {
			paste("1");
		}
		// Ten pastes after one row give eleven, listed by number, so 10 and 11 follow 9 instead of
		// 1 as a text sort would place them.
		assertEquals("Count\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n", text());
	}

	@Test
	public void searchIsRememberedAfterDeleteAll() throws Exception {
		open("Again", 0);
		add("old");
		press("Delete ALL");
		waitForTitle("Delete ALL");
		press("Delete ALL Now");
		waitForTitle(list);
		settle();
		add("new");
		search("new", "Again '..new..'");
		reopen();
		press("Search");
		waitForTitle("Filter");
		assertEquals("new", itemText(item("Search")));
	}

	@Test
	public void moreThan100RecordsAskForASearchTextFirst() throws Exception {
		list = "Long";
		pick(list);
		waitForText("Enter search text.");
		// Search is pressed with no text first and leaves the prompt on screen with the list's
		// title.
		press("Search");
		settle();
		assertEquals(list, title());
		setField("Search", "ONE");
		press("Search");
		waitForTitle("Long '..one..'");
		settle();
		// All 101 records match, since each holds "one".
		assertEquals(101, ((List) current()).size());
	}

	/** Writes a list of n records "one" in the store's plain form, one record a record */
	static void storeRecords(String name, int n) throws Exception {
		byte[][] records = new byte[n][];
		// Every slot refers to one shared array, so writeRecords gets n records of "one".
		Arrays.fill(records, "one".getBytes());
		Emulator.writeRecords(name + " LM", records);
	}

	/** Creates a list of the type (its index in List Type) and opens it. */
	static void open(String name, int type) throws Exception {
		list = name;
		press("New list");
		waitForTitle("New list");
		setField("List Name", name);
		((ChoiceGroup) item("List Type")).setSelectedIndex(type, true);
		press("OK");
		// Waits on the content and commands, since the main screen's title stays the same before
		// and after the list appears.
		waitFor("the list on the main screen", () -> commands().contains("Open list") && text().contains(name));
		pick(name);
		waitForTitle(name);
		settle();
	}

	static void reopen() throws Exception {
		press("Back");
		waitForCommand("New list");
		pick(list);
		waitForTitle(list);
		settle();
	}

	/** Adds a record with this Item after the selected row. */
	static void add(String text) {
		press("New");
		waitForTitle("New");
		edit("Item", text, "OK");
		press("OK");
		waitForTitle(list);
		settle();
	}

	static void edit(String field, String text, String command) {
		pressItem(field, "Edit");
		waitFor("the text editor", () -> current() instanceof TextBox);
		setText(text);
		press(command);
		waitFor("the form", () -> current() instanceof Form);
	}

	static void paste(String after) {
		select(after);
		// The expected size is taken before Paste: the rows now plus one.
		int rows = ((List) current()).size() + 1;
		press("Paste");
		waitFor(rows + " rows", () -> {
			Displayable shown = current(); // a status screen may show between two reads
			return shown instanceof List && ((List) shown).size() == rows;
		});
		settle();
	}

	static void search(String text, String title) {
		press("Search");
		waitForTitle("Filter");
		setField("Search", text);
		press("Search");
		waitForTitle(title);
		settle();
	}

	/** The Item of the rows numbered 1, 2, ... in turn */
	static String numberedItems() {
		String items = "";
		for (int i = 1; i <= ((List) current()).size(); i++) {
			// Rows of a numbered list show their number, so select finds row i by it.
			select("" + i);
			press("View");
			waitForTitle("View");
			items += itemText(item("Item"));
			press("Back");
			waitForTitle(list);
		}
		return items;
	}

	/** Waits until no screen without a title (a status or timed message) shows and no load runs. */
	static void settle() {
		// A one-element array so the lambda can keep its count between calls.
		int[] quiet = { 0 };
		waitFor("the app to settle", () -> {
			// A screen without a title counts as busy, and so does any thread whose stack contains
			// RecordBrowser.run.
			boolean busy = title() == null || Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.toString(s).contains("RecordBrowser.run"));
			quiet[0] = busy ? 0 : quiet[0] + 1;
			// Five quiet checks in a row are needed; any busy check starts the count again.
			return quiet[0] > 4;
		});
	}
}
