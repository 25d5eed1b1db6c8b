package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.UiElement;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * A RecordBrowser screen displays all the records of a store in a list,
 * so that one can be selected.  From the list a record may be viewed,
 * edited or deleted, new records may be added, and all records or only
 * the ones currently shown may be deleted.  Records that have a position
 * field are kept numbered in order.  A search text may be set so that
 * only the records containing it are shown.
 */
public class RecordBrowser extends AppScreen implements Runnable {
	/**
	 * Set after a row is added or changed in place so the Refresh entry appears in the menu;
	 * cleared when a reload starts.
	 */
	private boolean refreshNeeded = false;
	/** predefined command for saving the text of a TextBox */
	protected Command okCommand = new Command("OK", Command.BACK, 2);
	/** predefined command for reloading the list of records */
	private Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
	/** predefined command for editing the selected record */
	protected Command editCommand = new Command("Edit", Command.ITEM, 2);
	/** predefined command for viewing the selected record */
	private Command viewCommand = new Command("View", Command.ITEM, 2);
	protected Command copyCommand = new Command("Copy", Command.ITEM, 3);
	protected Command pasteCommand = new Command("Paste", Command.ITEM, 3);
	private Command deleteCommand = new Command("Delete", Command.ITEM, 4);
	/**
	 * map of commands; key is the name of the command; the value is
	 * the CommandEntry object holding the command and the menu of the
	 * screen it opens
	 */
	protected Hashtable commandMap = new Hashtable();
	/**
	 * Maps a shown command label back to the key it was registered under, so getCommandArgs can
	 * find the menu for a screen title.
	 */
	private Hashtable labelToKey = new Hashtable();
	/** each record in the list shown on the screen */
	private Vector records;
	/** the list of records shown on the screen */
	private List list;
	/**
	 * Kept in a field so the load loop can end it by setting it to null once it has no more
	 * elements.
	 */
	private Enumeration recordEnumeration;
	/**
	 * Set by scheduleReload and cleared by the owning load that takes it, so a second thread
	 * started for the same request finds nothing to do.
	 */
	private boolean reloadPending;
	/**
	 * The thread that owns the current load; a load that finds another thread here stops, and
	 * setting it to null cancels the load.
	 */
	private Thread worker;
	private Object selectedRecord;
	/** used for copying/pasting records */
	private Object clipboard;
	private RecordSetBase store;
	private ItemSerializer format;
	private RecordComparator comparator;
	private RecordFilter filter;
	private KeyValueMap settings;
	private boolean searchRequired = false;
	private String filterText = "";
	/**
	 * Access bits from the store; bit value 2 means records may be written. Zero means the store
	 * is not open, and handleEvent then opens it again.
	 */
	private int storeFlags = 0;
	private Item[] formItems;
	private TextField searchField;
	private Item editedItem;
	private TextBox editBox;
	/**
	 * The shared monitor for run(), so that only one load fills the list at a time.
	 */
	private String lock = "RMrun";

	/**
	 * Creates the screen and registers its predefined menu entries.
	 *
	 * @param manager passed on to the parent screen
	 * @param appTitle the main heading for the screens shown for this
	 * type of record
	 */
	public RecordBrowser(LicenceManager manager, String appTitle) {
		super(manager, appTitle);

		// created but not kept
		new Command("New", Command.SCREEN, 2);

		// These fields already have the same initial values; they are set again here in the
		// constructor.
		commandMap = new Hashtable();
		labelToKey = new Hashtable();
		searchRequired = false;
		filterText = "";
		storeFlags = 0;
		lock = "RMrun";

		// predefined menu entries and the menus of the screens they open
		records = new Vector();
		// Each args array below is the menu of the screen the command opens, used later by
		// getCommandArgs.
		String on = CommandSet.UI_SELECTED;
		addCommand("Search", null, new Object[] {
			"Search", CommandSet.BACK
		});		
		addCommand("View", viewCommand, new Object[] {
			CommandSet.BACK
		});
	    addCommand("New", null, new Object[] {
			on, CommandSet.CANCEL
		});
		addCommand("Edit", editCommand, new Object[] {
			on, CommandSet.CANCEL
		});
		addCommand("Copy", copyCommand, null);
		addCommand("Paste", pasteCommand, null);
		addCommand("Delete", deleteCommand, new Object[] {
			"Delete Now", CommandSet.CANCEL
		});
		addCommand("Delete ALL", null, new Object[] {
			"Delete ALL Now", CommandSet.CANCEL
		});

		addCommand("Delete These", null, new Object[] {
			"Delete Now", CommandSet.CANCEL
		});
	 // Refresh is registered with no menu because it only reloads the list.
	 addCommand(refreshCommand.getLabel(), null, null);
	}

