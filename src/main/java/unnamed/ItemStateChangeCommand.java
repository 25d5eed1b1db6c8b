package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A type of command used to signal a modification to the state of
 * a form item.
 */
public final class ItemStateChangeCommand extends Command {

    /**
     * Every instance has the label ItemStateChange, type OK and priority 9.
     */
    ItemStateChangeCommand(Item item) {
	super("ItemStateChange", Command.OK, 9);
    }

}
