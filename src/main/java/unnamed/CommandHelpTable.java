package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 * A table of help strings for menu commands, keyed by command label.
 */
public final class CommandHelpTable extends Hashtable {
    public CommandHelpTable() {
	super();
	// add the 'Uninstall Licence' command label and a string explaining it
	put("Uninstall Licence",
		"Remove the software licence from this phone, to re-use on another.");
    }
    /**
     * Accepts a Command or its label and returns {label, help text}, or null when the table has no
     * entry.
     */
    public final String[] getHelpEntry(Object key) {
	String[] retval = null;
	if (key instanceof Command) {
	    key = ((Command) key).getLabel();
	}
	String s = (String) get(key);
	if (s != null) {
	    retval = new String[] { (String) key, s };
	}
	return retval;
    }
}
