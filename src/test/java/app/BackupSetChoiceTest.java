/*
 * Checks that Back from Choose lists returns to the Archive Set list, where another set can be
 * picked. After picking the second set and Backup All, the first set stays empty.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

import testsupport.Emulator;
import unnamed.ArchiveSetsForm;
import unnamed.RecordArchiveIndex;

public class BackupSetChoiceTest {

	@Test
	public void backingOutOfChooseListsLetsTheUserChooseAnotherSetAndLists() throws Exception {
		start(true);
		newList("Food", 0, "milk");
		archive(0, "Archive Set");
		press("Backup");
		waitForTitle("Choose lists");
		select("Food");
		press("Back");
		waitForTitle("Archive Set");
		((List) current()).setSelectedIndex(1, true);
		press("Backup");
		waitForTitle("Choose lists");
		press("Backup All");
		waitForText("Food Backup ok");
		waitForCommand("New list");
		assertEquals(0, Emulator.readRecords(ArchiveSetsForm.archiveName(0)).size());
		// The set's first record is its archive index.
		byte[] index = Emulator.readRecords(ArchiveSetsForm.archiveName(1)).get(0);
		assertEquals(Arrays.asList("Food"), new RecordArchiveIndex(index).getNames());
	}
}
