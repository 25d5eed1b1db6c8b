/*
 * Starts in the trial with a stored list of 50 records and checks that New on that list is refused
 * with a message, leaving 50 rows. The three opening messages of the trial are each confirmed in
 * turn before the main screen shows.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import testsupport.Emulator;
import testsupport.Licence;
import unnamed.LicenceManager;

/** In the trial a list holds at most 50 records. */
public class RecordLimitTest {

	@Test
	public void aListAtItsLimitRefusesANewRecord() throws Exception {
		Emulator.setUp("app.ListManager");
		Emulator.writeRecords(Licence.STORE, trialRecord());
		RecordsTest.storeRecords("Trial", 50);
		Emulator.start();
		for (String message : new String[] { "trial period you will", "Create and manage", "3 separate days" }) {
			waitForText(message);
			press("OK");
		}
		waitForCommand("New list");
		pick("Trial");
		waitForTitle("Trial");
		RecordsTest.settle();
		press("New");
		waitForTitle("New");
		press("OK");
		waitForText("A maximum of 50 records is allowed.");
		press("OK");
		waitForCommand("Cancel");
		press("Cancel");
		waitForTitle("Trial");
		assertEquals(50, ((List) current()).size());
	}

	/** A licence record of the trial: not licensed, expiring in 30 days */
	private static byte[] trialRecord() {
		// Clears byte 35 and writes today's day number plus 30 into two bytes at offset 29; the
		// other licensed bytes stay.
		byte[] data = Licence.licensedData(0);
		data[35] = 0;
		LicenceManager.writeLong(System.currentTimeMillis() / 86400000L + 30, data, 29, 2);
		return Licence.record(data);
	}
}
