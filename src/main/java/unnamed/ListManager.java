/*
 * Runs a list manager on a Java ME device: each user list lives in its own record store named
 * after the list plus " LM", read and written through ChunkedRecordStore, RecordSetBase and a
 * serializer built from the registered list templates. startApp sets the licence limits and
 * registers the templates. handleEvent builds each screen and its commands, and describe acts on
 * the command chosen there, returning the next title or "Back". Several fields (currentScreen,
 * nameField, archiveList, setList, selectedArchive, archiveName, statusForm, backingUp) carry
 * state between those two calls. That state drives a multi-step archive wizard: pick a suite, pick
 * an archive set, pick lists, then run a backup or restore, or export or import a list as a
 * tab-separated text file.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * List Manager
 */
public final class ListManager extends StoredConfigForm 
implements FormField {
    /**
     * Name of the list last picked or created; getSelectedListName resets it on every call, and
     * the main-list builder in handleEvent uses it to preselect that entry.
     */
    private String selectedListName;
    /**
     * The main screen built by handleEvent: a List of list names when any exist, otherwise a Form;
     * list commands are added to the menu only when it is a List, which is why describe casts it
     * to List for those commands.
     */
    private Displayable currentScreen;

    /**
     * Vendor name passed to the three-argument openRecordStore in openStore when the selected
     * archive suite is not LMArchive.
     */
    private String vendorName = "Example Vendor Ltd";
    /**
     * These commands must have exactly these labels, to match 
     * literals used in the code below.
     */
    private Command openCommand = 
        new Command("Open list", Command.SCREEN, 2);
    private Command copyCommand = 
        new Command("Copy list", Command.ITEM, 2);
    private Command deleteCommand = 
        new Command("Delete list", Command.ITEM, 2);
    private Command archiveCommand = 
        new Command("Archive", Command.ITEM, 20);
    /**
     * Settings restored on reset
     */
    private static SavedItem[] savedItems;
    /* Archive suite choice */
    private ChoiceGroup archiveSuiteGroup;
    /**
     * Suite names offered by initArchives; settings byte 0 holds the index of the chosen one, and
     * onInit resets it to 0 when out of range.
     */
    private static String[] archiveSuites;
    /**
     * Check-state images loaded once in the constructor from the LM_PATH resource folder; static,
     * so every instance shares the last loaded copy.
     */
    static Image checkImage = null;
    static Image noCheckImage = null;
    static Image uncheckedImage = null;
    /**
     * Set after the intro message is queued, so restarting the app does not show the logo again.
     */
    private boolean logoShown;
    /**
     * Text field for the new list name, created or reset by handleEvent for "New list" or "Copy
     * list" and read by describe when OK is chosen.
     */
    private TextField nameField;
    /**
     * Record, list and archive-set limits set in startApp from the licence type; Integer.MAX_VALUE
     * means no limit.
     */
    private int maxRecords;
    private int maxLists;
    private int maxArchiveSets;
    /**
     * Registry of list templates, rebuilt on every startApp; the ids returned by addDefinition
     * depend on registration order and licence type.
     */
    private static DefinitionRegistry listTemplates;
    /**
     * Fallback item layout passed to every DefinitionSerializer created here, alongside the
     * registry.
     */
    private static final Item[] defaultItems = new Item[] {
            new EditableItem("Item", "", 50, TextField.ANY),
            new EditableItem("Details", "", 200, TextField.ANY)
    };
    /**
     * Template ids stay -1 until startApp registers the matching template, so templates not
     * allowed by the licence keep -1.
     */
    static byte itemDetailTemplate = -1;
    private ChoiceGroup listTypeChoice;
    private Form newListForm;
    static byte checkListTemplate = -1;
    /**
     * Column index of the "Check" field in the Check List template (Item is 0, Check is 1).
     */
    static int checkColumn = 1;
    static byte numberedTemplate = -1;
    /**
     * Column positions match the Task List template order: Pri 0, Task 1, Done 2, Date 3.
     */
    static int taskPriorityColumn = 0;
    static int taskNameColumn = 1;
    static int taskDoneColumn = 2;
    static int taskDateColumn = 3;
    static byte taskTemplate = -1;
    static byte catalogueTemplate = -1;
    /**
     * Starting path for the file chooser; updated after each export or import that gets past the
     * chooser.
     */
    private String lastExportPath = null;
    /**
     * Archive wizard state; handleEvent clears all of it when "Archive" is chosen, so each run
     * starts fresh.
     */
    private ChoiceGroup archiveChoice;
    private String selectedArchive;
    private List archiveList;
    private String archiveName;
    private List setList;
    /**
     * Form listing the lists chosen for a backup or restore; item 0 is the job title and items
     * from 1 on are one StringItem per list, whose label is the list name, in the order
     * runArchiveJob walks them.
     */
    private Form statusForm;
    /**
     * Set when the job form is built, then read by runArchiveJob to choose the direction of the
     * copy.
     */
    private boolean backingUp;

    static {
        new Command("Select", Command.ITEM, 0);
    }

    /**
     * Loads the three check images, sets up the archive suites and registers help texts, which
     * HelpStrings.HELP_TEXTS holds as alternating key and text entries read two at a time.
     */
    public ListManager(PlatformHost host) {
        super(host);
        checkImage = LicenceManager.loadImage(
            ListManager.LM_PATH + "check.png");
        noCheckImage = LicenceManager.loadImage(
            ListManager.LM_PATH + "nocheck.png");
        uncheckedImage = LicenceManager.loadImage(
            ListManager.LM_PATH + "unchecked.png");

        initArchives();
        Object[] entries = HelpStrings.HELP_TEXTS;
        for (int i = 0; i < entries.length; i += 2) {
            display.addHelp(entries[i], entries[i+1]);
        }
    }
    
    /**
     * Maps settings byte 0 to a suite name; onInit keeps that byte within archiveSuites.
     */
    private String getSelectedArchive() {
        return archiveSuites[getByte(0)];
    }
    
    /**
     * Builds the suite list from the platform: a midlet class name ending in "Midp10Specific"
     * gives only LMArchive; otherwise RSArchive is offered, and "File System" too when
     * hasFileConnection is true, so index 1 exists only on those platforms.
     */
    private void initArchives() {
        Vector items = new Vector();
        // The MIDP 1.0 platform offers only LMArchive. Other platforms offer RSArchive, plus File
        // System where the FileConnection API is present.
        if (midlet.getClass().getName().endsWith("Midp10Specific")) {
            items.addElement("LMArchive");
        } else {
            items.addElement("RSArchive");
            if (hasFileConnection()) {
                items.addElement("File System");
            }
        }
        // Copies the Vector into a String array because ChoiceGroup takes an array.
        archiveSuites = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            archiveSuites[i] = (String)items.elementAt(i);
        }
        archiveSuiteGroup = createArchiveGroup();
        // Registers the suite choice as the one saved setting that onReset writes back into the
        // settings bytes.
        savedItems = new SavedItem[] { new SavedItem(0, 1, 0, archiveSuiteGroup) };
    }
    
    /**
     * Creates a new choice group listing the available archive suites.
     */
    private static ChoiceGroup createArchiveGroup() {
        // Returns a fresh group each call, so the Archive screen does not share selection state
        // with archiveSuiteGroup.
        return new ChoiceGroup("Archive Suite" , choiceType, archiveSuites, null);
    }
    
    /**
     * Runs after the settings load; a stored suite index can exceed the suites offered here, for
     * example index 1 saved where only LMArchive exists, so it falls back to 0.
     */
    protected final void onInit() {
        super.onInit();
        if (getByte(0) >= archiveSuites.length) {
            data[0] = 0;
        }
    }
    
    /**
     * Sets the licence type and limits, registers the list templates, rebuilds the list-type
     * choice and queues the intro message once; any Throwable is passed to reportError, so a
     * partial start leaves the app running.
     */
    public final void startApp(boolean background) {
        try {
            super.startApp(background);
            
            // Licence type 0 is refined from the last segment of the app name: "ListManager" gives
            // 10, one other specific class name gives 1, and any other name leaves 0; the result
            // is stored through setLicenceType.
            if (licenceType == 0) {
                String fullClassName = midlet.getAppName();
                int n = fullClassName.lastIndexOf('.');
                String className = fullClassName.substring(n + 1);
                
                if (!className.equals("Listango")) {
                    if (className.equals("LMLite")) {
                        licenceType = 1;
                    } else if (className.equals("ListManager")) {
                        licenceType = 10;    
                    }
                }
                setLicenceType(licenceType);
            }
            
            // Set limits according to licence type
            if (!isLicensed()) {
                maxRecords = 50;
                maxLists = 2;
                maxArchiveSets = 1;
            } else {
                if (licenceType == 10) {
                    ready = false;
                }
                if (licenceType == 0) {
                    maxRecords = 100;
                    maxLists = 5;
                    maxArchiveSets = 1;
                } else if (licenceType == 1) {
                    maxRecords = Integer.MAX_VALUE;
                    maxLists = 10;
                    maxArchiveSets = 1;
                } else {
                    maxRecords = Integer.MAX_VALUE;
                    maxLists = Integer.MAX_VALUE;
                    maxArchiveSets = 5;
                }
            }
            
            // Add record templates
            listTemplates = new DefinitionRegistry();
            // Standard and Item Detail are registered for every licence type; the Standard id is
            // not kept because no code here looks it up.
            listTemplates.addDefinition("Standard", 
                new Item[] {
                    new EditableItem("Item", "", 100, TextField.ANY),
            });
            
            itemDetailTemplate = (byte) listTemplates.addDefinition("Item Detail", 
                new Item[] {
                    new EditableItem("Item", "", 100, TextField.ANY),
                    new EditableItem("Details", "", 1000, TextField.ANY),
            });
            // Check List is registered only for licence types above 0, so checkListTemplate stays
            // -1 for type 0.
            if (licenceType > 0) {
                checkListTemplate = (byte)listTemplates.addDefinition("Check List", 
                    new Item[] {
                        new EditableItem("Item", "", 100, TextField.ANY),
                        new TextField("Check", "", 1, TextField.ANY)
                });
            }
            // Task List, Catalogue and Numbered Check List need licence type 10 or above.
            if (licenceType >= 10) {
                ChoiceGroup pri = new ChoiceGroup("Pri", choiceType, 
                    new String[]{"Urgent","High","Norm","Low"}, null);
                // Preselects "Norm" (index 2) as the default task priority.
                pri.setSelectedIndex(2, true);
                taskTemplate = (byte)listTemplates.addDefinition("Task List", 
                    new Item[] {
                        pri, 
                        new EditableItem("Task", "", 100, TextField.ANY),
                        new TextField("Done", "", 1, TextField.ANY),
                        new DateField("Date", DateField.DATE),
                        new TextField("Who", "", 2, TextField.ANY),
                        new EditableItem("Details", "", 1000, TextField.ANY),
                });
                catalogueTemplate  = (byte)listTemplates.addDefinition("Catalogue", 
                    new Item[] {
                        new EditableItem("Name", "", 100, TextField.ANY),
                        new EditableItem("Title", "", 100, TextField.ANY),
                        new EditableItem("Details", "", 1000, TextField.ANY),
                });
                numberedTemplate = (byte)listTemplates.addDefinition("Numbered Check List", 
                    new Item[] {
                        new NumericTextField("No.", ""),
                        new EditableItem("Item", "", 100, TextField.ANY),
                        new TextField("Check", "", 1, TextField.ANY),
                        new EditableItem("Details", "", 1000, TextField.ANY),
                });
            }
            // The choice is rebuilt after the templates change; newListForm is cleared so the next
            // "New list" builds a form holding this new choice rather than the old one.
            listTypeChoice = createListTypeGroup();
            newListForm = null;

            // The logo image is loaded only when the intro message is actually queued.
            if (!logoShown) {
                queueMessage(getAppName(), new Object[] {
                        "", new ImageItem(null, loadImage(LM_PATH + "listManagerLogo.png"),
                        ImageItem.LAYOUT_CENTER, null),
                        "Create and manage lists or sets of items. "
                        + "Manage single or multiple lists. "
                        + "Create, view, edit and delete individual or all records.\n" 
                });
                logoShown = true;
            }
        } catch (Throwable t) {
            reportError("startApp", t);
        }
    }
    
    /**
     * Lists template names in registry order, so choice index i matches the template id that
     * describe casts to byte for a new list.
     */
    private static ChoiceGroup createListTypeGroup() {
        ChoiceGroup choice = new ChoiceGroup("List Type", choiceType);
        Vector names = listTemplates.getNames();
        for (int i = 0; i < names.size(); i++) {
            choice.append((String)names.elementAt(i), null);
        }
        return choice;
    }
    
    /**
     * Returns "(Unlicensed)", "(LM)" for type 10, "(U3)" for a licensed type 3, and an empty
     * string for licensed type 0.
     */
    public final String getHint() {
        String hint = "";
        if (!isLicensed()) {
            hint = "(Unlicensed)";
        } else if (this.licenceType == 10) {
            hint = "(LM)";
        } else if (this.licenceType > 0) {
            hint = "(U" + licenceType + ")";
        }
        return hint;
    }
    
    protected final int checkIntervalDays() {
        return 31;
    }
    
    protected final boolean allowsTrialRequest() {
        return true;
    }

    protected final String unlicensedMessage() {
        return "During the trial period you will be allowed a reduced number of lists and entries.";
    }
    
    /**
     * True only for a licensed type below 10, that is the reduced editions.
     */
    public final boolean isRequired() {
        return isLicensed() && this.licenceType < 10;
    }
    
    public final byte defaultLicenceType() {
        return 10;
    }
    
    public final String getUpgradeMessage() {
        return "Please visit http://vendor.example/shop/listmanagerupg.html for details of free or reduced price upgrades";
    }
    
    /**
     * Adds open, delete and copy only when the main screen is a List; openCommand also becomes the
     * List's select command, so selecting an entry opens that list.
     */
    protected final void addMenuCommands(Vector commands) {
        commands.addElement("New list");
        if (currentScreen instanceof List) {
            commands.addElement(openCommand);
            ((List)currentScreen).setSelectCommand(openCommand);
            commands.addElement(deleteCommand);
            commands.addElement(copyCommand);
        }
        commands.addElement(archiveCommand);
        super.addMenuCommands(commands);
    }

    
    /**
     * Feature flags live in settings bytes 1 and 6, with any non-zero value meaning enabled.
     */
    final boolean isFeatureOneEnabled() {
        return getByte(1) != 0;
    }
    
    final void setFeatureOne(boolean value) {
        super.setByte(1, value ? 1 : 0);
    }
    
    final boolean isFeatureSixEnabled() {
        return getByte(6) != 0;
    }
    
    final void setFeatureSix(boolean value) {
        super.setByte(6, value ? 1 : 0);
    }
    
    protected final String getSalt() {
        return "uk.co.infologic.midp.app.ListManager";
    }
    
    
    protected final String getExtraInfo() {
        return "000000";
    }
    
    /**
     * Replaces the settings with 100 zero bytes, writes back each saved item's value at its index
     * and length, then enables the byte-6 feature, so a reset keeps the suite choice.
     */
    protected final void onReset() {
        super.onReset();
        data = new byte[100];
        /*
         * Restore the saved settings
         */
        for (int i = 0; i < savedItems.length; i++) {
            SavedItem item = savedItems[i];
            writeLong(item.value, data, item.index, item.length);
        }
        this.setFeatureSix(true);
    }

    /**
     * While running unlicensed in state 1, counts distinct days of use in settings bytes 2 to 4;
     * when today is not stored and no slot is free, the state becomes 7; the superclass tick
     * always runs afterwards.
     */
    protected final void tick(long elapsed)
        throws InterruptedException {
        final long now = System.currentTimeMillis();
        if (isStopped() || isExpired()) {
            super.tick(elapsed);
            return;
        } 
        if (state == 1 && !isLicensed()) {
            final byte POS = 2;
            final byte LEN = 3;
            // Day number is days since the epoch modulo 100, plus 1 so it is never 0; for example
            // day 19000 gives 0 and is stored as 1, and day 19057 is stored as 58.
            byte trialDay = (byte)(now / 86400000L % 100);
            byte trialDay2 = (byte)(trialDay + 1);
            int day = -1;
            // The first empty slot (0) is stamped with today and triggers the trial notice; a slot
            // already holding today counts as a match; both end the scan, so at most one slot is
            // written per tick.
            for (int i = 0; i < LEN; i++) {
                byte storedDay = (byte)getByte(i + POS);
                if (storedDay == 0) {
                    setByte(i + POS, trialDay2);
                    day = i;
                    queueMessage("Information", "Use of " + getAppName() + " is restricted to "
                        + (LEN) + " separate days during the trial period.");
                    break;
                }
                if (storedDay == trialDay2) {
                    day = i;
                    break;
                }
            }
            // All three slots hold other days, so a fourth distinct day has begun.
            if (day == -1) {
                setState(7);
            }
        }
        super.tick(elapsed);
    }
    
    /**
     * Acts on the command chosen on a screen and returns the next screen title, "Back", or the
     * superclass answer. Titles and labels are compared with ==, so they match only the same
     * String instance, such as the literals and command labels used in this class.
     */
    public final String describe(app.UiElement element) throws Exception {

        String title = element.title;
        String commandName = element.commandLabel;
        String answer = null;
        // Maps the List's built-in select command onto the same path as "Open list".
        if (commandName == List.SELECT_COMMAND.getLabel()) {
            /*
             * The list's select command opens the selected list.
             */
            commandName = "Open list";
        }
        if (commandName == "Cancel") {
            return "Back";
        }
        // Returning to the archive-set screen clears the chosen-lists screen, so the next Backup
        // or Restore builds a new one.
        if (title == selectedArchive) {
            setList = null;
        }
        // A blank or all-space name does nothing and leaves the form open, because answer stays
        // null.
        if ((title == "New list" || title == "Copy list") && commandName == "OK") {
            int type = listTypeChoice.getSelectedIndex();
            String name = nameField.getString();
            if (name.trim().length() > 0) {
                String sourceListName = null;
                if (title == "Copy list") {
                    // For a copy, the source is the entry selected on the main list; the status
                    // text is shown before the copy starts.
                    sourceListName = getSelectedListName((List)currentScreen);
                    display.showStatus("Copying...");
                }
                ChunkedRecordStore newStore = null;
                ChunkedRecordStore oldStore = null;
                RecordStore store = null;
                String storeName = toStoreName(name);
                // Opening without create succeeds only if the store exists, in which case an alert
                // is shown and nothing is created; RecordStoreNotFoundException is the path that
                // creates the list.
                try {
                    store = openRecordStore(storeName, false);
                    display.showAlert(name + " already exists", 2000);
                } catch (RecordStoreNotFoundException notThere) {
                    // Throws when the list limit is reached, which ends the command before any
                    // store is created.
                    checkListLimit();
                    
                    DefinitionSerializer format = new DefinitionSerializer(listTemplates, defaultItems);
                    if (sourceListName != null) {
                        // Copy data from old list
                        oldStore = new ChunkedRecordStore(midlet, toStoreName(sourceListName),
                            (byte) -1);
                        oldStore.open(format);
                        // The copy takes its template from the source store, so the type chosen in
                        // the form is ignored when copying.
                        newStore = oldStore.createCopy(storeName);
                        oldStore.copyTo(newStore, null, null);
                    } else {
                        // A new list records the chosen template id; -1 is passed elsewhere when
                        // opening an existing store.
                        newStore = new ChunkedRecordStore(midlet, storeName, (byte) type);
                        newStore.open(format);
                    }
                    selectedListName = name;
                } finally {
                    // Only set when the name was already taken; the close is best effort.
                    if (store != null) {
                        // Close the existing store found above
                        try {
                            closeStore(storeName);
                        } catch (Exception ignored) {
                        }
                    }
                    if (newStore != null) {
                        newStore.close();
                        // Flags the main list for rebuilding so the new list appears.
                        refreshNeeded = true;
                    }
                    if (oldStore != null) {
                        oldStore.close();
                    }
                }
                answer = "Back";
            }
        } else if (commandName == "Delete list") {
            // Deletes the whole record store only after confirmation; refreshNeeded makes the main
            // list drop the name.
            String name = getSelectedListName((List)currentScreen);
            if (name != null) {
                if (confirm(commandName,
                    "Do you want to delete the whole of "
                    + name + "?")) {
                    RecordStore.deleteRecordStore(toStoreName(name));
                    display.showAlert(name + " " + "deleted", 2000);
                    refreshNeeded = true;
                }
            }
        } else if (commandName == "Open list") {
            // Opens the list with maxRecords as the record cap and a FieldComparator for sorting;
            // the browser is closed once openScreen returns, even if it throws.
            String listName = getSelectedListName((List)currentScreen);
            if (listName != null) {
                RecordBrowser screen = null;
                try {
                    DefinitionSerializer listForm = 
                        new DefinitionSerializer(listTemplates, defaultItems);
                    
                    ChunkedRecordStore store = new ChunkedRecordStore(midlet, toStoreName(listName),
                        (byte) -1);
                    
                    RecordSetBase listStore = new RecordSetBase(store, listForm, maxRecords);
                    screen = new RecordBrowser(this, listName);
                    screen.setStore(listStore);
                    screen.setComparator(new FieldComparator(listForm));
                    // With more than 100 records the browser asks for search text instead of
                    // listing everything.
                    if (listStore.getNumRecords() > 100) {
                        // Don't try to display all records
                        screen.requireSearchText();
                    }

                    display.openScreen(screen, "(Main Menu)");
                } finally {
                    if (screen != null) {
                        screen.close();
                    }
                }
            }
        }  else if (title == "Archive Suite" && selectedArchive == null
            && commandName == "OK") {
            // Saves the chosen suite index as a setting and returns the suite name; that returned
            // String is the instance handleEvent later matches against selectedArchive.
            int index = archiveChoice.getSelectedIndex();
            setByte(0, index);
            answer = selectedArchive = archiveChoice.getString(index);
        } else if (statusForm != null) {
            runArchiveJob();
            refreshNeeded = true;
            statusForm = null;
            answer = "Back";
            
        } else {
            answer = super.describe(element);
        }
        return answer;
    }
    
    /**
     * Builds the screen and command set for the title in element, using and updating the wizard
     * fields; titles that are not handled here go to the superclass.
     */
    public final void handleEvent(app.UiElement element) throws Exception {
        String commandName;
        // The app-name title means the main screen, listing every stored list in sorted order.
        if ((commandName = element.title).equals(getAppName())) {
            String[] sortedNames = listStoredLists();
            {
                /* Bubble sort, probably good enough since typically we have only a few items */
                for (int n = sortedNames.length - 1; n > 0; n--) {
                    boolean swapped = false;
                    for (int i = 0; i < n; i++) {
                        if (sortedNames[i].compareTo(sortedNames[i + 1]) > 0) {
                            /* Items are not in order, so swap them. */
                            String temp = sortedNames[i+1];
                            sortedNames[i+1] = sortedNames[i];
                            sortedNames[i] = temp;
                            swapped = true;
                        }
                    }
                    // Stops early when a full pass makes no swap, so an already sorted list costs
                    // a single pass.
                    if (!swapped) {
                        break;
                    }
                }
            }
            // An IMPLICIT List, so selecting an entry fires the select command that
            // addMenuCommands sets to openCommand.
            List protoScreen = new List(commandName, List.IMPLICIT, sortedNames, null);

            // With no lists a Form is shown instead, so the list-only commands are left off the
            // menu.
            if (protoScreen.size() == 0) {
                Form form = new Form(commandName);
                form.append("No lists found");
                currentScreen = form;
            } else {
                currentScreen = protoScreen;
                // Reselects the last used list, for example after creating or opening it, when it
                // is still present.
                if (selectedListName != null) {
                    for (int i = 0; i < sortedNames.length; i++) {
                        if (sortedNames[i].equals(selectedListName)) {
                            protoScreen.setSelectedIndex(i, true);
                            break;
                        }
                    }
                }
            }
            element.value = currentScreen;
            element.commands = buildMenu();
        } else if (commandName == "New list") {
            // The form is built once and reused, with the name cleared on each visit; startApp
            // sets newListForm to null so it is rebuilt with the current type choice.
            if (newListForm == null) {
                nameField = new TextField("List Name", "", 28, TextField.ANY);
                newListForm = new Form(commandName, new Item[] {
                        nameField, listTypeChoice});
            } else {
                nameField = (TextField) newListForm.get(0);
                nameField.setString("");
            }
            element.value = newListForm;
            element.commands = new Object[] {okCommand, CommandSet.CANCEL};
        } else if (commandName == "Copy list") {
            // Copying asks only for a name, because the type comes from the source list.
            nameField = new TextField("Duplicate List Name", "", 28, TextField.ANY);
            element.value = new Item[] {nameField};
            element.commands = new Object[] {okCommand, CommandSet.CANCEL};
        } else if (commandName == "Archive") {
            // Reset from last time
            archiveList = null;
            setList = null;
            selectedArchive = null;
            archiveName = null;
            statusForm = null;
            
            // Starts the wizard with a fresh suite choice preset from settings byte 0; the title
            // is changed so describe recognises the OK.
            archiveChoice = createArchiveGroup();
            archiveChoice.setSelectedIndex(getByte(0), true);
            element.title = "Archive Suite";
            element.value = archiveChoice;
            element.commands = new Object[] {okCommand, CommandSet.BACK};
        } else if (commandName == selectedArchive) {
            if (hasFileConnection() && selectedArchive.equals("File System")) {
                String exportName = null;
                // Import and export act on the selected main-list entry, so with no lists only
                // Back is offered.
                if (currentScreen instanceof List) {
                    exportName = getSelectedListName((List)currentScreen);
                    element.value = ("Archiving List Name: " + exportName + "\n\n"
                            + "Select " + "Export" + " to file\n" 
                            + "or " + "Import" + " from file");
                    element.commands = new Object[] {"Import", "Export", 
                            CommandSet.BACK};
                } else {
                    element.value = ("No lists found");
                    element.commands = CommandSet.BACK;
                }
                element.mode = 8;
                return ;
            }
            
            // An empty result means no usable archive store was found in the chosen suite.
            List archiveSets = loadArchiveSets();
            if (archiveSets.size() == 0) {
                element.value = ("No Archive Sets found\n"
                    + "Please run " + selectedArchive
                    + ( selectedArchive == "LMArchive" ? ""
                    : ", available from vendor.example,") 
                    + " and try again");
                element.commands = CommandSet.BACK;
            } else {
                archiveList = archiveSets;
                element.value = archiveList;
                element.commands = new Object[] {"Backup", "Restore", CommandSet.BACK};
            }
            element.mode = 8;
        } else if (archiveList != null && setList == null && 
            (commandName == "Backup" || commandName == "Restore")) {
            // This branch runs only before the lists screen exists (setList is null); once it
            // exists, the same labels start the job below.
            boolean isBackup = (commandName == "Backup");
            int selectedSetIndex = archiveList.getSelectedIndex();
            // EXCLUSIVE lists normally keep a selection, but -1 is still handled.
            if (selectedSetIndex == -1) {
                element.value = ("No Archive Set selected");
                element.commands = CommandSet.BACK;
            } else if (!isLicensed() && selectedSetIndex > 1) {
                element.value = ("This archive set is not allowed in this version.");
                element.commands = CommandSet.BACK;
            } else {
                // The entry text comes from makeLabel; getLabel turns it back into the store name
                // used to open the archive.
                archiveName = archiveList.getString(archiveList.getSelectedIndex());
                archiveName = getLabel(archiveName);

                // A backup offers the stored lists; a restore offers the names in the archive's
                // index record.
                String[] listNames = isBackup ? listStoredLists()
                    : loadArchiveIndex();
                if (listNames.length != 0) {
                    setList = new List("Choose lists", List.MULTIPLE,
                        listNames, null);
                    element.value = setList;
                    element.mode = 8;
                    element.commands = new Object[] {isBackup ? "Backup" : "Restore",
                            isBackup ? "Backup All" : "Restore All", CommandSet.BACK};
                } else {
                    element.value = ("No lists found for " + commandName);
                    element.commands = CommandSet.BACK;
                }
            }
        } else if (setList != null && 
            (commandName == "Backup" || commandName == "Restore"  
                || commandName == "Backup All" || commandName == "Restore All")) {
            // "All" commands take every entry, otherwise only the checked ones; each taken list
            // gets a status line labelled with its name.
            backingUp = (commandName == "Backup" 
                || commandName == "Backup All");
            boolean backupAll = (commandName == "Backup All" 
                || commandName == "Restore All");
            String jobName = commandName;
            statusForm = new Form(jobName + " " + "Status");
            statusForm.append(jobName + "\n");
            boolean actionChosen = false;
            for (int i = 0; i < setList.size(); i++) {
                if (backupAll || setList.isSelected(i)) {
                    String storeName = setList.getString(i);
                    statusForm.append(new StringItem(storeName, null));
                    actionChosen = true;
                }
            }
            // With nothing chosen no job form is kept, so describe will not start a job.
            if (actionChosen) {
                element.value = statusForm;
                element.mode = 8;
                element.commands = CommandSet.BACK;
                // The timeout lets the job start on the form without a key press, through the
                // statusForm branch of describe.
                element.timeout = 10;
            } else {
                element.value = ("No lists chosen");
                element.commands = CommandSet.BACK;
            }
        } else if (commandName == "Export"
            || commandName == "Import") {
            // Runs the file transfer and shows its status text; a cancel or error is thrown out of
            // exportImport instead.
            element.value = exportImport(commandName);
            element.mode = 8;
            element.commands = CommandSet.BACK;
        } else {
            super.handleEvent(element);
        }
    }

    /**
     * Lists every record store of the app, skips names ending in ersSuffix, and keeps only names
     * ending in " LM" with that suffix removed; for example "Shopping LM" becomes "Shopping" and
     * "Settings" is dropped. A null result from listRecordStores gives an empty array.
     */
    private String[] listStoredLists() {
        String[] fullStoreNames = RecordStore.listRecordStores();
        Vector shortStoreNames = new Vector();
        if (fullStoreNames != null) {
            for (int i = 0; i < fullStoreNames.length; i++) {
                String storeName = fullStoreNames[i];
                if (storeName.endsWith(ersSuffix)) {
                    continue;
                }
                String shortName;
                if (storeName.endsWith(" LM")) {
                    shortName = storeName.substring(0, storeName.length() - " LM".length());
                } else {
                    shortName = null;
                }
                if (shortName != null) {
                    shortStoreNames.addElement(shortName);
                }
            }
        }
        String[] storeNames = new String[shortStoreNames.size()];
        for (int i = 0; i < storeNames.length; i++) {
            storeNames[i] = (String) shortStoreNames.elementAt(i);
        }
        return storeNames;
    }
    
    /**
     * Inverse of the suffix stripping in listStoredLists; "Shopping" becomes "Shopping LM".
     */
    private static String toStoreName(String listName) {
        return listName + " LM";
    }

    /**
     * Reads the selected entry and stores it in selectedListName; with no selection it shows an
     * alert and returns null, and callers must then do nothing.
     */
    private String getSelectedListName(List current) {
        selectedListName = null;
        int index = current.getSelectedIndex();
        if (index != -1) {
            selectedListName = current.getString(index);
        } else {
            display.showAlert("No selection", 2000);
        }
        return selectedListName;
    }
    
    /**
     * Counts existing lists; for example with maxLists 2 and two lists stored, the third is
     * refused by throwing.
     */
    private void checkListLimit() throws Exception {
        String[] listNames = listStoredLists();
        int limit = listNames.length;
        if (limit >= maxLists) {
            if (isRequired()) {
                String upgradeMessage = getUpgradeMessage();
            }
            throw new Exception("No more lists are allowed in this version.");
        }
    }

    /**
     * Probes up to five archive store names, stopping once maxArchiveSets entries are found, so a
     * set index in the list does not equal the store number when some stores are missing.
     */
    private List loadArchiveSets() throws Exception {
        List sets = new List("Archive Set", List.EXCLUSIVE);
        for (int i = 0; i < 5
            && sets.size() < maxArchiveSets; i++) {
            RecordStore archive = null;
            RecordArchiveIndex index = null;
            String archiveName = ArchiveSetsForm.archiveName(i);
            try {
                archive = openStore(archiveName);

                try {
                    // An index naming another application skips the store; a store with no index
                    // record, or a null one, is still listed.
                    byte[] indexData = readRecord(archiveName, 1);
                    if (indexData != null) {
                        index = new RecordArchiveIndex(indexData);
                    }
                } catch (InvalidRecordIDException ignored) {

                }
                if (index != null) {
                    if (index.archiveName.equals("List Manager")) {
                        sets.append(makeLabel(archiveName,
                            ArchiveSetsForm.describeStore(archive)), null);
                    }
                } else {
                    sets.append(makeLabel(archiveName,
                        ArchiveSetsForm.describeStore(archive)), null);
                }
            } catch (RecordStoreException possibleNotOurs) {
            } finally {
                closeStore(archiveName);
            }
        }
        return sets;
    }
    
    /**
     * Reads list names from record 1 of the chosen archive; with no such record the result is
     * empty, and the lists screen then reports that no lists were found.
     */
    private String[] loadArchiveIndex() throws Exception {
        RecordStore fromStore = null;
        try {
            fromStore = openStore(archiveName);
            byte[] indexData = readRecord(archiveName, 1);
            RecordArchiveIndex index = new RecordArchiveIndex(indexData);
            Vector names = index.getNames();
            String[] listNames = new String[names.size()];
            for (int i = 0; i < listNames.length; i++) {
                listNames[i] = (String)names.elementAt(i);
            }
            return listNames;
        } catch (InvalidRecordIDException noIndexFound) {
            return new String[0];
        } finally {
            if (fromStore != null) {
                closeStore(fromStore.getName());
            }
        }
    }
    
    /**
     * Copies each list named on the job form between its record store and the archive, marking
     * each line Started, Skipped, ok or Failed. A failure in one list does not stop the others.
     * After a backup the stored index is read back and compared, then the method pauses three
     * seconds so the result can be read.
     */
    private void runArchiveJob() {
        String jobName = backingUp ? "Backup" : "Restore";
        
        try {
            RecordStore archive = null;
            RecordArchiveIndex index = null;
            int archiveIndex = 1;
            try {
                /*
                 * Main copy loop; iterates through set of lists being 
                 * backed up/restored.
                 */
                for (int itemIndex = 1; itemIndex < statusForm.size(); itemIndex++) {
                    // Index 0 of the form is the job title, so list lines start at 1.
                    StringItem item = (StringItem) statusForm.get(itemIndex);
                    String listName = item.getLabel();
                    item.setText("Started\n");
                    int startIndex = -1;
                    RecordStore list = null;
                    try {
                        // The archive is opened on the first list only; a backup starts a new
                        // index, while a restore reads the existing index from record 1.
                        if (archive == null) {
                            archive = openStore(archiveName);
                            if (backingUp) {
                                index = new RecordArchiveIndex("List Manager");
                            } else {
                                byte[] indexData = readRecord(archiveName, 1);
                                index = new RecordArchiveIndex(indexData);
                            }
                        }
                        
                        String message = archiveName
                            + ", " + ArchiveSetsForm.describeStore(archive);
                        // Check user wants to proceed if restoring
                        if (!backingUp && !confirm(jobName,
                                "Restore " + listName + " from "
                                + message + "?")) {
                            // A restore proceeds per list only after confirmation; a declined list
                            // is marked Skipped.
                            item.setText("Skipped\n");
                        } else {
                            try {
                                // A missing list is created, but only within the list limit; an
                                // exception here marks just this list as failed.
                                list = openRecordStore(toStoreName(listName), false);
                            } catch (RecordStoreNotFoundException notThere) {
                                String storeName = toStoreName(listName);
                                checkListLimit();
                                list = openRecordStore(toStoreName(listName), true);
                            }
                            /*
                             * Main copy to or from an Archive Set...
                             */
                            RecordStore fromStore;
                            RecordStore toStore;
                            int readIndex;
                            int nextIndex;
                            // A backup copies records 1 up to the list's next id, after writing
                            // the list name at the current archive position, which becomes the
                            // entry's start offset.
                            if (backingUp) {
                                fromStore = list;
                                toStore = archive;
                                readIndex = 1;
                                nextIndex = fromStore.getNextRecordID();
                                startIndex = archiveIndex;
                                byte[] dest = ItemSerializer.getUtf8Bytes(listName);
                                writeRecordTo(archive, archiveIndex++, dest);
                            } else {
                                // A restore reads from the entry's stored offset and writes list
                                // records from id 1, skipping the name record first.
                                fromStore = archive;
                                toStore = list;
                                int listIndex = index.indexOf(listName);
                                readIndex = index.getOffset(listIndex);
                                // The copy stops before stored length plus 1.
                                nextIndex = index.getLength(listIndex) + 1;
                                archiveIndex = 1;
                                // Skip the record holding the list name
                                archive.getRecord(readIndex++);
                            }
                            /* Main copy */
                            while (readIndex < nextIndex) {
                                // Record ids missing from the source are skipped, so deleted
                                // records leave no gaps in the copy.
                                try {
                                    byte[] data = fromStore.getRecord(readIndex++);
                                    boolean ok = false;
                                    // A write rejected with InvalidRecordIDException is retried at
                                    // the next target id.
                                    do {
                                        try {
                                            writeRecordTo(toStore, archiveIndex++, data);
                                            ok = true;
                                        } catch (InvalidRecordIDException where) {
                                        }
                                    } while (!ok);
                                } catch (InvalidRecordIDException nope) {
                                }
                            }
                            // The index records this list's first and last archive record, then is
                            // saved to record 1.
                            if (backingUp) {
                                index.addEntry(listName, startIndex, archiveIndex - 1);
                                byte[] indexData = 
                                    ItemSerializer.getUtf8Bytes(index.toString());
                                writeRecord(archiveName, 1, indexData);
                            } else {
                                /*
                                 * Tidy up, ie. delete records in the list 
                                 * beyond the restored ones.
                                 */
                                int nextRecordId = toStore.getNextRecordID();
                                // Records past the last restored id are removed, so a list that
                                // had more records than the archive copy ends up matching it.
                                while (archiveIndex < nextRecordId) {
                                    try {    
                                        toStore.deleteRecord(archiveIndex++);
                                    } catch (InvalidRecordIDException probablyAlreadyTruncated) {    
                                    }
                                }
                            }
                            item.setText(jobName + " ok\n");
                        }
                    } catch (Exception e) {
                        // The exception text is shown on this list's line, and the loop goes on
                        // with the next list.
                        item.setText("Failed. " + e + "\n");
                    } finally {
                        if (list != null) {
                            closeStore(toStoreName(listName));
                        }
                    }
                }
            } finally {
                // After a backup, the archive is reopened and its stored index compared with the
                // one in memory; a mismatch or read error becomes a "Failed to validate"
                // exception.
                if (archive != null) {
                    closeStore(archiveName);
                    if (backingUp) {
                        RecordArchiveIndex test;
                        try {
                            archive = openStore(archiveName);
                            byte[] indexData = readRecord(archiveName, 1);
                            if (indexData != null) {
                                test = new RecordArchiveIndex(indexData);
                                if (!test.toString().equals(index.toString())) {
                                    throw new Exception("bad index");
                                }
                            }
                        } catch (Exception e) {
                            throw new Exception("Failed to validate " + archiveName + " in " 
                                + getSelectedArchive() + ", " + e);
                        } finally {
                            closeStore(archiveName);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Errors outside the per-list handling, including the validation failure, are added to
            // the form and shown as an error.
            statusForm.append(jobName + " " + "Failed" + " " + t);
            display.showError(jobName, t);
        } finally {
            // The pause runs on every path, including failures.
            try {
                // Pause so message can be read
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                
            }
        }
    }
    
    /**
     * LMArchive stores are opened as the app's own record stores without create; other suites are
     * opened by name, vendor and suite through the three-argument overload.
     */
    private RecordStore openStore(String storeName) throws Exception {
        RecordStore store;
        String selectedArchive = getSelectedArchive();
        if (selectedArchive == "LMArchive") {
            store = openRecordStore(storeName, false);
        } else {
            store = openRecordStore(storeName, vendorName, selectedArchive);
        }
        return store;
    }
    
    /**
     * Exports the selected list to a tab-separated UTF-8 file in a chosen directory, or imports
     * one after checking its name and header. Imports read the file twice: pass 0 parses every
     * line without storing, and pass 1 replaces the list's records. It returns a status text, or
     * null when the chooser was left without a choice.
     */
    private String exportImport(String mode) throws Exception {
        String status = null;
        String directorySelected = null;
        String fileUrl = null;
        String urlPrefix = "file://";
        String extension = ".txt";
        boolean export = mode == "Export";
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Caps free memory before the int cast, so a large value cannot wrap negative.
        if (freeMemory > Integer.MAX_VALUE) {
            freeMemory = Integer.MAX_VALUE;
        }
        // Buffer is half the free memory, at most 64 KiB; for example 100000 bytes free gives
        // 50000.
        int bufferSize = Math.min((int) freeMemory / 2, 65536);
        String listName = getSelectedListName((List) currentScreen);
        String listStoreName = toStoreName(listName);
        StringBuffer fieldName = new StringBuffer();
        // The file name is the list name with spaces removed; "My List" becomes "MyList.txt".
        for (int i = 0; i < listName.length(); i++) {

            char ch = listName.charAt(i);

            if (ch != ' ') {
                fieldName.append(ch);
            }
        }
        String exportName = fieldName.toString();
        String fileName = exportName + extension;
        ItemSerializer serializer = 
            new DefinitionSerializer(listTemplates, defaultItems);
        ChunkedRecordStore listStore = new ChunkedRecordStore(midlet, listStoreName, 
            (byte) -1);
        // Access mode 2 is set before the RecordSetBase wraps this store for reading and writing
        // here.
        listStore.setMode(2);
        // Opening is bounded by maxRecords, as for the browser.
        RecordSetBase dataStore = new RecordSetBase(listStore, serializer, maxRecords);
        FileChooser chooser = new FileChooser(this, lastExportPath, null, export);
        String chooserTitle = "Select " + (export ? "directory" : "file");
        chooser.setTitle(chooserTitle);
        display.openScreen(chooser, chooserTitle);
        FileConnection conn = null;
        directorySelected = chooser.getPath();
        fileUrl = chooser.getURL();
        // The directory matters for export and the file URL for import; without the one needed,
        // nothing is done and the method returns null.
        if ((export && directorySelected != null) || (!export && fileUrl != null)) {
            try {
                dataStore.getAccessFlags();
                String[] labels = serializer.getLabels();
                Item[] values = serializer.createItemCopies();
                if (export) {
                    if (directorySelected == null) {
                        status = "No directory selected";
                    } else {
                        conn = (FileConnection) Connector.open(urlPrefix 
                            + directorySelected + fileName, Connector.READ_WRITE);
                        String taskName = mode + " " + listName 
                            + " to file: " + fileName;

                        boolean proceed;

                        // An existing file is deleted only after overwrite is confirmed; declining
                        // throws a cancel exception.
                        if (conn.exists()) {
                            proceed = confirm(mode, taskName + "\nOverwrite existing file?");
                            if (proceed) {
                                conn.delete();
                            }
                        } else {
                            proceed = confirm(mode, taskName + "?");
                        }
                        if (!proceed) {
                            throw new Exception(mode + " cancelled");
                        }
                        conn.create();
                        OutputStreamWriter osw = null;
                        
                        try {
                            OutputStream os = conn.openOutputStream();
                            OutputStream pos = new BufferingOutputStream(os, bufferSize);
                            try {
                                // Falls back to the platform default encoding when UTF-8 is not
                                // supported.
                                osw = new OutputStreamWriter(pos, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {
                                osw = new OutputStreamWriter(pos);
                            }
                            // The first line holds the field labels joined by tabs, which the
                            // import header check compares against.
                            String headings = serializer.joinLabels('\t');
                            osw.write(headings + '\n');
                            StringItem itemsValue = 
                                createStatusItem(mode);
                            int recordsDone = 0;
                            Enumeration all = 
                                dataStore.enumerate(null, new ZeroComparator());
                            // Records are written one tab-joined line each; a record id that is no
                            // longer valid is skipped.
                            while (all.hasMoreElements()) {
                                Object id = all.nextElement();
                                try {
                                    dataStore.loadRecord(id, serializer, values);
                                    String transText = 
                                        ItemSerializer.joinValues(values, '\t');
                                    osw.write(transText + '\n');
                                    recordsDone++;
                                    // The counter updates every 10 records to limit screen
                                    // updates.
                                    if (recordsDone % 10 == 0) {
                                        itemsValue.setText("" + recordsDone);
                                    }
                                } catch (InvalidRecordIDException ignored) {
                                }
                            }

                            osw.flush();
                            status = listName  + " exported ok";
                        } finally {
                            if (osw != null) {
                                try {
                                    osw.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } else {
                    if (fileUrl == null) {
                        status = "No file selected";
                    } else {
                        conn = (FileConnection) Connector.open(fileUrl,
                            Connector.READ);
                        String chosenName = conn.getName();
                        String chosenLC = chosenName.toLowerCase();
                        String expectedLC = fileName.toLowerCase();
                        String expectedBaseLC = exportName.toLowerCase();
                        String fullPrompt = "Import " + listName + " from " 
                            + chosenName + "?";
                        // The file must be the expected name, case-insensitively; when the list
                        // limit is unlimited, a name starting with the base name is also accepted.
                        // For example, list "My List" accepts "mylist.txt" always and
                        // "MyList2.txt" only with unlimited lists.
                        if (!chosenLC.equals(expectedLC) 
                            && (maxLists != Integer.MAX_VALUE 
                                || chosenLC.indexOf(expectedBaseLC) != 0)) {
                            String suffix = "";
                            int n = chosenName.indexOf('.');
                            // Suggests a list named after the part of the file name before the
                            // first dot.
                            if (n > 0) {
                                suffix = "\nIf you want to import this file, first create a new list with the same name, eg. "
                                    + chosenName.substring(0, n);
                            }
                            throw new Exception("Incorrect file name " + chosenName
                                + " for list " + listName + ", expected name is " + fileName + suffix);
                        }
                        boolean proceed = confirm(mode, fullPrompt);
                        if (!proceed) {
                            throw new Exception(mode + " cancelled");
                        }
                        // First pass checks the file, second pass imports it
                        for (int passIndex = 0; passIndex < 2; passIndex++) {
                            // Each pass reopens the input stream, so the file is read from the
                            // start both times.
                            InputStreamReader isr = null;
                            try {
                                InputStream is = conn.openInputStream();
                                InputStream pis = new BufferingInputStream(is, bufferSize);

                                try {
                                    isr = new InputStreamReader(pis, "UTF-8");
                                } catch (UnsupportedEncodingException ex) {
                                    isr = new InputStreamReader(pis);
                                }
                                // The header is read up to the first CR, LF or end of file.
                                fieldName.setLength(0);
                                int b;
                                while ((b = isr.read()) != -1
                                    && b != '\r' && b != '\n') {
                                    fieldName.append((char) b);
                                }
                                String sample = fieldName.toString();
                                CsvLine fields = new CsvLine(sample, '\t');
                                // A blank header field is accepted; any other must equal the
                                // template label ignoring case, otherwise the import stops with
                                // both headings shown, tabs shown as '|'.
                                for (int i = 0; i < labels.length; i++) {
                                    String field = (String) fields.elementAt(i);
                                    if (field.trim().length() != 0
                                        && !labels[i].toLowerCase().equals(field.toLowerCase())) {
                                        sample = sample.replace('\t', '|');
                                        throw new Exception("First record in " + chosenName + " " + '\n'
                                            + '(' + sample + ')' + " " + '\n'
                                            + "does not match field headings in list: " + listName + '\n' 
                                            + '(' + serializer.joinLabels('|') + ')' + '\n'
                                            + "Try a different list type or choose a different file to import");
                                    }
                                }
                                // Existing records are deleted only in the second pass and after a
                                // further confirmation, so a file that fails to parse in pass 0
                                // leaves the list unchanged.
                                if (passIndex == 1) {
                                    // Overall OK, so clear list before re-import
                                    proceed = confirm(mode, "Replace existing " + listName + "?");
                                    if (proceed) {
                                        dataStore.deleteAll();
                                    } else {
                                        throw new Exception(mode + " cancelled");
                                    }
                                }
                                /*
                                 * Start import of data
                                 */
                                fieldName.setLength(0);
                                StringItem itemsValue = 
                                    createStatusItem(passIndex == 0 ? "File check" : mode);
                                int recordsDone = 0;
                                // A header ended by end of file means there are no data lines to
                                // read.
                                if (b != -1) {
                                    // Lines holding only tabs and spaces are skipped, so CRLF
                                    // endings and blank lines add no empty records.
                                    boolean nonWhite = false;
                                    while ((b = isr.read()) != -1) {
                                        // Each non-blank line is parsed in both passes, so a bad
                                        // line throws during the check pass, before anything is
                                        // deleted.
                                        if (b == '\r' || b == '\n') {
                                            if (nonWhite) {

                                                serializer.parseRecord(fieldName.toString(), '\t', values);
                                                if (passIndex == 1) {
                                                    dataStore.addRecord(serializer, values);
                                                }
                                                recordsDone++;
                                                if (recordsDone % 10 == 0) {
                                                    itemsValue.setText("" + recordsDone);
                                                }
                                                nonWhite = false;
                                            }
                                            fieldName.setLength(0);
                                        } else {
                                            fieldName.append((char) b);
                                            if (b != '\t' && b != ' ') {
                                                nonWhite = true;
                                            }
                                        }
                                    }
                                    // Handles a last line that has no line ending.
                                    if (nonWhite) {
                                        serializer.parseRecord(fieldName.toString(), '\t', values);
                                        if (passIndex == 1) {
                                            dataStore.addRecord(serializer, values);
                                        }
                                    }
                                    if (passIndex == 1) {
                                        status = listName + " imported ok";
                                    }
                                }
                            } finally {
                                if (isr != null) {
                                    try {
                                        isr.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                // Remembers the chooser path for the next export or import.
                lastExportPath = directorySelected;
            } finally {
                // The record set is closed even after a cancel or error; the file connection is
                // closed only if it was opened.
                dataStore.close();
                if (conn != null) {
                    conn.close();
                }
            }
        }
        return status;
        
    }
    
    /**
     * Shows a screen with the job title and a "Records" counter starting at "0", returning the
     * counter item so the loops can update it.
     */
    private StringItem createStatusItem(String title) {
        StringItem statusValue = 
            new StringItem("Records", "0");
        app.UiElement statusGroup = new app.UiElement(null, 
            new Item[]{
                new StringItem(title + " status", null),
                statusValue,
            });
        display.showScreen(statusGroup);
        return statusValue;
    }
    /**
     * Resource folder prefix for the check images and the logo.
     */
    private static final String LM_PATH = "/images/";
    }
