/*
 * A single shared Hashtable maps int codes to message strings; register fills it and the static
 * get reads it.
 */
package unnamed;

import java.util.Hashtable;

public final class MessageTable
    extends Hashtable {

	public static MessageTable instance = new MessageTable();
	private String newline = "\n";

	public final void register(int code, String s) {
		put(new Integer(code), s);
	}

	public static String get(int code) {
		Integer key = new Integer(code);
		int normalCode = key.intValue();
		// The low 16 bits pick the message. Bit 0x10000 prefixes a newline, 0x20000 appends one,
		// 0x40000 prefixes a space and 0x80000 appends one, so 0x40005 gives a space followed by
		// message 5.
		int extra = normalCode & 0xFFFF0000;
		String ret;
		if (extra == 0) {
			ret = (String) instance.get(key);
		}
		else {
			key = new Integer(normalCode & 0xFFFF);

			StringBuffer buf = new StringBuffer( ( (String) instance.get(key)));
			if ( (extra & 0x10000) != 0) {
				buf.insert(0, instance.newline);
			}
			if ( (extra & 0x20000) != 0) {
				buf.append(instance.newline);
			}
			if ( (extra & 0x40000) != 0) {
				buf.insert(0, " ");
			}
			if ( (extra & 0x80000) != 0) {
				buf.append(" ");
			}
			ret = buf.toString();
		}
		return ret;
	}
}
