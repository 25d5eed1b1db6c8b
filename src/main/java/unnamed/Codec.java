package unnamed;

/**
 * Supplies bytes by identifier and takes progress reports as a percent.
 */
public interface Codec {

	public byte[] load(IntIdentifier conceptId);

	public void setProgress(int percent);
	
}
