package testsupport;

import static javax.microedition.lcdui.Screens.*;

import unnamed.Envelope;
import unnamed.EnvelopeCodec;
import unnamed.LicenceManager;

/**
 * Starts the app licensed: the test itself writes a licensed licence record into the emulator's
 * record stores before the MIDlet starts.
 */
public final class Licence {
	/**
	 * The same store name StartTest expects the app to create.
	 */
	public static final String STORE = "app.ListManagerERS";

	private Licence() {
	}

	/** The licence store record of a licence valid for a year, whose server check was checkedDaysAgo */
	public static byte[] licensedRecord(int checkedDaysAgo) {
		return record(licensedData(checkedDaysAgo));
	}

	/** The licence store record holding the licence data */
	public static byte[] record(byte[] data) {
		// The data is wrapped in an Envelope with the number 1L before it is stored.
		return new EnvelopeCodec().serialize(new Envelope(1L, data));
	}

	/** The licence data of a licence valid for a year, whose server check was checkedDaysAgo */
	public static byte[] licensedData(int checkedDaysAgo) {
		// A count of whole days since the epoch: 172800000 ms gives 2.
		int today = (int) (System.currentTimeMillis() / 86400000L);
		// Bytes not set below stay zero.
		byte[] data = new byte[100];
		data[0] = 118;
		LicenceManager.writeLong(3, data, 1, 2);
		LicenceManager.writeLong(System.currentTimeMillis(), data, 3, 8);
		// today + 365 makes the licence valid for a year, e.g. day 20000 gives 20365.
		LicenceManager.writeLong(today + 365, data, 29, 2);
		data[35] = 1;
		LicenceManager.writeLong(today - checkedDaysAgo, data, 36, 2);
		data[39] = 1;
		return data;
	}

	/** Sets up the emulator, writes the licence record, starts the app and shows its main screen */
	public static void startLicensed() throws Exception {
		Emulator.setUp("app.ListManager");
		// The record must be in the store before start, so that the app finds it when it starts.
		Emulator.writeRecords(STORE, licensedRecord(0));
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("New list");
	}
}
