package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Supplies bytes by identifier and takes progress reports as a percent.
 */
public interface Codec {

	public byte[] load(IntIdentifier conceptId) throws RecordStoreException;

	public void setProgress(int percent);
	
}
