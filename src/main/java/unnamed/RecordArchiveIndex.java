/*
 * Holds the index record of an archive kept in one RecordStore. The record is the archive name
 * followed by name|location| pairs, where each location is a long holding the offset in its high
 * 32 bits and the length in its low 32. toString writes the same format back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Class used to summarise the index to a series of records
 * held in a single RecordStore
 */

public final class RecordArchiveIndex {
	public String archiveName;
	private Vector names;
	private Vector packedLocations;
	public RecordArchiveIndex(byte[] indexRecord) throws RecordStoreException {
		this(ItemSerializer.fromUtf8Bytes(indexRecord));
	}
	public RecordArchiveIndex(String indexRecord) throws RecordStoreException {
		try {
			String v;
			String n;
			// the archive name runs up to the first '|'
			int cp = indexRecord.indexOf('|');
			if (cp == -1) {
				cp = indexRecord.length();
			}
			archiveName = indexRecord.substring(0, cp);
			names = new Vector();
			packedLocations = new Vector();
			try {
				while (true) {
					// The loop has no exit test. It stops when indexOf returns -1 and substring
					// throws, or when parseLong fails, and the swallowed exception leaves what was
					// already read in place.
					int np = indexRecord.indexOf("|", cp + 1);
					int vp = indexRecord.indexOf("|", np + 1);
					n = indexRecord.substring(cp + 1, np);
					v = indexRecord.substring(np + 1, vp);
					names.addElement(n);
					packedLocations.addElement(new Long(Long
							.parseLong(v)));
					cp = vp;
				}
			} catch (Exception e) {
				;
			}
		} catch (Exception e1) {
			throw new RecordStoreException("Bad archive index format");
		}

	}
	public final String toString() {
		int i;
		StringBuffer sb = new StringBuffer(archiveName + '|');
		for (i = 0; i < names.size(); i++) {
			sb.append(names.elementAt(i).toString() + '|');
			sb.append(packedLocations.elementAt(i).toString() + '|');
		}
		return sb.toString();
	}
	public final int getOffset(int i) {
		return (int) (((Long) packedLocations.elementAt(i)).longValue() >> 32);
	}
	public final int getLength(int i) {
		return (int) ((Long) packedLocations.elementAt(i)).longValue();
	}
	public final int indexOf(String name) {
		return names.indexOf(name);
	}
	public final Vector getNames() {
		return names;
	}
	public final void addEntry(String name, int offset, int length) {
		names.addElement(name);
		// Offset 5 and length 10 pack to 21474836490, which getOffset and getLength split back
		// into 5 and 10.
		long loc = ((long) offset << 32) + length;
		packedLocations.addElement(new Long(loc));
	}

}
