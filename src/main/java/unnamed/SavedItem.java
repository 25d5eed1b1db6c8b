package unnamed;

import javax.microedition.lcdui.Item;

public class SavedItem {
	public int flags;
	public int level;
	public int mode;
	public SavedItem() {
	}

	/**
	 * The arguments are ignored; every instance starts with flags 0, level 1 and mode 0.
	 */
	public SavedItem(int i, int j, int k, Item item) {
		flags = 0;
		level = 1;
		mode = 0;
	}
}
