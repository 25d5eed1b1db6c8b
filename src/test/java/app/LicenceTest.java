/*
 * Exercises the Licence Menu and the licence record of a fresh or licensed app. Some tests start a
 * local licence server before the app, and one points the HTTP proxy at a socket that never
 * answers. startUnlicensed sets the device ID, request fills a form, and savedLicenceStore reads
 * what the app saved. The checks cover server refusals, Cancel while waiting, the fields kept from
 * a licence request, the growing delay after wrong keys, the About screen and the day noted after
 * a status check.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import testsupport.Emulator;
import testsupport.Licence;
import unnamed.Envelope;
import unnamed.EnvelopeCodec;
import unnamed.LicenceManager;
import unnamed.MessageTable;

public class LicenceTest {

	/** Starts the fresh app, with the device ID imei (null: none known), on the Licence Menu */
	private static void startUnlicensed(String imei) throws Exception {
		Emulator.setUp("app.ListManager");
		if (imei != null) {
			System.setProperty("phone.imei", imei);
		}
		// The ID only needs to exist while the app starts; finally clears it even when start
		// throws, so later tests run without one.
		try {
			Emulator.start();
		} finally {
			System.clearProperty("phone.imei");
		}
		waitForText("Create and manage lists");
		press("OK");
		waitForTitle("Licence Menu");
	}

	/** Fills the form of the Licence Menu's request and sends it */
	private static void request(String request, String email, String reference) throws Exception {
		pick(request);
		waitForTitle(request);
		setField("Email", email);
		if (reference != null) {
			setField("Purchase Reference", reference);
		}
		press("OK");
	}

	/** Pauses the app, which saves its records, and reads the licence store */
	private static List<byte[]> savedLicenceStore() throws Exception {
		// Pausing goes through MIDletBridge so the app writes its records before readRecords reads
		// the store.
		MIDletBridge.getMIDletAccess(Emulator.midlet()).pauseApp();
		return Emulator.readRecords(Licence.STORE);
	}

	@Test
	public void requestTrialKeyShowsTheRefusal() throws Exception {
		Emulator.startLicenceServer();
		startUnlicensed(null);
		request("Request Trial Key", "me@mail.example", null);
		waitForTitle("OTA registration");
		assertTrue(text(), text().contains(MessageTable.get(3203)));
		press("OK");
		waitForTitle("Licence Menu");
		assertFalse(commands().contains("Back"));
	}

	@Test
	public void anonymousTrialRefusalReturnsToTheLicenceMenu() throws Exception {
		Emulator.startLicenceServer();
		// With a device ID known, Request Trial Key asks straight away with a message instead of
		// showing the email form.
		startUnlicensed("350000000000001");
		pick("Request Trial Key");
		waitForText(MessageTable.get(3263));
		press("OK");
		waitForText(MessageTable.get(3203));
		press("OK");
		waitForCommand("About");
	}

	@Test
	public void cancelOnTheWaitingScreenGivesUp() throws Exception {
		// Port 0 lets the system pick a free port; nothing ever answers on the socket, so the
		// request waits until Cancel, and the try closes the socket afterwards.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			startUnlicensed(null);
			request("Request Trial Key", "me@mail.example", null);
			waitForText("Press Cancel");
			press("Cancel");
			waitForTitle("OTA registration");
			assertTrue(text(), text().contains("cancelled"));
			press("OK");
			waitForTitle("Licence Menu");
		}
	}

	@Test
	public void requestLicenceKeyKeepsReferenceAndEmail() throws Exception {
		Emulator.startLicenceServer();
		startUnlicensed(null);
		request("Request Licence Key", "me@mail.example", "REF42");
		waitForTitle("OTA registration");
		press("OK");
		waitForTitle("Licence Menu");
		// Record index 2 of the saved store holds the reference, padded in its first 20
		// characters, and the email from character 64 on.
		String stored = new String(savedLicenceStore().get(2), "UTF-8");
		assertEquals("REF42", stored.substring(0, 20).trim());
		assertEquals("me@mail.example", stored.substring(64).trim());
	}

	@Test
	public void setLicenceKeyRejectsWrongKeysWithGrowingDelay() throws Exception {
		startUnlicensed(null);
		long[] took = new long[3];
		// The empty key returns without the invalid message, so only the two wrong keys wait for
		// it.
		String[] keys = { "", "1234abcd5678", "1234abcd5678" };
		for (int i = 0; i < keys.length; i++) {
			pick("Set Licence Key");
			waitForTitle("Set Licence Key");
			setField("Licence Key", keys[i]);
			long start = System.currentTimeMillis();
			press("OK");
			if (i > 0) {
				waitForText("Invalid Licence Key!");
			}
			waitForTitle("Licence Menu");
			took[i] = System.currentTimeMillis() - start;
		}
		// For example, 2.1 s for the first wrong key and 3.2 s for the second pass, while 2.5 s
		// for the second would fail the last check.
		assertTrue(took[0] + " ms", took[0] < 1500);
		assertTrue(took[1] + " ms", took[1] >= 2000);
		assertTrue(took[2] + " ms", took[2] >= 3000);
	}

	@Test
	public void aboutShowsTheProductAndOffersEngineerModeOnTheFourthTime() throws Exception {
		// The ID is given with a prefix, and the expected About text shows it without one.
		startUnlicensed("IMEI 350000000000001");
		for (int i = 0; i < 4; i++) {
			press("About");
			waitForTitle("About");
			assertEquals(i == 3, commands().contains("Engineer Mode"));
			if (i < 3) {
				press("Back");
				waitForTitle("Licence Menu");
			}
		}
		assertEquals("About\nList Manager\n v1.0.0 (Unlicensed)\n2011-06-13 11:58\n\nID 350000000000001\nmlib 2.0\n"
			+ "app.ListManager\nhttp://shop.example/shop/listmanager.html\n", text());
		press("Engineer Mode");
		waitForTitle("Engineer Mode");
		// The phone code is read from the form, so the reply can be awaited as that code followed
		// by a space without knowing it in advance.
		String phoneCode = itemText(item("Phone Code "));
		setField("Code", "gpj001");
		press("OK");
		waitForText(phoneCode + " ");
		press("OK");
		waitForTitle("About");
	}

	@Test
	public void statusCheckNotesTheRefusalDay() throws Exception {
		Emulator.startLicenceServer();
		Emulator.setUp("app.ListManager");
		Emulator.writeRecords(Licence.STORE, Licence.licensedRecord(40));
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForCommand("New list");
		// The first record is an envelope whose value holds the licence bytes; two bytes at offset
		// 36 must equal today's day number, the milliseconds divided by 86400000.
		byte[] data = (byte[]) ((Envelope) new EnvelopeCodec().deserialize(savedLicenceStore().get(0))).getValue();
		assertEquals(System.currentTimeMillis() / 86400000L, LicenceManager.readLong(data, 36, 2));
	}
}
