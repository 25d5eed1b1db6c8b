/*
 * Drives the main screen of the running app: sorted list names, the commands offered, creating,
 * copying and deleting lists, the limit on list count, and the settings read at start and reset.
 * start writes a licence record and empty list stores before starting, and licence changes one
 * field of a licensed record. newList, open and fieldsOfNew move between the main screen, a list
 * and its New form, and every step waits for its screen before the next press.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testsupport.Emulator;
import testsupport.Licence;
import unnamed.LicenceManager;

/** The main screen, New list, Copy list, Delete list and the settings */
public class ListsTest {
	/**
	 * The MIDlet class name, which is also the main screen's title and the prefix of the settings
	 * store's name.
	 */
	private static final String MAIN = "app.ListManager";

	private static void start(byte[] licence, String... lists) throws Exception {
		Emulator.setUp(MAIN);
		Emulator.writeRecords(Licence.STORE, licence);
		for (String list : lists) {
			// Store names end in " LM"; the main screen shows them without it, as mainShows
			// checks.
			Emulator.writeRecords(list);
		}
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("New list");
	}

	/** A licensed licence record with length bytes at offset set to value */
	private static byte[] licence(int offset, long value, int length) throws Exception {
		// Starts from licensedData(0), so only the written bytes differ from a licensed record.
		byte[] data = Licence.licensedData(0);
		LicenceManager.writeLong(value, data, offset, length);
		return Licence.record(data);
	}

	private static void choose(String label, String element) {
		ChoiceGroup g = (ChoiceGroup) item(label);
		// Selects each element whose text equals element; with no match the selection stays as it
		// was.
		for (int i = 0; i < g.size(); i++) {
			if (g.getString(i).equals(element)) {
				g.setSelectedIndex(i, true);
			}
		}
	}

	private static void newList(String name, String type) {
		press("New list");
		waitForTitle("New list");
		setField("List Name", name);
		choose("List Type", type);
		press("OK");
	}

	private static void mainShows(String lists) {
		// The text is the title line then one line for each list, so the exact match also checks
		// the order.
		waitFor("main screen " + lists, () -> MAIN.equals(title()) && text().equals(MAIN + "\n" + lists));
	}

	private static void open(String list) throws Exception {
		pick(list);
		waitForCommand("New");
		Thread.sleep(500); // the list shows, then its loading status, then itself again
	}

	private static String fieldsOfNew() {
		press("New");
		waitForTitle("New");
		// The available size line is dropped so only the field labels are compared.
		String fields = text().replaceAll("Available size.*\n", "");
		press("Cancel");
		waitForCommand("Back");
		return fields;
	}

	@Test
	public void mainScreenListsTheListStoresSortedWithItsMenu() throws Exception {
		start(Licence.licensedRecord(0), "b LM", "a LM");
		mainShows("a\nb\n");
		assertEquals(Arrays.asList("New list", "Open list", "Delete list", "Copy list", "Exit", "Archive",
			"Reset to defaults", "Help", "About"), commands());
	}

	@Test
	public void mainMenuOffersTheLicenceMenuWhenTheLicenceEndsWithinTwoWeeks() throws Exception {
		// Offset 29 gets today's day number plus 10, ten days ahead.
		start(licence(29, System.currentTimeMillis() / 86400000L + 10, 2));
		assertTrue(commands().contains("Licence Menu"));
	}

	@Test
	public void newListKeepsItsType() throws Exception {
		Licence.startLicensed();
		mainShows("No lists found\n");
		newList("Jobs", "Task List");
		mainShows("Jobs\n");
		open("Jobs");
		assertEquals("New\nPri Urgent\nHigh\nNorm\nLow\nTask \nDone \nWho \nDetails \n", fieldsOfNew());
	}

