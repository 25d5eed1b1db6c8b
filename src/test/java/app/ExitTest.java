/*
 * Checks that what exit saves survives a restart. A first run creates list A, opens it and picks
 * the second archive suite, then exits. The test copies every record of three stores, sets up a
 * fresh emulator, writes the copies back and starts again. The second run must reach the main
 * screen without the Licence Menu, open the list and show the kept archive choice.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import testsupport.Emulator;
import testsupport.Licence;

/** Exit saves the licence record and the settings, and a new start reads them back */
public class ExitTest {
	/**
	 * The licence store, the settings store and the store of list A, read in this order and
	 * written back to the same names.
	 */
	private static final String[] STORES = { Licence.STORE, "app.ListManager RS", "A LM" };

	@Test
	public void aNewStartAfterExitResumesWithWhatExitSaved() throws Exception {
		Licence.startLicensed();
		press("New list");
		waitForTitle("New list");
		setField("List Name", "A");
		press("OK");
		waitForCommand("Open list");
		openAndLeave();
		press("Archive");
		waitForTitle("Archive Suite");
		((ChoiceGroup) item("Archive Suite")).setSelectedIndex(1, true);
		press("OK");
		waitForTitle("File System");
		press("Back");
		waitForTitle("Archive Suite");
		press("Back");
		waitForCommand("Exit");
		press("Exit");
		// Stores are read only after the MIDlet has ended, so they hold what exit wrote.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		List<List<byte[]>> saved = new ArrayList<List<byte[]>>();
		for (String store : STORES) {
			saved.add(Emulator.readRecords(store));
		}
		assertEquals("the licence record and its copy", 4, saved.get(0).size());
		Emulator.setUp("app.ListManager");
		for (int i = 0; i < STORES.length; i++) {
			for (byte[] r : saved.get(i)) {
				// Null entries are written as empty records, so each store gets back the same
				// count of records.
				Emulator.writeRecords(STORES[i], r == null ? new byte[0] : r);
			}
		}
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("Open list");
		openAndLeave(); // failed: "item is already owned" (the first run's status form kept the gauge)
		press("Archive");
		waitForTitle("Archive Suite");
		assertEquals(1, ((ChoiceGroup) item("Archive Suite")).getSelectedIndex());
	}

	/**
	 * Opens list A and goes back, ending on the main screen where Open list is offered.
	 */
	private static void openAndLeave() throws Exception {
		pick("A");
		waitForCommand("New");
		Thread.sleep(500); // the list shows, then its loading status, then itself again
		press("Back");
		waitForCommand("Open list");
	}
}