	public void close() {
		// Clearing the worker makes a running load stop at its next check.
		worker = null;

		if (store != null) {
			store.close();
			storeFlags = 0;
		}
	}

	/**
	 * Makes the user enter a search text before the list is shown; a
	 * blank search text is then not accepted.
	 */
	public final void requireSearchText() {
		searchRequired = true;
	}

	/**
	 * Selects the RecordSetBase to display in this screen, closing the
	 * previous one.
	 *
	 * @param store is the actual source of records
	 */
	public void setStore(RecordSetBase store) throws Exception {

		if (this.store != null) {
			this.store.close();
			storeFlags = 0;
		}

		this.store = store;
		open();
	}

	private void open() throws Exception {

		if (store != null) {
			storeFlags = store.getAccessFlags();
			format = store.getFormat();
			settings = store.getSettings();
		}
	}

	/**
	 * Sets the search text, saves it in the settings and builds the
	 * filter for the records to show.
	 *
	 * @param pattern only records containing this text are shown; blank
	 * shows all records
	 */
	private void applyFilter(String pattern) {
		// trim() is called before the null test, so a null pattern throws here; callers always
		// pass a string.
		filterText = pattern.trim();

		if ((filterText != null) && (settings != null)) {
			settings.put("filter", filterText); // for next time startup
		}

		if (filterText.length() == 0) {
			filter = null;
		}
		else {
			filter = new SubstringRecordFilter(filterText);
		}
	}

