package unnamed;

/**
 * Pairs a command with the menu of the screen it opens.
 */
final class CommandEntry {
    Object command;
    Object[] menu;
    /**
     * Both fields keep the references given; menu is not copied.
     */
    CommandEntry(Object command, Object[] menu) {
	this.command = command;
	this.menu = menu;
    }
}
