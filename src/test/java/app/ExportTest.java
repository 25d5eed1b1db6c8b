/*
 * Exports a list whose fields hold tabs and non-ASCII text to the file system archive. A file
 * already there is kept when overwrite is declined. It is replaced by a heading row and UTF-8 rows
 * when exportOverwriting confirms.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExportTest {

	@Test
	public void exportWritesTheListAsTabSeparatedUtf8AndOverwritesOnlyWhenConfirmed() throws Exception {
		start(false);
		newList("My Shop", 1, "milk\t2 pints", "Café\tñ €");
		write("MyShop.txt", "old");
		archive(1, "File System");
		press("Export");
		// With null the default file name is taken, MyShop.txt here, the list name without its
		// space.
		choose(null);
		waitForText("Export My Shop to file: MyShop.txt\nOverwrite existing file?");
		press("No");
		waitForText("Export cancelled");
		assertEquals("old", read("MyShop.txt"));
		press("OK");
		waitForCommand("Export");
		exportOverwriting();
		assertEquals("Item\tDetails\nmilk\t2 pints\nCafé\tñ €\n", read("MyShop.txt"));
	}
}
