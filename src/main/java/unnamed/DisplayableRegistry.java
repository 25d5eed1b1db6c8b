/*
 * Keeps one entry list per screen in a static table keyed by the screen's hash code. createFor
 * replaces any list already under that key, getFor returns null until createFor has run, and
 * removeFor drops the list.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Pairs a list of entries with each screen, keyed by the
 * screen's hash code.
 *
 */
public final class DisplayableRegistry extends Vector {

    /**
     * Shared by every screen, so two screens with equal hash codes use one slot.
     */
    private static Hashtable registry = new Hashtable();

    public static DisplayableRegistry getFor(Displayable d) {
	DisplayableRegistry retv;
	Integer key = keyFor(d);
	retv = (DisplayableRegistry) registry.get(key);
	return retv;
    }

    public static DisplayableRegistry createFor(Displayable d) {
	Integer key = keyFor(d);
	DisplayableRegistry retv = new DisplayableRegistry();
	registry.put(key,retv);
	return retv;
    }

    public static void removeFor(Displayable d) {
	Integer key = keyFor(d);
	registry.remove(key);
    }

    private static Integer keyFor(Displayable d) {
	Integer key = new Integer(d.hashCode());
	return key;
    }
}