	/**
	 * changes the order the records in the list are shown
	 *
	 * @param comparator the order of the records
	 */
	public final void setComparator(RecordComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Adds the menu entries for the list of records.  Entries that change
	 * records are only added if the store can be written, and the ones
	 * for a selected record only when there are records.
	 *
	 * @param menu the menu to add to; child classes may add more entries
	 */
	protected void buildMenu(Vector menu) {
		menu.addElement(CommandSet.BACK);

		// Search stays available with an active filter even when nothing matched, so the filter
		// can be cleared.
		if ((records.size() > 0) || (filter != null)) {
			this.addCommandIfPresent(menu, "Search");
		}

		if (records.size() > 0) {
			addCommandIfPresent(menu, "View");
		}

		// write access
		if ((storeFlags & 2) > 0) {
			addCommandIfPresent(menu, "New");
		

			if (records.size() > 0) {
				addCommandIfPresent(menu, "Edit");
			
				addCommandIfPresent(menu, copyCommand.getLabel());

				if (clipboard != null) {
					addCommandIfPresent(menu, pasteCommand.getLabel());
				}

				addCommandIfPresent(menu, deleteCommand.getLabel());

				// With no filter every record is shown, so deleting the shown ones means deleting
				// all of them.
				if (filter == null) {
					addCommandIfPresent(menu, "Delete ALL");
				} else {
					addCommandIfPresent(menu, "Delete These");
				}
			}
		}

		if (refreshNeeded) {
			addCommandIfPresent(menu, refreshCommand.getLabel());
		}
	}

	/**
	 * Gets the command run when a row of the list is selected;
	 * by default there is none
	 *
	 * @return null indicates no command is set as the default
	 */
	protected Command getDefaultCommand() {
		return (null);
	}

	/** adds a command to the menu if it is registered */
	protected final void addCommandIfPresent(Vector menu, String name) {
		if (commandMap.containsKey(name)) {
		
			menu.addElement(resolveCommand(name));
		}
	}

	/**
	 * gets the Command object registered for a name, or the name itself
	 * if there is none
	 *
	 * @param name the name of the command
	 * @return the command as an object
	 */
	private Object resolveCommand(String name) {
		CommandEntry entry;

		Object o = name;
		// A registered command with a null target, such as "New", falls back to its name, so its
		// label is the key itself.
		if ((entry = (CommandEntry) commandMap.get(name)) != null) 
			if ((o = entry.command) == null) {
			o = name;
		}

		return (o);
	}

	/** gets the label shown for a command */
	private String commandLabel(String name) {
		Object o;

		if ((o = resolveCommand(name)) == null) {
			return null;
		}

		if (o instanceof Command) {
			return ((Command)o).getLabel();
		}

		return (o.toString());
	}

	/**
	 * The title of the list includes the search text so the user never
	 * forgets it.
	 *
	 * @return the text to be used as the human readable title of the form/screen
	 */
	private String buildTitle() {
		StringBuffer sb = new StringBuffer(super.getTitle());

		if (filterText.length() > 0) {
			sb.append(" '..").append(filterText).append("..'");
		}

		return (sb.toString());
	}

	protected final List getList() {
		return (list);
	}

	protected List createList(String heading) {
		return new List(heading, List.IMPLICIT);
	}

	public String describe(UiElement uiElement) throws Exception {
		String label = null;
		final String previousLabel = uiElement.title;
		String command = uiElement.commandLabel;
		int row = -1;

		if (list != null) {
			row = list.getSelectedIndex();
		}

		// The next branch tests the same condition, so it is never reached; selection always
		// returns the default command's label or null.
		if (uiElement.command == List.SELECT_COMMAND) // select
		{
			if (this.getDefaultCommand() == null) {
				return (null);
			}
			return (this.getDefaultCommand().getLabel());
		}
		// Labels are compared with ==, which only works because they are the same interned
		// literals or the same objects returned by commandLabel.
		if ( command == "Cancel") {
			// stops a running load, or leaves the screen
			if (worker == null) {
				return "Back";
			}
			worker = null; 
			return null;
		}  else if (uiElement.command == List.SELECT_COMMAND)
		{
			label = "View";
		} else if (uiElement.command == refreshCommand) // refresh
		{
			scheduleReload();
		} else if (uiElement.value == editBox
				   && command == "OK") // ok
		{
			((EditableItem)editedItem).setString(editBox.getString());
			label = "Back";
		} else if (command == commandLabel("Copy")) // copy
		{
			clipboard = getRecordAt(row);
			refreshList();
		} else if ((previousLabel == commandLabel("New")
					&& command == "OK")
				   || ((clipboard != null)
					   && (command == commandLabel("Paste")))) {
			// add | paste
			boolean paste = command == commandLabel("Paste");
			// Index of the position field in the format, or -1 when records are not numbered.
			int moveable = format.indexOfPositionField();

			if (paste) {
				 formItems = this.store.readItems(clipboard, format);

				// the pasted record goes after the selected one
				if (moveable != -1) {
					// With nothing selected the new record becomes number 1. Otherwise it takes
					// the selected number plus one, so a selected 3 gives 4, and moveRecord pushes
					// the old 4 down to 5.
					int position = 1;
					NumericTextField nextField;

					selectedRecord = getRecordAt(row);

					if (selectedRecord != null) {
						nextField =
							(NumericTextField) store.readField(selectedRecord,
									moveable);
						position = nextField.getIntValue() + 1;
					}

					((NumericTextField) formItems[moveable]).setPosition(
						position);
				}
			}

			final Object newRecord = store.addRecord(format, formItems);
			boolean added = false;

			if (moveable != -1) {
				moveRecord(newRecord, moveable);
				added = true;
			}

			// records with a position field are renumbered and reloaded;
			// otherwise the record is inserted after the selected row
			if (added) {
				selectedRecord = newRecord;
				scheduleReload();
			} else {
				// Inserts just below the selected row; with no selection, row -1 becomes 0.
				++row;

				if (row >= list.size()) {
					records.addElement(newRecord);
					// -1 tells appendRecordItem to append a row, and the index it returns is then
					// selected.
					row = -1; // appended at the end of the list
				} else {
					records.insertElementAt(newRecord, row);
					list.insert(row, "", null);
				}

				row = appendRecordItem(row, list, store, format, newRecord);
				list.setSelectedIndex(row, true);

				refreshNeeded = true;
				refreshList();
			}

			selectedRecord = newRecord;

			// after pasting stay on this page
			if (!paste) {
				label = "Back";
			}
		} else if ((previousLabel == commandLabel("Edit"))
				   && (command == "OK")) // edit (ok)
		{	addOrUpdate(formItems);
			label = "Back";
		} else if (previousLabel == commandLabel("Delete")) {
			if (command == commandLabel("Delete Now")) {
				store.deleteRecord(selectedRecord);

				int moveable = format.indexOfPositionField();

				if (moveable != -1) {
					// renumbers the remaining records
					moveRecord(null, moveable);

					scheduleReload();
				} else {
					// Without a position field the row index in the list equals the index in
					// records, so both are removed at the same index.
					list.delete(row);
					records.removeElementAt(row);
					refreshList();
				}
			}

			label = "Back";
		} else if (previousLabel == commandLabel("Delete ALL")) {
			if (command == "Delete ALL Now") {
				store.deleteAll();
				settings = store.getSettings();
				scheduleReload();
			}

			label = "Back";
		} else if (previousLabel == commandLabel("Delete These")) {
			if (command == commandLabel("Delete Now")) {
				int moveable = format.indexOfPositionField();

				handler.showStatus("deleting...");

				try {
					// Mode 2 is set around the batch of deletes, and the finally block restores
					// mode 1 even if a delete fails.
					store.setMode(2);

					Enumeration list = records.elements();

					while (list.hasMoreElements()) {
						store.deleteRecord(list.nextElement());
					}

					// The shown records are gone, so the filter is cleared and the reload shows
					// all the remaining records.
					applyFilter("");
				} finally {
					store.setMode(1);
				}

				if (moveable != -1) {
					moveRecord(null, moveable); // cleanup location numbers
				}

				scheduleReload();
			}

			label = "Back";
		} else if (command == "Search" && list != null) {
			// The first Search opens the Filter form; a Search issued from that form applies the
			// text.
			if (previousLabel != "Filter") {
				label = "Filter";
			} else {
				String filter = searchField.getString().toLowerCase();

				// A blank search is refused when a search text is required, and the form stays
				// open.
				if (!searchRequired || (filter.length() != 0)) {
					applyFilter(filter);

					list.setTitle(buildTitle());
					scheduleReload();
					label = "Back";
					searchField = null;
				}
			}
		} else if (command == "Refresh")
		{
			scheduleReload();
		} else {
			label = super.describe(uiElement);
		}

		return (label);
	}

	public void handleEvent(UiElement uiElement) throws Exception {
		String label = uiElement.title;

		// Zero flags mean the store was closed or never opened, so it is opened again before the
		// event is handled.
		if (storeFlags == 0) {
			showStatus("Opening " + getTitle());
			open();
		}

		int row = -1;

		if (list != null) {
			row = list.getSelectedIndex();
		}

		if (uiElement.item instanceof EditableItem && label == "Edit") {
			editedItem = (EditableItem)uiElement.item;

			EditableItem field = (EditableItem)uiElement.item;
			editBox = new TextBox(field.getLabel(), field.getString(),
					field.getMaxSize(), field.getConstraints());

			uiElement.value = editBox;
			uiElement.commands = new Object[] {
				okCommand, CommandSet.CANCEL
			};

			return;
		} else if (label == commandLabel("Filter")) {
			prepareSearch(uiElement);
		} else if ((label == commandLabel("Search")) && (list == null)) {
			String filter = searchField.getString().toLowerCase();

			if (!searchRequired || (filter.length() != 0)) {
				applyFilter(filter);

				list = createList(buildTitle());

				uiElement.value = list;
				uiElement.mode = 8;
				Vector menu = new Vector();
				buildMenu(menu);
				uiElement.commands = menu;
				uiElement.primaryCommand = getDefaultCommand();
				uiElement.secondaryCommand = refreshCommand;
				searchField = null;
			}

			return;
		} else if (label == "(Main Menu)")
		{
			if (list == null) {
				// the search form comes first if search text is required
				if (searchRequired && (filterText.length() == 0)) {
					uiElement.title = getTitle();
					prepareSearch(uiElement);
					return;
				}

				list = createList(buildTitle());

				uiElement.value = list;
				Vector menu = new Vector();
				buildMenu(menu);
			    uiElement.commands =menu;
				uiElement.primaryCommand = getDefaultCommand();
				uiElement.secondaryCommand = refreshCommand;
			} else {
				// reuse the existing list
				uiElement.value = list;
				// The existing list is cleared and then filled by a reload.
				platform.resetList(list);
				uiElement.commands = CommandSet.CANCEL;
				uiElement.secondaryCommand = refreshCommand;
			}

			return;
		} else if (label == commandLabel("New")) {
			formItems = format.deserialize( null);

			int moveable = format.indexOfPositionField();

			// the new record goes after the selected one
			if (moveable != -1) {
				int position = 1;
				NumericTextField nextField;

				selectedRecord = getRecordAt(row);

				if (selectedRecord != null) {
					nextField =
						(NumericTextField) store.readField(selectedRecord, moveable);
					position = nextField.getIntValue() + 1;
				}

				((NumericTextField) formItems[moveable]).setPosition(position);
			}

			Form form = createForm(label, formItems);
			initAppendSize(form);
			uiElement.value = form;
			// Bit 0x400 is added to the mode of the form screens for New and Edit.
			uiElement.mode |= 0x400;
			uiElement.commands = getCommandArgs(label);

			return;
		} else if (label == commandLabel("View")) {
			selectedRecord = getRecordAt(row);
			loadSelectedItems();

			if (formItems != null) {
				uiElement.value = ItemSerializer.copyAsStringItems(formItems);
				uiElement.commands = getCommandArgs(label);

				return;
			}
		} else if (label == commandLabel("Edit")) {
			selectedRecord = getRecordAt(row);

			if (selectedRecord != null) {
				formItems = store.readItems(selectedRecord, format);

				Form form = createForm(label, formItems);
				initAppendSize(form);
				uiElement.value = form;
				uiElement.mode |= 0x400;
				uiElement.commands = getCommandArgs(label);

				return;
			}
		} else if (label == commandLabel("Delete")) {
			selectedRecord = getRecordAt(row);

			if (selectedRecord != null) {
				loadSelectedItems();
				uiElement.value = ItemSerializer.copyAsStringItems(formItems);
				// The record is fetched again after reading its items, so the Delete Now branch of
				// describe deletes this record.
				selectedRecord = getRecordAt(row);

				uiElement.commands = getCommandArgs(label);
				// An empty tag is set on the delete confirmation screen.
				uiElement.tag = "";

				return;
			}
		} else if (label == commandLabel("Delete These")) {
			int count = records.size();
			uiElement.value = new Item[] {
				new StringItem(null,
							   "This will delete " + count + " record"
							   + ((count == 1) ? ""
								  : "s") + " currently showing")
			};
uiElement.commands = getCommandArgs(label);
			return;
		} else if (label == commandLabel("Delete ALL")) {
			uiElement.value =
				new Item[] {
				new StringItem(null, "This will delete ALL")
			};
			uiElement.commands = getCommandArgs(label);;
			return;
		} else {
			super.handleEvent(uiElement);
		}
	}

	/** gets the menu of the screen opened by a command */
	private Object getCommandArgs(String displayedItem) {
		Object[] menu = null;
	    // Labels go back to keys first because the screen title is the label, which may differ
	    // from the key.
	    String key = (String)labelToKey.get(displayedItem);

		CommandEntry entry;

		if ((entry = (CommandEntry) commandMap.get(key)) != null) {
			menu = entry.menu;
		}

		return (menu);
	}

	/**
	 * saves the edited items of the selected record; if its position
	 * changed the records are renumbered and reloaded, otherwise only
	 * its row is updated
	 */
	protected final void addOrUpdate(Item[] items) throws Exception {
		boolean moved = false;
		int moveable =  this.format.indexOfPositionField();

		if (moveable != -1) {
			NumericTextField oldField =
				(NumericTextField) store.readField(this.selectedRecord,
										   moveable);
			NumericTextField newField = (NumericTextField)items[moveable];

			// Only a change in the position number triggers renumbering; other edits update one
			// row in place.
			if (oldField.getIntValue() != newField.getIntValue()) {
				moved = true;
			}
		}

		store.updateRecord(this.selectedRecord, format, items);

		if (moved) {
			moveRecord(selectedRecord, moveable);
		}

		if (moved) {
			scheduleReload();
		}
		else {
			int rowOrder = list.getSelectedIndex();

			appendRecordItem(rowOrder, list, store, format, selectedRecord);
			
			refreshNeeded = true;
			refreshList();
		}
		
	}

	private void prepareSearch(UiElement uiElement) {
		String filter = settings.get("filter");

		if (filter == null) {
			filter = "";
		}

		searchField = new TextField("Search", filter, 20, TextField.ANY);
		uiElement.value =  new Object[] {
			searchField, "Enter search text"
			+ (searchRequired ? "." : ", or set blank for all records."),
			" Only records containing this text will be shown."
		};
		uiElement.commands = getCommandArgs("Search");
	}

	protected final int getRecordCount() {
		return (records.size());
	}

	/** shows the space left in the store, if it is known */
	private void initAppendSize(Form form) throws Exception {
		int recordSize = store.getSizeAvailable();

		// Zero or less means the size is unknown, and Integer.MAX_VALUE means there is no limit;
		// neither is shown.
		if (recordSize > 0) {
			if (recordSize != Integer.MAX_VALUE) {
				form.append(new StringItem("Available size", " " + recordSize));
			}
		}
	}

	protected final RecordSetBase getStore() {
		return (store);
	}

	private Form createForm(String name, Item[] items) {

		Form form = new Form(name, items);

		for (int i = 0; i < items.length; ++i) {
			initItem(form, items[i]);
		}

		return (form);
	}

	protected void initItem(Form form, Item item) {
		if (item instanceof EditableItem) {
			EditableItem editor = (EditableItem)item;
			editor.setCommandSet(handler);

			form.getWidth();
		}
	}

	/**
	 * An index that is out of range, including -1 when no row is selected, gives null and not an
	 * exception.
	 */
	private Object getRecordAt(int row) {
		Object record = null;

		try {
			record = records.elementAt(row);
		} catch (Exception e) {
		}

		return (record);
	}

	protected final Item[] getSelectedItems() throws Exception {
		int row = -1;
			if (list != null && (row = list.getSelectedIndex()) != -1) {
			selectedRecord = getRecordAt(row);
			loadSelectedItems();

			return (formItems);
		}

		return (null);
	}

	private void loadSelectedItems() throws Exception {
		formItems = store.readItems(selectedRecord, format);
	}

	/** gets copy of items in the selected record */
	protected final Item[] getItems() {
		return (formItems);
	}

	/** registers a command and the menu of the screen it opens; returns its label */
	protected final String addCommand(String key, Object target, Object[] args) {
		commandMap.put(key, new CommandEntry(target, args));
		final String label = commandLabel(key);
		labelToKey.put(label, key);

return label;
	}

	/**
	 * Renumbers the position field of all records from 1 without gaps;
	 * the given record keeps its place before others of the same number.
	 *
	 * @return true if any record was changed
	 */
	private boolean moveRecord(Object record, int moveable) throws Exception {
		// Puts records in order of their position field and numbers them from 1 without gaps. When
		// numbers repeat, the given record comes first at its number, unless it is moving to a
		// later place.
		boolean moved = false;
		int lastPosition = -1;

		try {
			Object lastRecord = null;
			String lastText = null;

			if (record != null) {
				NumericTextField lastField =
					(NumericTextField) store.readField(record, moveable);
				lastPosition = lastField.getIntValue();
				lastText = record.toString();
			}

			FieldComparator compareMoveable =
				new FieldComparator(this.format);

			compareMoveable.setSortColumn(moveable);
			Vector hotspot = new Vector();
			Vector preHotSpot = new Vector();
			Vector postHotSpot = new Vector();
			Vector unassigned = new Vector();
			// The order of the groups decides the final numbering: lower positions, those equal to
			// the record's number, higher ones, and finally unnumbered (-1) ones at the end.
			final Vector existingPositions[] =
				new Vector[] {
				preHotSpot, hotspot, postHotSpot, unassigned
			};
			int expectedPosition = 1;
			Hashtable positions = new Hashtable();
			store.setMode(2);

			Enumeration enu = store.enumerate(null, compareMoveable);

			while (enu.hasMoreElements()) {
				final Object entry = enu.nextElement();
				NumericTextField nextField =
					(NumericTextField) store.readField(entry, moveable);
				final int entryPosition = nextField.getIntValue();

				positions.put(entry, new Integer(entryPosition));

				// An unnumbered record (-1) always goes last, whatever position the given record
				// has.
				if (entryPosition == -1) {
					unassigned.addElement(entry);
				} else if ((lastPosition >= 0) && (entryPosition < lastPosition)) {
					preHotSpot.addElement(entry);
				} else if (entryPosition == lastPosition) {
					// The moved record is matched by its text; it goes to the front of its group
					// so it takes the contested number.
					if (entry.toString().equals(lastText)) {
						hotspot.insertElementAt(entry, 0);
					} else {
						hotspot.addElement(entry);
					}
				} else {
					postHotSpot.addElement(entry);
				}
			}

			for (int vn = 0; vn < existingPositions.length; ++vn) {
				Vector segment = existingPositions[vn];

				if ((segment == hotspot) && (lastPosition != -1)
					&& (segment.size() > 1)) {
					Object moreRecent = segment.elementAt(0);

					// When the record is not already in its expected place it moves behind its
					// equals. For example, moving from 2 to 4 leaves the old 4 at 3.
					if (lastPosition != expectedPosition) {
						segment.removeElementAt(0);
						segment.addElement(moreRecent);
					}
				}

				for (int i = 0; i < segment.size(); ++i) {
					Object entry = segment.elementAt(i);
					final int entryPosition =
						((Integer) positions.get(entry)).intValue();

					// Only records whose number is wrong are written, so a numbering that is
					// already in order costs no updates.
					if (entryPosition != expectedPosition) {
						Item[] copy = store.readItems(entry, format);
						NumericTextField nextField =
							(NumericTextField) copy[moveable];
						nextField.setPosition(expectedPosition);
						store.updateRecord(entry, format, copy);
						moved = true;
					}

					++expectedPosition;
				}
			}

			store.setMode(1);
		} catch (Exception e) {
			// the numbering is left as far as it got; the batch ends and the error is reported
			store.setMode(1);
			throw e;
		}

		return (moved);
	}

	protected void scheduleReload() {
		reloadPending = true; // reloads the "list" area items
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		synchronized (lock) {
loadRecords(); 

			// A newer scheduleReload may have replaced the worker; only the owning thread clears
			// it.
			if (Thread.currentThread() == worker) {
				worker = null;
			}
		}
	}

	private void loadRecords() {
		if (reloadPending && (list != null)) {
			Thread thread = null;
			boolean listShown = false;

			try {
				// a superseded load leaves the request to the newer one
				if (Thread.currentThread() == worker) {
					reloadPending = false;
				}
				refreshNeeded = false;

				String status = "Loading " + getTitle();

				if (filterText.trim().length() > 0) {
					status = "Searching for " + filterText;
				}

				if (store != null) {
					showStatus(status);
				} else {
					handler.showStatus(status);
				}

				if (handler.stopRequested()) {
					worker = null;
				}

				thread = Thread.currentThread();

				// a newer load has taken over
				if (thread != worker) {
					return;
				}

				records.setSize(0);
				platform.resetList(list);
				thread = Thread.currentThread();

				if (thread != worker) {
					return;
				}

				if (store != null) {
					recordEnumeration = store.enumerate(filter, this.comparator);
				}

				int row = 0;

				// A null worker means close(), Cancel or a stop request; the load then ends with
				// the rows it has so far.
				while ((recordEnumeration != null) && (worker != null)) {
					thread = Thread.currentThread();

					if (thread != worker) {
						return;
					}

					if (recordEnumeration.hasMoreElements()) {
					
						Object obj = null;

						try {
							obj = recordEnumeration.nextElement();

							// every 20 records, stop if the user asked to
							if (0 == (++row % 20) && handler.stopRequested()) {
								break;
							}

							int entry = appendRecordItem(-1, list, store, format, obj);

							// unsorted lists are shown as soon as the first record is in
							if (records.size() == 0 && comparator == null) {
								refreshList();

								if (!listShown) {
									handler.setCurrent(8,
											 list);
									listShown = true;
								}
							}

							records.addElement(obj);

							// The first row is selected at once, and the remembered record takes
							// over the selection when it is reached.
							if ((entry == 0) || ((selectedRecord != null)
												 && selectedRecord.equals(obj))) {
								list.setSelectedIndex(entry, true);
							}
						} catch (Exception e) {
							e.printStackTrace();

							// A record that fails to read is skipped, and the load goes on.
							continue;
						}
					} else {
						recordEnumeration = null;
					}
				}

				if ((records.size() == 0) && (filter != null)) {
					handler.showAlert("0 records found", null,
						2000);
				}
			} catch (Throwable t) {
				handler.showError("load " + getTitle(), t);
			} finally {
				// This runs even after an early return or an error, so the title and menu are up
				// to date and the list is shown.
				list.setTitle(buildTitle());
				refreshList();

				if (!listShown) {
					handler.setCurrent(8, list);
				}
			}
		}
	}

	private void showStatus(String text) {
		Item item = null;

		if (store != null) {
			item = store.createStatusItem(text);
		}

		// A status item from the store is used instead of the text.
		if (item != null) {
			text = null;
		}

		handler.setStatus(text, item, null);
		CommandSet.flushScreen();
	}

	private void refreshList() {
		Vector menu = new Vector();
		buildMenu(menu);
		handler.setMenu(list, menu,
				  getDefaultCommand(), null, null);
	}

	/** sets the row of a record in the list; a position of -1 appends a row */
	protected int appendRecordItem(int position, List list, RecordSetBase store,
									ItemSerializer format, Object record) throws Exception {
		// Field -1 gives the text of the whole record for the row; an empty result is shown as
		// "Unknown".
		String string =ItemSerializer.getItemText( store.readField(record, -1));

			if (string.length() == 0)
		{
			string = "Unknown";
		}

		if (position == -1)
		{
			position = list.append(string, null);
		} else {
			list.set(position, string, null);
		}

		return (position);
	}

	/** appends the label padded or cut to 4 characters */
	protected static void appendPadded(StringBuffer sb, String label,
									   int reserved) {
	
		while (label.length() < 4) {
			label += " ";
		}

		if (label.length() > 4) {
			label = label.substring(0, 4);
		}

		sb.append(label);
	}
}
