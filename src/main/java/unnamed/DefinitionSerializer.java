/*
 * Switches an ItemSerializer between a default item set and the item sets held in a
 * DefinitionRegistry. selectDefinition chooses the set, and serialize writes items with no prefix
 * bytes.
 */
package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Serializes the form items of a kind of record, one of the definitions
 * of a DefinitionRegistry
 */
public final class DefinitionSerializer extends ItemSerializer {
    private DefinitionRegistry definitions;
    private byte definitionIndex;
    private Item[] defaultItems;

    public DefinitionSerializer(DefinitionRegistry theDefinitions, Item[] items) {
	definitions = theDefinitions;
	defaultItems = items;
	setItems(defaultItems);
    }

    public final void selectDefinition(int index) throws Exception {
	Item[] items;
	// The index is stored as a byte, so it reads back sign-extended: -1 stays -1, but 200 comes
	// back as -56.
	definitionIndex = (byte) index;
	if (index == -1) setItems(defaultItems); else {
	    items = definitions.getItems(definitionIndex);
	    if (items == null) throw new Exception("Invalid recordDefinitionIndex " + index);
	    setItems(items);
	}
    }

    public final int getDefinitionIndex() {
	return definitionIndex;
    }

    public final byte[] serialize(Item[] items) {
	return super.serialize(items);
    }

    protected final int getPrefixLength() {
	return 0;
    }
}
