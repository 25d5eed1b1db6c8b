/*
 * Checks the rules an import from the file system archive keeps, on lists made once for the whole
 * class. The file name must start with the list's name and the heading row must match the field
 * headings. A bad value stops the import, and blank lines are skipped. Each refusal must leave the
 * list's rows as they were, which assertRows reads after leaving the archive.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImportRulesTest {

	/**
	 * Runs once, so the tests share the app and these lists; each test selects its list before
	 * opening the archive.
	 */
	@BeforeClass
	public static void startWithTwoLists() throws Exception {
		start(false);
		newList("My Shop", 1, "milk");
		newList("Pets", 1, "cat");
	}

	@Test
	public void aWrongFileNameOrHeadingIsRefusedAndTheListKept() throws Exception {
		select("Pets");
		archive(1, "File System");
		write("Other.txt", "Item\tDetails\ndog\t\n");
		press("Import");
		choose("Other.txt");
		waitForText("Incorrect file name Other.txt for list Pets, expected name is Pets.txt");
		press("OK");
		waitForCommand("Import");
		write("Pets.txt", "Item\tNotes\ndog\t\n");
		press("Import");
		choose("Pets.txt");
		waitForText("Import Pets from Pets.txt?");
		press("OK");
		waitForText("does not match field headings in list: Pets");
		press("OK");
		waitForCommand("Import");
		leaveArchive();
		assertRows("Pets", "cat\n");
	}

	@Test
	public void aRowWithAValueItsFieldRefusesStopsTheImportAndKeepsTheList() throws Exception {
		newList("Steps", 5);
		select("Steps");
		archive(1, "File System");
		// The second row's No. value "two" is refused, so the first row must not be kept either
		// and the list stays empty.
		write("Steps.txt", "No.\tItem\tCheck\tDetails\n1\tpaint\t\t\ntwo\tsand\t\t\n");
		press("Import");
		choose("Steps.txt");
		waitForText("Import Steps from Steps.txt?");
		press("OK");
		waitForText("Error (two) in two sand  ");
		press("OK");
		waitForCommand("Import");
		leaveArchive();
		assertRows("Steps", "");
	}

	@Test
	public void blankLinesAreSkippedAndANameStartingWithTheListsIsAccepted() throws Exception {
		select("My Shop");
		archive(1, "File System");
		// Mixes CRLF endings, lines of only tabs or spaces and a last line with no ending; the
		// lower-case heading is still accepted.
		write("MyShop2.txt", "item\t\r\n\t\r\nbread\twhite\r\n \t \r\njam");
		press("Import");
		choose("MyShop2.txt");
		waitForText("Import My Shop from MyShop2.txt?");
		press("OK");
		waitForText("Replace existing My Shop?");
		press("OK");
		waitForText("My Shop imported ok");
		press("Back");
		waitForCommand("Import");
		leaveArchive();
		assertRows("My Shop", "bread\njam\n");
	}
}
