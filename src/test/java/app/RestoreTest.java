/*
 * Backs up three lists to the archive set, adds a row to two of them and deletes the third, then
 * restores all, answering No only for Pets. Food and Jobs must come back as backed up, and Pets
 * must keep its later row.
 */
package app;

import static app.ArchiveSteps.*;
import static javax.microedition.lcdui.Screens.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RestoreTest {

	@Test
	public void restoreWritesBackTheConfirmedListsAndSkipsTheOthers() throws Exception {
		start(true);
		newList("Food", 0, "milk");
		newList("Jobs", 0, "fix");
		newList("Pets", 0, "cat");
		backup("Food", "Jobs", "Pets");
		add("Food", "eggs");
		add("Pets", "dog");
		select("Jobs");
		press("Delete list");
		waitForText("delete the whole of Jobs");
		press("OK");
		waitFor("Jobs deleted", () -> commands().contains("New list") && !text().contains("Jobs"));
		archive(0, "Archive Set");
		press("Restore");
		waitForTitle("Choose lists");
		press("Restore All");
		Set<String> asked = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			// Waits for a question whose text has not been answered yet, so the same question is
			// never answered twice while the screen changes.
			waitFor("a question", () -> commands().contains("No") && !asked.contains(text()));
			asked.add(text());
			// Only the question for Pets is declined.
			press(text().contains("Restore Pets from Archive Set 1, ") ? "No" : "OK");
		}
		waitFor("restore", () -> text().contains("Food Restore ok\n") && text().contains("Jobs Restore ok\n")
			&& text().contains("Pets Skipped\n"));
		waitForCommand("New list");
		assertRows("Food", "milk\n");
		assertRows("Jobs", "fix\n");
		assertRows("Pets", "cat\ndog\n");
	}
}
