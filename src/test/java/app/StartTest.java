/*
 * Starts the app with no records and checks that it lands on the Licence Menu with its three
 * requests and the About and Exit commands. It also checks that the start alone created the two
 * stores whose names begin with the MIDlet class name.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testsupport.Emulator;

public class StartTest {

	@Test
	public void startOpensTheLicenceMenuAndCreatesBothStores() throws Exception {
		Emulator.setUp("app.ListManager");
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForTitle("Licence Menu");
		assertEquals("Licence Menu\nRequest Trial Key\nRequest Licence Key\nSet Licence Key\n", text());
		assertTrue(commands().containsAll(Arrays.asList("About", "Exit")));
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		assertTrue(stores.toString(), stores.containsAll(Arrays.asList("app.ListManagerERS", "app.ListManager RS")));
	}
}
