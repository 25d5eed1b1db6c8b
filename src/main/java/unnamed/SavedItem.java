package unnamed;

import javax.microedition.lcdui.Item;

public class SavedItem {
	public int index;
	public int length;
	public int value;
	public SavedItem() {
	}

	/**
	 * The arguments are ignored; every instance starts with index 0, length 1 and value 0.
	 */
	public SavedItem(int i, int j, int k, Item item) {
		index = 0;
		length = 1;
		value = 0;
	}
}
