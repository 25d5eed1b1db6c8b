// A stand-in for the vendor's other MIDlet suite "RSArchive": it creates the five empty archive
// set record stores that Backup and Restore use, and does nothing else.
package standin;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ArchiveSetsForm;

/**
 * run.sh runs it headless, with --quit, in the same record store folder as the app's run, before
 * the app starts.
 */
public final class ArchiveSuite extends MIDlet {

	protected void startApp() {
		try {
			for (int i = 0; i < 5; i++) {
				RecordStore.openRecordStore(ArchiveSetsForm.archiveName(i), true).closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
