/*
 * Round-trips a list through the file system archive. It exports the list, edits the file's rows
 * and imports the file to replace the list. It then exports again and expects the edited text, so
 * the import must have stored exactly those rows.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ImportTest {

	@Test
	public void importReplacesTheRecordsWithTheFileOnes() throws Exception {
		start(false);
		newList("My Shop", 1, "milk\t2 pints");
		archive(1, "File System");
		press("Export");
		choose(null);
		waitForText("Export My Shop to file: MyShop.txt?");
		press("OK");
		waitForText("My Shop exported ok");
		press("Back");
		waitForCommand("Import");
		// Only the data row changes, so the heading the export wrote still matches the list's
		// fields.
		String edited = read("MyShop.txt").replace("milk\t2 pints", "bread\twhite\njam\tplum");
		write("MyShop.txt", edited);
		press("Import");
		choose("MyShop.txt");
		waitForText("Import My Shop from MyShop.txt?");
		press("OK");
		waitForText("Replace existing My Shop?");
		press("OK");
		waitForText("My Shop imported ok");
		press("Back");
		waitForCommand("Export");
		exportOverwriting();
		assertEquals(edited, read("MyShop.txt"));
	}
}
