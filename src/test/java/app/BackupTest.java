/*
 * Backs up two of three lists into the first archive set. It checks that the status text leaves
 * out the third list and that the set's index holds the app's archive name and both list names.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import testsupport.Emulator;
import unnamed.ArchiveSetsForm;
import unnamed.RecordArchiveIndex;

public class BackupTest {

	@Test
	public void backupWritesTheChosenListsWithTheirIndex() throws Exception {
		start(true);
		newList("Food", 0, "milk");
		newList("Jobs", 0, "fix");
		newList("Pets", 0, "cat");
		assertFalse(backup("Food", "Jobs").contains("Pets"));
		List<byte[]> set = Emulator.readRecords(ArchiveSetsForm.archiveName(0));
		RecordArchiveIndex index = new RecordArchiveIndex(set.get(0));
		assertEquals("List Manager", index.archiveName);
		// Compared as sets, so the order of names in the index does not matter.
		assertEquals(new HashSet<Object>(Arrays.asList("Food", "Jobs")), new HashSet<Object>(index.getNames()));
		archive(0, "Archive Set");
		// The set's line reports its record count.
		assertTrue(text(), text().startsWith("Archive Set\nArchive Set 1: " + set.size() + " records, "));
	}
}
