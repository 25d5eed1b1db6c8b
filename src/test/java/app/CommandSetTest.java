/*
 * Drives the running app through the emulator to check menu commands. About and Help open from the
 * Licence Menu and Back returns. The reset confirmation handles both answers. A repeated list name
 * brings a message that closes by itself. A link item reaches platformRequest. Each test starts a
 * fresh app, unlicensed through startUnlicensed or licensed through Licence.startLicensed, and
 * waits for each screen before the next press.
 */
package app;

import static javax.microedition.lcdui.Screens.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import testsupport.Emulator;
import testsupport.Licence;
import unnamed.MessageTable;

public class CommandSetTest {

	/**
	 * Starts with no licence record, so after OK on the opening text the app lands on the Licence
	 * Menu that the other unlicensed tests begin from.
	 */
	private static void startUnlicensed() throws Exception {
		Emulator.setUp("app.ListManager");
		Emulator.start();
		waitForText("Create and manage lists");
		press("OK");
		waitForTitle("Licence Menu");
	}

	@Test
	public void aboutOpensFromTheLicenceMenuAndBackReturns() throws Exception {
		startUnlicensed();
		press("About");
		waitForTitle("About");
		press("Back");
		waitForTitle("Licence Menu");
	}

	@Test
	public void helpShowsTheLicenceMenuText() throws Exception {
		startUnlicensed();
		press("Help");
		waitForTitle("Help");
		assertTrue(text(), text().contains(MessageTable.get(3255)));
		press("Back");
		waitForTitle("Licence Menu");
	}

	@Test
	public void confirmAnswersNoThenOk() throws Exception {
		Licence.startLicensed();
		final Displayable main = current();
		// No is tried first because OK replaces the main screen, and the identity check must
		// compare against the screen from before any restart.
		for (final String answer : new String[] { "No", "OK" }) {
			press("Reset to defaults");
			waitForText("Do you want to reset all settings?");
			press(answer);
			// OK restarts the app, which shows a new main screen; No keeps it
			waitFor(answer, () -> commands().contains("New list") && (current() == main) == answer.equals("No"));
		}
	}

	@Test
	public void timedAlertClosesItself() throws Exception {
		Licence.startLicensed();
		// The second pass repeats the name, so the loop ends on the refusal message instead of the
		// list's commands.
		for (int i = 0; i < 2; i++) {
			press("New list");
			waitForTitle("New list");
			setField("List Name", "Food");
			press("OK");
			waitFor("list or message", () -> commands().contains("Delete list") || text().contains("exists"));
		}
		// Checked straight after the wait, while the message still shows; waitForCommand then
		// proves it went away without any key press.
		assertEquals("Food already exists\n", text());
		waitForCommand("Delete list");
	}

	@Test
	public void linkReachesPlatformRequest() throws Exception {
		startUnlicensed();
		press("About");
		waitForTitle("About");
		String url = "http://shop.example/shop/listmanager.html";
		pressItem(url, "Open");
		// The About screen must still be current after the request, as the title check shows.
		waitFor("platformRequest", () -> Emulator.platformRequests.contains(url));
		assertEquals("About", title());
	}
}
