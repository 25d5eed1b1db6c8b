package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;

/**
 * A FieldComparator sorts records by one field of the format passed to
 * the constructor, or by their whole bytes if the column is -1.
 * A non-zero descending value reverses the order.
 */

public final class FieldComparator
	implements RecordComparator
{
	private ItemSerializer format;
	private int sortColumn;
	private int descending = 0;
	private Item sortItem;
	
	public FieldComparator(ItemSerializer format)
	{
		this.format = format;
		setSortColumn(0);
	}
	public final void setSortColumn(int column)
	{
		this.sortColumn = column;
		sortItem = null;
		if (column != -1 && format.isNumericField(column)) {
			sortItem = format.createItemCopy(column);
		}
	}

	public final int getSortColumn()
	{
		return (this.sortColumn);		
	}

	public final void setDescending(int descending)
	{
		this.descending = descending;
	}

	public final int isDescending()
	{
		return (this.descending);
	}

	public final int compare(byte[] a, byte[] b)
	{
		// Swapping the arguments reverses the result, including the order of null records.
		if (descending != 0) {
			byte[] t = a;
			a  = b;
			b = t;
		}
		// A null record sorts before any record that is not null.
		if (a == null) {
			if (b == null) {
				return 0;
			} else {
				return -1;
			}
		}
		if (b == null){
			return 1;
		}

		int ia, ib, alen, blen;
		
		// Numeric fields compare by value, so 9 sorts before 10, which a byte comparison would
		// place the other way.
		if (sortItem != null) {
			// compares the decoded values of the field
			Object oa = format.decodeValue(a, sortColumn);
			Object ob = format.decodeValue(b, sortColumn);
			int comparison = 0;
			if (oa instanceof Integer && ob instanceof Integer) {
				int ia2 = ((Integer)oa).intValue();
				int ib2 = ((Integer)ob).intValue();
				if (ia2 < ib2) {
					comparison = -1;
				}
				if (ia2 > ib2) {
					comparison = 1;
				}
			} else {
				// When either value is not an Integer, both are compared as strings, so mixed
				// values sort as text.
				comparison = oa.toString().compareTo(ob.toString());
			}
			if (comparison < 0) {
				return -1;
			}
			if (comparison > 0) {
				return 1;
			}
		} else {
			if (sortColumn != -1) {
				// start offset in the low 16 bits, end offset in the high 16 bits
				ia = format.computeOffsets(a, sortColumn);
				ib = format.computeOffsets(b, sortColumn);
				alen = ia >>> 16;
				ia &= 0xFFFF;
				blen = ib >>> 16;
				ib &= 0xFFFF;
				// The high half holds the end offset, so subtracting the start gives the length.
				// For example, 0x000A0004 gives start 4 and length 6.
				alen -= ia;
				blen -= ib;
			} else {
				ia = 0;
				ib = 0;
				alen = a.length;
				blen = b.length;
			}
			int rt = Math.min(alen, blen);
			for (int i = 0; i < rt; ++i) {
				// Bytes are masked with 0xFF to compare them as unsigned values, so 0x80 and above
				// sort after ASCII.
				int ta = (a[i + ia] & 0xFF);
				int tb = (b[i + ib] & 0xFF);
				if (ta < tb) {
					return -1;
				}
				if (ta > tb) {
					return 1;
				}
			}
			// whichever string is shorter is the lesser of the two.
			if (alen < blen) {
				return -1;
			}
			if (alen > blen) {
				return 1;
			}
		}
		return 0;
	}
}
