/*
 * Drives the running app to check the Archive screens. With no archive sets, RSArchive reports
 * none, and a set holding another suite's archive is left off the list.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import testsupport.Emulator;
import unnamed.ArchiveSetsForm;

public class ArchiveSetsTest {

	@Test
	public void archiveOffersTheSuitesListsOurSetsAndKeepsTheChoice() throws Exception {
		start(false);
		press("Archive");
		waitForTitle("Archive Suite");
		assertEquals("Archive Suite\nArchive Suite RSArchive\nFile System\n", text());
		press("OK");
		waitForText("No Archive Sets found\nPlease run RSArchive");
		assertTrue(text().endsWith(" and try again\n"));
		leaveArchive();
		for (int i = 0; i < 5; i++) {
			Emulator.writeRecords(ArchiveSetsForm.archiveName(i));
		}
		// set 2 holds another suite's archive, so it is not listed
		Emulator.writeRecords(ArchiveSetsForm.archiveName(1), "Other|".getBytes());
		archive(0, "Archive Set");
		assertEquals("Archive Set\nArchive Set 1: empty\nArchive Set 3: empty\nArchive Set 4: empty\n"
			+ "Archive Set 5: empty\n", text());
		leaveArchive();
		archive(1, "File System");
		leaveArchive();
		press("Archive");
		waitForTitle("Archive Suite");
		// Index 1 is File System, the suite chosen by archive(1, ...) above, so the choice is kept
		// after leaving the screen.
		assertEquals(1, ((ChoiceGroup) item("Archive Suite")).getSelectedIndex());
	}
}
