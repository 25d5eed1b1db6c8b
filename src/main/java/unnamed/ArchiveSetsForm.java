package unnamed;

import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Names and describes the archive sets, the record stores that the archive suite creates for
 * backups.
 */
public final class ArchiveSetsForm {

	/** The record store name of archive set i, 0 to 4 */
	public static String archiveName(int i) {
		// Names are 1-based, so i = 0 gives "Archive Set 1". A different text here names different
		// record stores.
		return "Archive Set " + (i + 1);
	}

	/** One line of what the set holds */
	public static String describeStore(RecordStore store) throws RecordStoreException {
		int records = store.getNumRecords();
		// An empty store is described without reading its modification time.
		if (records == 0) {
			return "empty";
		}
		return records + " records, "
			+ LicenceManager.formatDate(new Date(store.getLastModified()));
	}
}
