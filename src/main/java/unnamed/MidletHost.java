/*
 * Concrete host that completes MidletHostBase by passing record-store, screen, list and
 * platform-request calls straight to the matching platform methods.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final public class MidletHost extends MidletHostBase {
	public MidletHost(MIDlet m) {
		super(m);
	}

	public final RecordStore openRecordStoreOptions(String recordStoreName,
			boolean createIfNecessary, boolean shared,
			boolean writable) throws RecordStoreException {
		// shared maps to AUTHMODE_ANY, so other MIDlet suites may open the store, and writable
		// then decides whether they may also write; otherwise the store is private.
		return RecordStore.openRecordStore(recordStoreName, createIfNecessary,
				shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, writable);
	}

	public final RecordStore openRecordStore(String recordStoreName,
			String vendorName, String suiteName) throws RecordStoreException {
		// Opens a store owned by another suite, found by its vendor and suite names.
		return RecordStore.openRecordStore(recordStoreName, vendorName,
				suiteName);
	}

	public final String getScreenTitle(Displayable screen) {
		return screen.getTitle();
	}

	public final boolean requestPlatform(MIDlet midlet, String url)
			throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public final void addListCommand(List screen, Command command) {
		// The select command is only set on a list that has elements; an empty list keeps its
		// current one.
		if (screen.size() > 0) {
			screen.setSelectCommand(command);
		}
	}

	public final void resetList(List screen) {
		// Removes every element from the list.
		screen.deleteAll();
	}
}
