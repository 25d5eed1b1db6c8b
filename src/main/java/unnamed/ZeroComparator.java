package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * A comparator that treats all records as equal.
 */
public final class ZeroComparator
	implements RecordComparator
{
	/**
	 * Equal for every pair, so enumeration keeps the store's own order.
	 */
	public final int compare(byte[] a, byte[] b)
	{
		return 0;
	}

}
