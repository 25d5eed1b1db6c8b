package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * A RecordFilter which matches a substring somewhere
 * inside the target record, ignoring case.
 */

public final class SubstringRecordFilter implements RecordFilter {

    private String needle;

    public SubstringRecordFilter(String substring) {
	// The needle is lowercased once here, while each candidate is lowercased on every match.
	this.needle = substring.toLowerCase();
    }

    public final boolean matches(byte[] candidate) {
	boolean retval = false;
	// Bytes are decoded with the platform default charset.
	String str = new String(candidate);
	str = str.toLowerCase();
	if (str.indexOf(needle) >= 0)
	    retval = true;
	return retval;
    }
}