	@Test
	public void newListRefusesAnEmptyOrUsedNameAndListsPastTheLimit() throws Exception {
		String[] lists = new String[10];
		for (int i = 0; i < 10; i++) {
			lists[i] = "L" + i + " LM";
		}
		start(licence(15, 1, 1), lists); // licence type 1: ten lists
		newList(" ", "Standard");
		// A refused blank name brings no screen to wait for, so the test sleeps and then checks
		// the form is still shown.
		Thread.sleep(500);
		assertEquals("New list", title());
		setField("List Name", "L0");
		press("OK");
		waitForText("L0 already exists");
		waitForCommand("New list");
		newList("L10", "Standard");
		waitForText("No more lists are allowed in this version.");
		// The refused list must leave no store behind.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("L10 LM"));
	}

	@Test
	public void copyListCopiesRecordsAndType() throws Exception {
		Licence.startLicensed();
		newList("Shop", "Catalogue");
		mainShows("Shop\n");
		open("Shop");
		press("New");
		waitForTitle("New");
		// The Name field is changed through its Edit item command and the text editor.
		pressItem("Name", "Edit");
		waitForTitle("Name");
		setText("milk");
		press("OK");
		waitForTitle("New");
		press("OK");
		waitForTitle("Shop");
		press("Back");
		waitForCommand("Copy list");
		press("Copy list");
		waitForTitle("Copy list");
		setField("Duplicate List Name", "Shop 2");
		press("OK");
		mainShows("Shop\nShop 2\n");
		open("Shop 2");
		waitForText("milk");
		// The copy holds the record, and its New form shows the Catalogue fields.
		assertEquals("Shop 2\nmilk\n", text());
		assertEquals("New\nName \nTitle \nDetails \n", fieldsOfNew());
	}

	@Test
	public void newListTakesTheTypedNameAfterACopy() throws Exception {
		Licence.startLicensed();
		newList("A", "Standard");
		mainShows("A\n");
		press("Copy list");
		waitForTitle("Copy list");
		setField("Duplicate List Name", "B");
		press("OK");
		mainShows("A\nB\n");
		newList("C", "Standard"); // was ignored: the form read the copy's name field
		mainShows("A\nB\nC\n");
	}

	@Test
	public void deleteListDeletesTheStoreOnlyWhenConfirmed() throws Exception {
		start(Licence.licensedRecord(0), "a LM", "b LM");
		select("a");
		press("Delete list");
		waitForText("Do you want to delete the whole of a?");
		press("No");
		mainShows("a\nb\n");
		press("Delete list");
		waitForText("Do you want to delete the whole of a?");
		press("OK");
		mainShows("b\n");
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("a LM"));
	}

	@Test
	public void settingsAreReadAtStartAndResetToDefaultsWhenConfirmed() throws Exception {
		Emulator.setUp(MAIN);
		// A 100-byte settings record, all zero but the first byte.
		byte[] settings = new byte[100];
		settings[0] = 1; // File System
		Emulator.writeRecords(MAIN + " RS", settings);
		Emulator.writeRecords(Licence.STORE, Licence.licensedRecord(0));
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("New list");
		assertEquals("File System", archiveSuite());
		press("Reset to defaults");
		waitForText("Do you want to reset all settings?");
		press("No");
		waitForCommand("New list");
		assertEquals("File System", archiveSuite());
		Displayable main = current();
		press("Reset to defaults");
		waitForText("Do you want to reset all settings?");
		press("OK");
		// OK restarts the app, so the wait looks for a main screen other than the old one before
		// reading the default suite.
		waitFor("the restart", () -> current() != main && commands().contains("New list"));
		assertEquals("RSArchive", archiveSuite());
	}

	private static String archiveSuite() {
		press("Archive");
		waitForTitle("Archive Suite");
		ChoiceGroup g = (ChoiceGroup) item("Archive Suite");
		// Reads the selected element's text, then goes back so the caller is left on the main
		// screen.
		String chosen = g.getString(g.getSelectedIndex());
		press("Back");
		waitForCommand("New list");
		return chosen;
	}
}
