/*
 * Holds string keys and values parsed from semicolon separated key=value entries, and writes them
 * back in that form. The constructor splits the text with CsvLine. A later entry with the same key
 * replaces the earlier one. toString builds the text from the keys in the order sortVector
 * returns, then caches it until put changes the map.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class KeyValueMap {

	private Hashtable table = new Hashtable();
	
	private String cachedString = null;
	
	public KeyValueMap(String s) {
		CsvLine line = new CsvLine(s, ';');
		for(int i=0; i<line.size(); i++) {
			String s2 = (String)line.elementAt(i);
			if(s2.length() > 0) {
				int n = s2.indexOf('=');
				// An entry without '=' gives n of -1, so substring throws and the entry is
				// dropped; "a=b=c" gives key "a" and value "b=c".
				try {
					String key = s2.substring(0, n);
					String value = s2.substring(n + 1);
					table.put(key, value);
				} catch(Exception x) {
				}
			}
		}
	}
	
	public final String toString() {
		if(this.cachedString == null) {
			StringBuffer b = new StringBuffer();
			Enumeration e = this.table.keys();
			Vector v = new Vector();
			while(e.hasMoreElements()) {
				v.addElement(e.nextElement());
			}
			v = LicenceManager.sortVector(v);
			e = v.elements();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = (String)this.table.get(key);
				b.append(key + "=" + value + ';');
			}
			this.cachedString = b.toString();
		}
		return this.cachedString;
	}
	
	public final String put(String key, String value) {
		this.cachedString = null;
		return (String)this.table.put(key, value);
	}
	
	public final String get(String key) {
		return (String)this.table.get(key);
	}

}
