package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;

/**
 * Stores named record definitions, each a set of form items,
 * under the index at which the name was added.
 *
 */
public final class DefinitionRegistry {
    private Hashtable itemsByIndex;
    private Vector names;
    /**
     * Indexes start at 0 in insertion order, and a repeated name gets a new index.
     */
    public final int addDefinition(String name, Item[] items) {
	int index;
	if (names == null) {
	    names = new Vector();
	    itemsByIndex = new Hashtable();
	}
	names.addElement(name);
	index = names.size() - 1;
	itemsByIndex.put(new Integer(index), items);
	return index;
    }

    /**
     * Throws NullPointerException if nothing was ever added, because the table is created on first
     * add.
     */
    public final Item[] getItems(int index) {
	Item[] retv = (Item[]) itemsByIndex.get(new Integer(index));
	return retv;
    }

    public final Vector getNames() {
	return names;
    }
}
