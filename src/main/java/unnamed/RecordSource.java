/*
 * Supplies stored record bytes by identifier and takes progress as percent.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public interface RecordSource {

	public byte[] load(IntIdentifier id) throws RecordStoreException;

	public void setProgress(int percent);
	
}
