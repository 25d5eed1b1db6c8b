package app;

import static javax.microedition.lcdui.Screens.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import testsupport.Emulator;
import testsupport.Licence;
import unnamed.ArchiveSetsForm;

/** Steps of the archive tests through the running app; most start and end on the main screen. */
final class ArchiveSteps {

	/** Starts licensed, with the five archive sets when sets is true (as the archive suite does) */
	static void start(boolean sets) throws Exception {
		Licence.startLicensed();
		// With sets false the loop never runs, so no archive set exists.
		for (int i = 0; sets && i < 5; i++) {
			Emulator.writeRecords(ArchiveSetsForm.archiveName(i));
		}
	}

	/** Creates the list of the type at this index of "List Type" with the rows (tab-separated) */
	static void newList(String name, int type, String... rows) throws Exception {
		press("New list");
		waitForTitle("New list");
		setField("List Name", name);
		((ChoiceGroup) item("List Type")).setSelectedIndex(type, true);
		press("OK");
		// The main screen must be back and show the new name before the list is opened.
		waitFor(name, () -> current() instanceof List && text().contains(name));
		add(name, rows);
	}

	/** Adds the rows (their fields tab-separated) to the list */
	static void add(String name, String... rows) throws Exception {
		pick(name);
		Thread.sleep(300); // the list shows, then a status screen while it loads, then again
		waitForTitle(name);
		for (String row : rows) {
			press("New");
			waitForTitle("New");
			// String.split drops trailing empty values, so a row ending in tabs fills fewer
			// fields, and its later fields stay empty.
			String[] values = row.split("\t");
			for (int i = 0; i < values.length; i++) {
				// The i-th value goes into the i-th item of the New form, whatever its label.
				pressItem(((Form) current()).get(i).getLabel(), "Edit");
				waitFor("edit box", () -> current() instanceof TextBox);
				setText(values[i]);
				press("OK");
				waitForTitle("New");
			}
			press("OK");
			waitForTitle(name);
		}
		home();
	}

	/** Opens the list and waits until its rows are these lines */
	static void assertRows(String list, String rows) throws Exception {
		pick(list);
		RecordsTest.settle(); // an empty list matches before its load ends
		try {
			// The whole text must match, title line first, so a missing or extra row fails.
			waitFor(list + " rows", () -> text().equals(list + "\n" + rows));
		} finally {
			home();
		}
	}

	static void home() {
		waitForCommand("Back"); // a loaded list renews its commands
		press("Back");
		waitForCommand("New list");
	}

	/** Back from a screen opened from "Archive Suite" to the main screen */
	static void leaveArchive() {
		press("Back");
		waitForTitle("Archive Suite");
		home();
	}

	/** Archive, then OK on the suite at this index (0 RSArchive, 1 File System) */
	static void archive(int suite, String title) {
		// Precondition: the main screen shows, since Archive is one of its commands.
		press("Archive");
		waitForTitle("Archive Suite");
		((ChoiceGroup) item("Archive Suite")).setSelectedIndex(suite, true);
		press("OK");
		waitForTitle(title);
	}

	/** Backs up the lists into archive set 1; returns the status form's text */
	static String backup(String... lists) throws Exception {
		archive(0, "Archive Set");
		press("Backup");
		waitForTitle("Choose lists");
		for (String list : lists) {
			select(list);
		}
		press("Backup");
		// Waits until every chosen list reports Backup ok; with no lists it matches at once.
		waitFor("backup", () -> Arrays.stream(lists).allMatch(l -> text().contains(l + " Backup ok")));
		// The status is read before the app returns to the main screen and the text is gone.
		String status = text();
		waitForCommand("New list");
		return status;
	}

	/** In the File System chooser, opens root1/ and picks the entry, or selects it when null */
	static void choose(String entry) throws Exception {
		// The chooser opens either on the roots, titled "Select ...", or already inside a folder,
		// titled "/...".
		waitFor("chooser", () -> title().startsWith("Select ") || title().startsWith("/"));
		if (!title().startsWith("/")) {
			pick("root1/");
		}
		waitForTitle("/root1/");
		// Null selects the folder itself as the target of an export.
		if (entry == null) {
			press("Select");
		} else {
			pick(entry);
		}
	}

	/** Exports My Shop over its existing file into root1/ */
	static void exportOverwriting() throws Exception {
		// Precondition: the File System screen shows for My Shop, and MyShop.txt already exists in
		// root1/.
		press("Export");
		choose(null);
		waitForText("Overwrite existing file?");
		press("OK");
		waitForText("My Shop exported ok");
	}

	static void write(String name, String text) throws Exception {
		// Paths are relative to the emulator's file root, and an existing file is replaced.
		Files.write(new File(Emulator.fileRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Emulator.fileRoot(), name).toPath()), "UTF-8");
	}
}
