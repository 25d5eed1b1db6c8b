/*
 * Keeps an application's licence state in a record store, shows the licence screens and runs the
 * worker thread that drives the user interface. A full startApp reads the licence bytes from
 * record 1, or record 4 if that fails, works out the days left, queues startup messages and starts
 * a worker running run(). Each pass of run() calls tick, which acts on state: 1 normal, 2 restart,
 * 3 engineer mode, 7 licence menu, 10 uninstall. handleEvent builds screen content by title, and
 * describe handles the chosen command, either decoding an entered key through decodeKey and
 * applyCommand or asking for one over HTTP through requestKey and sendRegistration. licenceData,
 * state, refreshNeeded and pendingMessages are shared between the screen callbacks and the worker,
 * and saveRecords writes the licence bytes back to records 1 and 4.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.UiElement;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Application lifecycle controller and licence management.
 */
public abstract class LicenceManager implements ScreenListener, Runnable {
	private static String[] codeTable = null;
	/**
	 * Pause passed to tick on every worker pass, and the sleep used while stopped or while
	 * autoStart is set.
	 */
	private static int idleSleepMs = 1000;

	/**
	 * Credentials stored in record 3. They are read lazily by loadCredentials, and a null email
	 * means they have not been loaded yet.
	 */
	private String purchaseReference;
	private String licenceKey;
	private String email = null;
	/**
	 * Set whenever the credentials change; saveCredentials writes record 3 only while this is
	 * true.
	 */
	private boolean recordDirty = false;
	/**
	 * Set by tick once the licence has expired; handleEvent then leaves Back off the licence menu.
	 */
	private boolean licenceExpired;
	/**
	 * Day number of the last remote check, so tick runs at most one check per day.
	 */
	private int lastCheckDay = 0;
	/**
	 * While true, startApp queues no licence alerts and the next tick runs checkRemote.
	 */
	private boolean checkDue = false;
	/**
	 * While true, tick only sleeps; startApp clears it.
	 */
	private boolean autoStart = false;

	/**
	 * 1 when the platform property contains "sonyericsson", otherwise 2.
	 */
	private static int platformType;
	private static final Command exitCommand;
	private static final Command aboutCommand;
	public static final Command okCommand;
	private static Command noCommand;
	public static final Command backCommand;
	private static final Command licenceMenuCommand;
	private static Command resetCommand;
	/**
	 * Offered in the main menu only when isRequired returns true.
	 */
	private Command upgradeCommand = new Command("Upgrade",
		Command.SCREEN, 21);

	/**
	 * Shared by every formatDate call, which locks on it while the fields are read.
	 */
	private static Calendar calendar;
	/**
	 * Maps a resource name to its Image, filled by loadImage.
	 */
	private static Hashtable imageCache;
	private static final CodeGenerator keyHelper;

	private InfoScreenBuilder aboutScreen;
	/**
	 * Times of the last four About requests, oldest first, used to detect four requests within a
	 * minute.
	 */
	private long[] aboutTimes = new long[4];
	protected CommandSet display;
	/**
	 * When true, the worker rebuilds and shows the main screen on its next pass.
	 */
	protected boolean refreshNeeded;
	/**
	 * Maps a store name to its open RecordStore; readRecord, writeRecord and closeStore find
	 * stores here, and destroy closes each one.
	 */
	private Hashtable recordStores = new Hashtable();
	protected String rsSuffix = " RS";
	protected String ersSuffix = "ERS";

	/**
	 * Name of the licence store, the app name followed by ersSuffix.
	 */
	private String recordName;
	/**
	 * Licence bytes, read and written little endian: marker at 0, revision at 1-2, creation time
	 * at 3-10, type at 15, device checksum at 16-19, last message time at 20-27, expiry day at
	 * 29-30, uninstall code at 31-34, licence kind at 35, last request day at 36-37, random filler
	 * from 40.
	 */
	private byte[] licenceData;
	private boolean shutdownFlag = false;
	/** Cached device code derived from the stored init code */
	private int deviceCodeCache;
	/**
	 * Title and message pairs shown by tick in state 1. A full startApp creates this list, so
	 * queueMessage must not be called before then.
	 */
	private Vector pendingMessages;
	/**
	 * Expiry day minus today; zero or negative once the expiry day is reached.
	 */
	private int daysLeft;
	private boolean updateRequired;
	private long demoEndTime;
	/**
	 * Wait after an invalid key or a failed request. It grows by half on each failure up to 60000
	 * and goes back to 2000 on success, so 2000, 3000, 4500, 6750 and so on.
	 */
	private int invalidDelayMs = 2000;

	/** Worker thread - null unless started and not yet stopped. */
	private Thread worker;
	/**
	 * Worker state read by tick; see the states listed there.
	 */
	protected int state = 1;
	/**
	 * run idles in 50 ms steps until this is true. checkPeriodic clears it during a start and sets
	 * it again in a finally block.
	 */
	private boolean wakeReady = false;
	/**
	 * Time of the last full start, used by checkPeriodic to allow at most one full reload a day.
	 */
	private long lastStartMs = 0L;
	private boolean stopped;
	protected boolean ready = false;
	/** Device unique identifier */
	private String deviceId;
	public static int choiceType;
	private boolean checkedFlag = false;
	/**
	 * Kept equal to licenceData[15] by every method that changes it.
	 */
	protected byte licenceType = 0;
	protected PlatformHost midlet;
	private Alert alert = null;

	/**
	 * Entry widgets created by handleEvent and read by describe, so describe may read them only
	 * after handleEvent has built that screen.
	 */
	private TextField licenceField;
	private TextField referenceField;
	private TextField emailField;
	private List licenceList;

	static {
		// Messages are looked up by number through MessageTable.get, and this table is installed
		// as the shared instance before any instance code runs.
		MessageTable table = new MessageTable();
		table.put(1, "Error");
		table.put(1010,
			"Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
		table.put(10, "Service unavailable, please try later");
		table.put(32, "Registration failed to process your details, please contact vendor");
		table.put(3207,
			"Network access permission was denied. We can not issue licence keys directly to your phone, without network access. You may send a request by email instead.");
		table.put(3251, "Temporary licence key issued");
		table.put(3201, "Licence has expired or has been installed on another device, please contact vendor");
		table.put(3204, "Bad licence code");
		table.put(3205, "Missing purchase reference");
		table.put(3252, "A temporary licence has already been issued");
		table.put(3203, "Registration for this product is not possible, please contact vendor");
		table.put(3202, "Email address must be the same as that used for purchase");
		table.put(3208, "Invalid Phone Code");
		table.put(3260, "Please enter your email address");
		table.put(3253, "and your Purchase Reference.");
		table.put(3261, "if you would like a trial key to be sent to you");
		table.put(3263, "Press OK to get your anonymous free trial key");
		table.put(3262, "You can also request a key at");
		table.put(3254, "Full licences can be purchased from");
		table.put(3255,
			"This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");
		table.put(3257, "A temporary licence has been issued pending completion of purchase");
		table.put(3206, "Purchase not completed successfully");
		table.put(3258, "Licence key issued");
		table.put(3259, "Licence key reissued");
		table.put(3266, "Licence status updated");
		table.put(3264,
			"The trial period has ended and we hope that you have found this usefull. We do not provide free applications, but instead charge a fee, kept to a small fraction of the cost of a mobile phone device or phone operator payment plan. This enables us to continually improve our products, provide support for new devices and develop new applications.");
		table.put(3265, "Update to full version now?");
		table.put(34, "");
		table.put(39, "");
		table.put(3901, "Please visit our shop");
		table.put(3902, "Please contact vendor");
		table.put(3903, "by email to");
		table.put(3904, "Please check your email and follow the instructions given");
		MessageTable.instance = table;

		platformType = 2;
		// A Sony Ericsson platform string gives platformType 1, and any other value or a missing
		// property keeps 2.
		String platform = System.getProperty("microedition.platform");
		if (platform != null
			&& platform.toLowerCase().indexOf("sonyericsson") >= 0) {
			platformType = 1;
		}
		exitCommand = new Command("Exit",
			Command.BACK, 3);
		aboutCommand = new Command("About",
			Command.HELP, 31);
		okCommand = CommandSet.OK;
		new Command("Yes", Command.OK, 1);
		noCommand = new Command("No",
			Command.CANCEL, 1);
		backCommand = CommandSet.BACK;
		new Command("Setup", Command.SCREEN, 20);
		licenceMenuCommand = new Command(
			"Licence Menu", Command.SCREEN, 21);
		new Command("Uninstall Licence", Command.SCREEN, 21);
		resetCommand = new Command(
			"Reset to defaults", Command.HELP, 25);
		new Command("Lock", Command.SCREEN, 20);
		new Command("Unlock", Command.SCREEN, 1);
		new Command("Unlock", platformType, 1);
		calendar = Calendar.getInstance();
		imageCache = new Hashtable();
		keyHelper = new CodeGenerator();
		choiceType = Choice.EXCLUSIVE;
	}

	private LicenceManager() {
	}

	public final PlatformHost getPlatform() {
		return midlet;
	}

	/**
	 * recordName must be set before startApp opens the store; the help text for the licence menu
	 * is registered here.
	 */
	protected LicenceManager(PlatformHost midlet) {
		this.midlet = midlet;
		recordName = getAppName() + ersSuffix;
		this.display = CommandSet.forListener(this);
		aboutScreen = new InfoScreenBuilder(this, this.midlet.isColor());
		display.addHelp("Licence Menu", MessageTable.get(3255));
		// A failure while reading the app name is shown and then rethrown by reportError.
		try {
			getAppName();
		} catch (Throwable e) {
			reportError("load", e);
		}
	}

	/**
	 * Adds a line only when a licence kind is set and 0 < daysLeft < 3650. The end date is now
	 * plus daysLeft days; the long cast is needed because 30 days is 2,592,000,000 ms, which is
	 * more than an int can hold.
	 */
	public final void addLicensedUntil(Vector lines) {
		if (licenceData[35] > 0 && daysLeft < 3650
			&& daysLeft > 0) {
			Date date = new Date();
			date.setTime(date.getTime() + ((long) daysLeft) * 86400000);
			lines.addElement("\nLicensed until "
				+ date);
		}
	}

	public final boolean destroy(boolean q) {
		// Clearing worker ends the run loop, which keeps going only while worker is the current
		// thread.
		worker = null;
		try {
			saveRecords();

			Enumeration e = recordStores.keys();
			while (e.hasMoreElements()) {
				closeStore((String) e.nextElement());
			}
			display.setListener(null);
		} catch (Error ex) {
		}
		return true;
	}

	/**
	 * Saves only while a store is open and the work has not been stopped. The licence bytes and
	 * the subclass data are saved in separate try blocks, so a failure in one does not stop the
	 * other.
	 */
	private void saveRecords() {
		if (recordStores.size() != 0 && !stopped) {
			try {
				writeLicence();
			} catch (Exception e) {
				display.showStatus("Save ERS failed");
				e.printStackTrace();
			}
			try {
				onSave();
			} catch (Exception e) {
				display.showStatus("Save RS failed");
				e.printStackTrace();
			}
		}
	}

	private void writeLicence() throws RecordStoreException {
		if (licenceData != null) {
			// Fill the tail of the licence data with random bytes
			Random rand = new Random();
			int rdm;
			int changeCount;
			// rdm is made non-negative before the step is taken, so each step is 0 to 7 bytes and
			// a step of 0 refills the same byte. An even rdm writes 0; an odd one writes its low
			// byte.
			for (int i = 40; i < licenceData.length; i += rdm % 8) {
				rdm = rand.nextInt();
				changeCount = (rdm % 2) == 0 ? 0 : rdm;
				licenceData[i] = (byte) changeCount;
				rdm = rdm < 0 ? -rdm : rdm;
			}

			// The bytes are wrapped in an Envelope with a random id before EnvelopeCodec
			// serializes them.
			Envelope envelope = new Envelope(new Random().nextLong(),
				licenceData);
			byte[] data = new EnvelopeCodec().serialize(envelope);
			RecordStoreException throwable = null;
			// The licence data is kept in records 1 and 4
			int[] revs = new int[] {
				1, 4
			};
			// throwable is reset after each successful write, so an exception is rethrown only
			// when the last write, record 4, fails.
			for (int i = 0; i < revs.length; ++i) {
				try {
					writeRecord(recordName, revs[i], data);
					throwable = null;
				} catch (RecordStoreException ex) {
					throwable = ex;
				}
			}
			if (throwable != null) {
				throw throwable;
			}
		}
	}

	protected void e() {
	}

	/**
	 * Hook for subclass data, called by saveRecords after the licence bytes are written.
	 */
	protected void onSave() throws RecordStoreException {
	}

	/**
	 * @see PlatformHost#openRecordStore(String, boolean)
	 */
	protected final RecordStore openRecordStore(String name, boolean create)
		throws RecordStoreException {
		// Registers the store under its name so the other record methods can find it; opening the
		// same name again replaces the entry.
		RecordStore r = midlet.openRecordStore(name, create);
		recordStores.put(name, r);
		return r;
	}

	protected final RecordStore openStoreFlags(String name, boolean create, boolean shared, boolean writable)
		throws RecordStoreException {
		RecordStore r = midlet.openRecordStoreOptions(name, create, shared, writable);
		recordStores.put(name, r);
		return r;
	}

	/**
	 * @see PlatformHost#openRecordStore(String, String, String)
	 */
	protected final RecordStore openRecordStore(String name,
		String vendor, String suite) throws RecordStoreException {
		RecordStore r = midlet.openRecordStore(name, vendor,
			suite);
		recordStores.put(name, r);
		return r;
	}

	/**
	 * Works only for stores opened through this class, and a store that is not known throws
	 * RecordStoreNotOpenException.
	 */
	public final byte[] readRecord(String recordName, int recordId)
		throws RecordStoreException {
		RecordStore recordStore = getStore(recordName);
		if (recordStore == null) {
			throw new RecordStoreNotOpenException(recordName
				+ " not yet open");
		}
		return recordStore.getRecord(recordId);
	}

	/**
	 * @param recordId record to write, or -1 to add the next one
	 */
	public final void writeRecord(
		String recordName, int recordId, byte[] data)
		throws RecordStoreException {
		RecordStore recordStore = getStore(recordName);
		if (recordStore == null) {
			throw new RecordStoreNotOpenException(recordName
				+ " not known to midlet");
		}

		LicenceManager.writeRecordTo(recordStore, recordId, data);
	}

	/**
	 * Keeps record ids fixed by padding. With a next id of 2 and an index of 4, empty records 2
	 * and 3 are added and the data becomes record 4. An index of -1 appends, an index below the
	 * next id overwrites that record, and null data is stored with length 0.
	 */
	public static void writeRecordTo(RecordStore recordStore,
		int index, byte[] data) throws RecordStoreException {
		int lengthDn = 0;
		if (data != null) {
			lengthDn = data.length;
		}

		int next = recordStore.getNextRecordID();
		if (index == -1) {
			index = next;
		}

		if (next <= index) {
			// Pad with empty records up to the requested id
			while (next < index) {
				recordStore.addRecord(null, 0, 0);
				++next;
			}

			recordStore.addRecord(data, 0, lengthDn);
		} else {
			recordStore.setRecord(index, data, 0, lengthDn);
		}
	}

	/** Called on reset to defaults */
	protected void onReset() {}

	protected final RecordStore getStore(String recordName) {
		return (RecordStore) recordStores.get(recordName);
	}

	/**
	 * Errors while closing are ignored, and the entry is removed in either case.
	 */
	protected final void closeStore(String recordName) {
		RecordStore recordStore = getStore(recordName);
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			recordStores.remove(recordName);
		}
	}

	/**
	 * A call within 24 hours of the last full start does a quick start that only refreshes the
	 * display and starts a new worker. lastStartMs starts at 0, so the first call always does a
	 * full start.
	 */
	public final void checkPeriodic() {
		try {
			wakeReady = false;
			long now = System.currentTimeMillis();
			// Full start at most once a day
			boolean onceOnly = now <= lastStartMs + 86400000L;
			startApp(onceOnly);
			if (!onceOnly) {
				lastStartMs = now;
			}
		} finally {
			wakeReady = true;
		}
	}

	/**
	 * q true means a quick start: no status text, no reload of licence bytes and no new messages.
	 */
	public void startApp(boolean q) {
		if (!q) {
			display.showStatus("Loading");
		}

		autoStart = false;

		// refresh may hand back a different CommandSet, so both the field and its listener are set
		// again.
		display = display.refresh();
		display.setListener(this);
		String alerts = null;

		if (!q) {
			pendingMessages = new Vector();
			byte[] insLicence = null;
			// Record 1 is tried first and record 4 is used if that fails; if neither can be read,
			// insLicence stays null and initLicenceData builds fresh bytes.
			try {
				RecordStore recordStore = openRecordStore(recordName,
					true);
				try {
					try {
						insLicence = recordStore.getRecord(1);
					} catch (RecordStoreException ex) {
						insLicence = recordStore.getRecord(4);
					}
				} catch (RecordStoreException ex) {
					display.showStatus("Initializing");
				}
			} catch (RecordStoreException e) {
				queueMessage("Information",
					"Create ERS failed - " + e);
			}

			licenceData = initLicenceData(insLicence);
		}

		if (!q) {
			updateRequired = false;
			// An expiry of 0 means none has been stored, and computeDay(1) then stores absolute
			// day 1. With today at day 20000, that makes daysLeft -19999, which isExpired treats
			// as expired.
			int expiry = (int) readLong(licenceData, 29, 2);
			if (expiry == 0) {
				expiry = computeDay(1, licenceData);
			}
			daysLeft = expiry - today();
			byte flagBits = licenceData[35];

			// daysLeft from 0 down to -2 asks for a licence, daysLeft 1 to 6 warns unless the kind
			// byte is 2 (so 1 gives "1 day." and 3 gives "3 days."), and later expiries warn only
			// while unlicensed.
			if (!checkDue) {
				if (daysLeft <= 0) {
					updateRequired = false;
					if (!isExpired()) {
						alerts = "To continue using this application, a licence is required.";
					}
				} else if (daysLeft < 7) {
					if (flagBits != 2) {
						alerts = "This application will stop working in "
							+ daysLeft
							+ " day"
							+ (daysLeft == 1 ? "."
								: "s.");
					}
				} else if (!isLicensed()) {
					alerts = unlicensedMessage();
				}
			}

			if (alerts != null) {
				queueMessage(
					"Information",
					new Object[] {
					alerts + "\n\nLicences can be obtained from ",
					new Integer(3401),
					"http://shop.example/shop.html"
				});
			}

			// The licence type kept in byte 15 is loaded into the field that the rest of the code
			// reads.
			licenceType = licenceData[15];

			// The last message time falls back to the creation time. The upgrade reminder is
			// queued only when that time is more than 90 days ago and no other message is waiting.
			if (isRequired()) {
				long last = readLong(licenceData, 20, 8);
				if (last == 0) {
					last = readLong(licenceData, 3, 8);
				}
				if (System.currentTimeMillis()
					- last > 86400000L * 90 && pendingMessages.size() == 0) {
					String upgradeText = getUpgradeMessage();
					CommandSet.log(upgradeText);
					queueMessage("Information",
						upgradeText);
				}
			}
		}
		state = 1;
		stopped = false;

		// Each start makes a new worker; any older thread stops at its next loop check because it
		// is no longer worker.
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Returns without reading when email is loaded but licenceKey is null. Otherwise the record is
	 * read only while email is null.
	 */
	private void loadCredentials() {
		if (licenceKey == null || email == null) {
			if (email != null) {
				return;
			}
		}
		if (email == null) {
			try {
				// Record 3 is split at fixed offsets: reference 0-19, key 20-63, email 64 onward.
				// trim drops the zero padding written by saveCredentials.
				String stored = new String(readRecord(recordName, 3));
				purchaseReference = stored.substring(0, 20).trim();
				licenceKey = stored.substring(20, 64).trim();
				email = stored.substring(64).trim();
			} catch (Exception e) {
				// Any failure, such as a missing record, leaves empty strings, so callers can use
				// length() without null checks.
				purchaseReference = "";
				email = "";
				licenceKey = "";
			}
		}
	}

	/**
	 * The 128-byte record leaves unused bytes as zero. A value too long for its slot makes
	 * arraycopy throw; the exception is ignored and recordDirty stays set.
	 */
	private void saveCredentials() {
		if (recordDirty) {
			try {
				// Reference at 0, licence key at 20, email at 64
				byte[] data = new byte[128];
				if (purchaseReference != null) {
					byte[] bytes = purchaseReference.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 0, bytes.length);
				}
				if (licenceKey != null) {
					byte[] bytes = licenceKey.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 20, bytes.length);
				}
				if (email != null) {
					byte[] bytes = email.getBytes("UTF-8");
					System.arraycopy(bytes, 0, data, 64, bytes.length);
				}
				writeRecord(recordName, 3, data);
				recordDirty = false;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hook that gates the 90-day upgrade reminder and the Upgrade menu item.
	 */
	public boolean isRequired() {
		return false;
	}

	/**
	 * Licence type applied by the bare "u" key command.
	 */
	public byte defaultLicenceType() {
		return 127;
	}

	/**
	 * Uses the last segment of the app name in lower case, so "a.b.Notes" gives "notes".
	 */
	public String getUpgradeMessage() {
		String s = midlet.getAppName();

		return "Please visit http://shop.example/shop/"
			+ s.substring(s.lastIndexOf('.') + 1).toLowerCase()
			+ "upg.html for upgrade information";
	}

	/**
	 * Allows a grace of 3 days: daysLeft -2 is not expired and -3 is.
	 */
	public final boolean isExpired() {
		return daysLeft + 3 <= 0;
	}

	/**
	 * True only when a licence kind is set in byte 35 and the grace period has not run out.
	 */
	protected final boolean isLicensed() {
		boolean licensed = licenceData[35] > 0;
		return licensed & !isExpired();
	}

	protected String unlicensedMessage() {
		return "This application is not yet licenced. Functionality may be restricted.";
	}

	/**
	 * Interval in days between remote status checks; 0 turns them off in tick.
	 */
	protected int checkIntervalDays() {
		return 0;
	}

	/**
	 * Passed into the device profile key before a registration is sent.
	 */
	protected String getExtraInfo() {
		return null;
	}

	/**
	 * With null input, builds fresh 100-byte data. Saved input is unwrapped from its Envelope. If
	 * unwrapping fails, the raw bytes are kept when byte 0 holds the marker value 118 and are
	 * rebuilt otherwise.
	 */
	private byte[] initLicenceData(byte[] saved) {
		if (saved == null) {
			saved = new byte[100];
			// must be non-zero
			writeLong(118, saved, 0, 1);
			writeLong(3, saved, 1, 2);
			writeLong(0, saved, 11, 4);
			writeLong(System.currentTimeMillis(), saved, 3, 8);
			saved[39] = 1;
			// Device checksum goes to bytes 16-19, the source of the phone code.
			stampLicence(saved);
			licenceData = saved;
			logInit("IslColdValue");
		} else {
			try {
				EnvelopeCodec rc = new EnvelopeCodec();
				Envelope envelope = (Envelope) rc.deserialize(saved);
				saved = (byte[]) envelope.getValue();
			} catch (Exception e) {
				int trace = (int) readLong(saved, 0, 1);
				if (trace != 118) {
					saved = initLicenceData(null);
				}
			}

			int rev = (int) readLong(saved, 1, 2);
			if (rev < 2) {
				initLicenceData(null);
			} else {
				// The revision field is rewritten as 3 on every warm load.
				writeLong(3, saved, 1, 2);
			}

			licenceData = saved;
			logInit("IslWarmValue");
		}

		return saved;
	}

	/**
	 * Keeps the field and byte 15 the same.
	 */
	protected final void setLicenceType(byte type) {
		licenceType = type;
		licenceData[15] = type;
	}

	/**
	 * When the named system property is set, its value is queued as a message for tick to show.
	 */
	private void logInit(String name) {
		String vendorCode = System.getProperty(name);
		if (vendorCode != null) {
			try {
				queueMessage("2475475", vendorCode);
			} catch (Exception e) {
				queueMessage("", "Invalid Initialization code 1");
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Days since the epoch in UTC; 1,728,000,000,000 ms gives day 20000.
	 */
	private static int today() {
		return (int) (System.currentTimeMillis() / 86400000L);
	}

	/** Positive values are an absolute day, zero or negative are relative to today */
	private int computeDay(int dayOfExpiry, byte[] insLicence) {
		int today = today();

		int expiry;
		if (dayOfExpiry <= 0) {
			expiry = today - dayOfExpiry;
		} else {
			expiry = dayOfExpiry;
		}

		writeLong(expiry, insLicence, 29, 2);
		daysLeft = expiry - today;
		return expiry;
	}

	/**
	 * Runs only once until the next start, since stopped also keeps saveRecords from saving again.
	 */
	public final void shutdownWork() {
		if (!stopped) {
			saveRecords();
			display.refresh();
			stopped = true;
		}
	}

	public final boolean isStopped() {
		return stopped;
	}

	/**
	 * Clearing worker ends the current loop. checkPeriodic then reloads the licence only if the
	 * last full start was more than a day ago, and otherwise just starts a new worker.
	 */
	private void restart() {
		worker = null;
		display.showStatus("Restarting");
		shutdownWork();
		try {
			checkPeriodic();
		} catch (Throwable ex) {
			reportError("restart", ex);
		}
	}

	protected final Vector buildMenu() {
		Vector menu = new Vector();
		addMenuCommands(menu);
		return menu;
	}

	/**
	 * The licence menu is offered while unlicensed or with fewer than 14 days left.
	 */
	protected void addMenuCommands(Vector menu) {
		menu.addElement(aboutCommand);
		if (isRequired()) {
			menu.addElement(upgradeCommand);
		}
		if (!isLicensed() || daysLeft < 14) {
			menu.addElement(licenceMenuCommand);
		}
		menu.addElement(exitCommand);
		menu.addElement(resetCommand);
	}

	/**
	 * Labels and titles are compared with ==, so they must be the same string constants used where
	 * the commands and screens are built. The returned card name tells the caller which screen
	 * comes next.
	 */
	public String describe(UiElement item) throws Exception {
		String nextCard = null;
		String command = item.commandLabel;
		String title = item.title;
		if (command == "Exit") {
			exitApp();
			state = 1;
		} else if (item.command == CommandSet.START) {
			Item selItem = item.item;
			if (selItem != null && selItem instanceof StringItem) {
				String select = ((StringItem) selItem).getText();
				if (midlet.platformRequest(select)) {
					exitApp();
				}
			}
		} else if (command == "Uninstall Licence") {
			uninstallLicence();
		} else if (command == "Stop Demo") {
			demoEndTime = 0;
		} else if (command == "Reset to defaults") {
			// Choosing OK runs onReset and sets state 2, so the next tick restarts the app.
			if (confirm(
				"Reset to defaults",
				"Do you want to reset all settings?")) {
				display.showStatus(null);
				onReset();
				state = 2;
			} else {
				state = 1;
			}
		} else if (command == "Setup") {
			refreshNeeded = true;
		} else if (title == "Licence Menu"
			&& (command == "OK" || item.command == List.SELECT_COMMAND)) {
			String s = licenceList.getString(licenceList.getSelectedIndex());
			nextCard = s;

			loadCredentials();
			if (s != "Set Licence Key" && licenceKey.length() > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append(MessageTable.get(3252) + "\n");
				sb.append(MessageTable.get(3904) + "\n\n");

				sb.append("Set Licence Key?");
				nextCard = display.ask("Licence Menu",
					sb.toString(),
					new Object[] {
					"Set Licence Key", s
				}).getLabel();
			}
		} else if (((title == "Engineer Mode"
			|| title == "Set Licence Key"
			|| title == "Upgrade") && command == "OK")) {
			String label = licenceField.getLabel();
			String enc = licenceField.getString();
			if (enc.length() == 0) {
				nextCard = "Back";
			} else {
				// A numeric entry matching the stored key's checksum stands in for the key. With
				// the default salt "?", hashCode is 63, so the salt is 63 % 47547 & 0xffff = 63.
				if (title == "Set Licence Key") {
					try {
						// A short numeric entry may confirm the stored licence key
						int key = Integer.parseInt(enc);
						loadCredentials();
						if (licenceKey.length() > 0) {
							int salt = getSalt().hashCode() % 47547 & 0xffff;
							if ((CodeGenerator.checksum(salt, licenceKey) & 0xffff) == key) {
								enc = licenceKey;
							}
						}
					} catch (Exception ex) {
					}
				}

				String alerts;
				try {
					alerts = decodeKey(getPhoneCode(), enc);
					invalidDelayMs = 2000;
					// Leave only encoded form
					purchaseReference = "";
					licenceKey = "";
					recordDirty = true;
					saveCredentials();
					// Engineer mode goes back to the previous screen; other titles go to Main and
					// set state 2 to restart.
					if (item.title != "Engineer Mode") {
						state = 2;
						nextCard = "Main";
					} else {
						nextCard = "Back";
					}
					if (alerts == null) {
						alerts = label + " OK";
					}
				} catch (Exception e) {
					alerts = "Invalid " + label + "!\n";
					int dm = invalidDelayMs;
					if (dm > 5000) {
						alerts += "WARNING Invalid entries may damage the application";
					}
					invalidDelayMs = invalidDelayMs * 3 / 2;
					if (invalidDelayMs > 60000) {
						invalidDelayMs = 60000;
					}
					Displayable elm = display.createDisplayable(new UiElement(command,
						alerts));
					// The calling thread shows the error and then sleeps for the whole wait before
					// going back.
					display.setCurrent(8, elm);
					Thread.sleep(dm);
					alerts = null;
					nextCard = "Back";
				}

				if (alerts != null) {
					showMessage(title, alerts);
				}
			}
		} else if (title == "Update Software" && command == "OK") {
			exitApp();
		} else if ((title == "Request Licence Key" || title == "Request Trial Key")
			&& command == "OK") {
			// Changed credentials are saved before the request, so they are kept even if it fails.
			boolean trial = title == "Request Trial Key";
			String newRef = referenceField.getString().trim();
			String newEmail = emailField.getString().trim();
			try {
				if (!newRef.equals(purchaseReference) || !newEmail.equals(email)) {
					purchaseReference = newRef;
					email = newEmail;
					recordDirty = true;
					saveCredentials();
				}
				if (requestKey(trial, 0,
					newEmail,
					"Requesting key")) {
					showMessage(title,
						MessageTable.get(3266));
					restart();
				}
			} catch (Exception e) {
				// The deadline is set before the error is shown, so time spent on the error screen
				// counts toward the wait.
				long resume = System.currentTimeMillis() + invalidDelayMs;
				invalidDelayMs = invalidDelayMs * 3 / 2;
				if (invalidDelayMs > 60000) {
					invalidDelayMs = 60000;
				}
				// A SecurityException means network permission was refused; the app shows the
				// email route and exits.
				if (e instanceof SecurityException) {
					showMessage(
						"Registration",
						new Object[] {
						MessageTable.get(3207),
						MessageTable.get(593086),
						new Integer(3401),
						"http://" + "licensing.example"
					});

					exitApp();
				} else {
					LicenceException licEx = LicenceException.wrap(32, e);
					display.showError("OTA registration",
						licEx);
				}
				int delta = (int) (resume - System.currentTimeMillis());
				if (delta > 0) {
					display.showStatus(null);
					Thread.sleep(delta);
				}
			}
			nextCard = "Back";
		} else {
			// A timeout keeps the current state; any other unhandled command returns to state 1.
			if (command != "Timeout") {
				state = 1;
			}
		}
		return nextCard;
	}

	/**
	 * Runs only when no licence key text is stored. Today is written at bytes 36-37 whether or not
	 * the request works, so the next check interval counts from now.
	 */
	private boolean checkRemote() {
		boolean restarted = false;

		int today = today();

		try {
			loadCredentials();
			if (licenceKey.length() == 0) {
				boolean ok = requestKey(false, 8,
					email,
					"Checking application status");
				writeLong(today, licenceData, 36, 2);
				if (ok) {
					restart();
					restarted = true;
				} else {
					refreshNeeded = true;
				}
			}
		} catch (Exception e) {
			writeLong(today, licenceData, 36, 2);
			refreshNeeded = true;
		}
		return restarted;
	}

	/**
	 * The reply holds the key, any alert text and a mask. With mask bit 0 set, the key is only
	 * stored as text for later entry; otherwise it is decoded at once and true is returned. An
	 * alertMask of 0 shows any alert, and otherwise an alert is shown only when its mask shares a
	 * bit.
	 */
	private boolean requestKey(boolean trial, int alertMask, String target,
		String progressText) throws Exception {
		boolean purchaseKey = false;
		String reference = trial ? "TRIAL" : purchaseReference;

		DeviceProfile profile = getProfile();
		profile.setKey(getExtraInfo());

		String deviceCode = getPhoneCode();

		Integer modelId = new Integer(profile.getEdition());
		String deviceCallNum = profile.getKey();

		String imeiAddress = getDeviceAddress();
		if (imeiAddress == null) {
			imeiAddress = "";
		}

		String ma = System.getProperty("microedition.platform");
		display.showStatus(progressText);

		FieldRecord record = midlet.newFieldRecord();
		record.key = deviceCode;
		record.length = modelId;
		record.value = deviceCallNum;
		record.format = imeiAddress;
		record.title = target;
		record.description = reference;
		record.platform = ma;

		Vector response = sendRegistration(record, progressText);
		String key = (String) response.elementAt(0);
		Object alertText = response.elementAt(1);
		int mask = ((Integer) response.elementAt(2)).intValue();

		if (key != null) {
			if ((mask & 0x01) != 0) {
				licenceKey = key;
				recordDirty = true;
				saveCredentials();
			} else {
				try {
					decodeKey(deviceCode, key);
					purchaseKey = true;
				} catch (Exception e) {
					throw new Exception("OTA registration failure 3");
				}
			}
		}

		if (alertText != null && (alertMask == 0 || (alertMask & mask) != 0)) {
			display.showAlert(new UiElement("Registration", alertText, CommandSet.BACK));
		}
		return purchaseKey;
	}

	/**
	 * The fields are sent inside an Envelope with a random id, and the reply must carry the same
	 * id. The first poll waits 5 s; after that a waiting screen polls once a second for up to 50 s
	 * more, and Cancel stops it.
	 */
	private Vector sendRegistration(FieldRecord record, String progressText)
		throws Exception {
		HttpRequestTask httpTask = new HttpRequestTask();

		Vector clear = new Vector();
		clear.addElement(record.key);
		clear.addElement(record.length);
		clear.addElement(record.value);
		clear.addElement(record.format);
		clear.addElement(record.title);
		clear.addElement(record.description);
		clear.addElement(midlet.getDeviceInfo());

		Envelope message = new Envelope(new Random().nextLong(),
			clear);

		PlatformHost cc = midlet;

		// Header values are followed by the Envelope.
		Vector data = new Vector();
		data.addElement(new Integer(7));
		data.addElement(new Long(DeviceProfile.parseVersion(cc.getVersion())));
		data.addElement(new Byte((byte) 1));
		data.addElement(message);

		httpTask.start(new Long(System.currentTimeMillis()),
			"http://" + "licensing.example" + "" + "/servlet/registration?AC=D", data);

		EnvelopeCodec reply = httpTask.poll(5000L);
		if (reply == null) {
			CommandSet.showWaiting(progressText, null,
				CommandSet.textItem("\n\nPress Cancel, to ignore for now and try again later"));
			CommandSet.flushScreen();
			for (int time = 0; time < 50000
				&& (reply = httpTask.poll(0L)) == null
				&& display.awaitCommand(null, 1000) != CommandSet.CANCEL; time += 1000) {
			}
		}

		if (reply == null) {
			throw new Exception("Connection timeout or cancelled");
		}

		Envelope answer;
		try {
			answer = (Envelope) reply.readObject();
		} catch (ClassCastException e) {
			throw new Exception("OTA registration failure 1");
		}
		if (!answer.hasSameId(message)) {
			throw new Exception("OTA registration failure 2");
		}

		return (Vector) answer.getValue();
	}

	protected final void setState(int state) {
		this.state = state;
	}

	/**
	 * The loop continues only while this thread is worker, so clearing worker or starting a new
	 * one ends it. A ScreenExitException in state 1 ends the loop, and in any other state it
	 * resets state to 1.
	 */
	public void run() {
		refreshNeeded = true;
		while (worker == Thread.currentThread()) {
			try {
				if (worker == null || !wakeReady) {
					Thread.sleep(50L);
					continue;
				}
				tick(idleSleepMs);
				if (worker == Thread.currentThread() && refreshNeeded) {
					refreshNeeded = false;
					if (stopped) {
						midlet.onStopped();
						continue;
					}

					UiElement e = new UiElement(getAppName());

					try {
						handleEvent(e);
						e.mode |= 0x10;
						display.showScreen(e);
					} catch (Exception ex) {
						display.showError(e.title, ex);
					}
				}
			} catch (ScreenExitException ex) {
				if (state == 1) {
					break;
				}
				state = 1;
			} catch (Throwable e) {
				// Errors are shown only by the current worker, which then returns to state 1 and
				// rebuilds the main screen.
				if (worker == Thread.currentThread()) {
					String message = "process " + state;
					try {
						display.showError(message, e);
					} catch (Exception displayError) {
						System.out.println("run exception " + e);
					}
					state = 1;
					refreshNeeded = true;
				}
			}
		}
	}

	/**
	 * Unchecked throwables are rethrown as they are; checked ones return normally, so callers must
	 * throw something themselves.
	 */
	public static void rethrowUnchecked(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
	}

	/**
	 * Main work handler, run on each pass of the worker thread.
	 * States: 1 normal, 2 restart, 3 engineer mode, 7 licence menu,
	 * 10 uninstall.
	 */
	protected void tick(long pauseTime) throws InterruptedException {
		// Calls from any thread other than the current worker are ignored.
		if (worker != Thread.currentThread()) {
			return;
		}
		if (pauseTime < 0) {
			pauseTime = 0;
		}
		if (!stopped && !autoStart) {
			switch (state) {
				case 1: {
					// Each shown message stamps bytes 20-27, the time that startApp compares with
					// 90 days.
					if (pendingMessages.size() > 0) {
						while (pendingMessages.size() > 0) {
							Object[] each = (Object[]) pendingMessages
								.elementAt(0);
							pendingMessages.removeElementAt(0);
							UiElement e = new UiElement((String) each[0],
								each[1],
								CommandSet.CLOSE);
							display.showAlert(e);
							writeLong(System.currentTimeMillis(),
								licenceData, 20, 8);
						}
						state = 1;
					}

					// A stored uninstall code keeps state 10, so the uninstall dialog comes back
					// on each pass.
					int ref = (int) readLong(licenceData, 31, 4);
					if (ref != 0) {
						state = 10;
					} else {
						boolean expired = isExpired();
						int today = today();
						int interval = checkIntervalDays();

						if (interval > 0 && isLicensed() && today != lastCheckDay) {
							int lastRequest = (int) readLong(
								licenceData, 36, 2);
							// With a last request on day 20000, an interval of 7 and today at
							// 20007, the check is due. It is also due when the stored day is later
							// than today. A stored 65535 leaves checkDue unchanged.
							if (lastRequest != 65535) {
								checkDue = lastRequest + interval <= today
									|| lastRequest > today;
							}
						}
						if (checkDue) {
							lastCheckDay = today;
							checkDue = false;
							if (checkRemote()) {
								return;
							}
						}
						if (expired) {
							licenceExpired = true;
							state = 7;
						}
					}

					// Waits at least 1 ms before returning.
					if (pauseTime < 1) {
						pauseTime = 1;
					}
					display.idle(null, (int) pauseTime);
					return;
				}
				case 2: {
					state = 1;
					restart();
					return;
				}
				case 3: {
					display.openScreen(this, "Engineer Mode");
					refreshNeeded = true;
					state = 1;
					return;
				}
				case 7:
					display.openScreen(this, "Licence Menu");
					return;
				case 10:
					uninstallLicence();
					return;
				default:
					Thread.sleep(pauseTime);
					return;
			}
		}
		Thread.sleep(idleSleepMs);
	}

	private void exitApp() {
		destroy(true);
		midlet.notifyDestroyed();
	}

	/**
	 * With no code stored and a licence in place, confirming re-stamps the device checksum and
	 * makes an uninstall code from the device code and app name. The code is saved at 31-34,
	 * expiry is set to today and the kind byte is cleared. Once a code is stored, only the dialog
	 * is shown.
	 */
	private void uninstallLicence() {
		int uninstall = (int) readLong(licenceData, 31, 4);
		if (uninstall == 0 && isLicensed()) {
			if (!confirm(
				"Uninstall Licence",
				"WARNING - This will uninstall the licence and disable "
					+ getAppName()
					+ ", confirm?")) {
				state = 1;
				return;
			}

			byte[] saved = licenceData;
			// Cleared so that getDeviceCode recomputes from the new checksum.
			deviceCodeCache = 0;
			stampLicence(saved);

			int deviceCode = getDeviceCode();

			uninstall = new CodeGenerator().hashToken(
				deviceCode, getAppName());
			writeLong(uninstall, saved, 31, 4);

			computeDay(0, saved);
			licenceData[35] = 0;
		}
		if (uninstall != 0) {
			Command cmd = display.askWithItems("Licence Removed",
				new Item[] {
				new StringItem(getAppName(),
					null),
				new StringItem("Phone Code", getPhoneCode()),
				new StringItem("Uninstall Code",
					"" + uninstall + "\n")
			},
				new Command[] {
				licenceMenuCommand, exitCommand, backCommand
			});
			if (cmd == licenceMenuCommand) {
				// Clearing licenceExpired keeps Back on the licence menu this dialog opens.
				licenceExpired = false;
				state = 7;
				return;
			}
			if (cmd == exitCommand) {
				exitApp();
			}
		}
	}

	/**
	 * Decodes a key and applies the commands it contains. Keys starting with
	 * "gpj" are handled as system requests.
	 */
	private final String decodeKey(String deviceCode, String key)
		throws LicenceException {
		try {
			String lowered = key.toLowerCase();
			char[] chars = lowered.toCharArray();
			if (chars[1] == 'p' && chars[2] == 'j' && chars[0] == 'g') {
				// The number after "gpj" is read from characters 3 to 5; 1 returns the phone code
				// and the salt's character sum.
				int systemKey = Integer.parseInt(lowered.substring(3,
					Math.min(lowered.length(), 6)));
				switch (systemKey) {
					case 1:
						return getPhoneCode()
							+ " "
							+ CodeGenerator.sumChars(getSalt());
					default:
						break;
				}
			}
			String code2 = null;
			try {
				code2 = decodeWith(deviceCode, lowered);
			} catch (Exception ex) {
				// If the text does not decode, it is read as a decimal long and decoded again as
				// hex; the first error is rethrown if that also fails.
				try {
					code2 = decodeWith(deviceCode,
						CodeGenerator.toHex(Long.parseLong(lowered)));
				} catch (Exception hexError) {
				}
				if (code2 == null) {
					throw ex;
				}
			}

			code2 += '\u0080'; // Force end word
			StringBuffer word = new StringBuffer();
			// Decoded chars 0xF5, 'l', 0xF3 give the words "ul" and then "s". The char 0x80 added
			// at the end ends the last word.
			for (int i = 0; i < code2.length(); ++i) {
				char c = code2.charAt(i);
				if ((c & 0x80) == 0x80) {
					// High bit marks the start of a new word
					if (word.length() > 0) {
						applyCommand(word.toString());
						word.setLength(0);
					}
					c &= 0x7f;
				}
				word.append(c);
			}
			return null;
		} catch (Throwable e) {
			throw new LicenceException(3204, null);
		}
	}

	/**
	 * Tokens are checked in order: exact "d", "s" and "ul" before the prefixes, so "sl" and "u"
	 * tokens are not taken by them. Any other token throws.
	 */
	private final void applyCommand(String token)
		throws Exception {
		if (licenceData == null) {
			throw new Exception("Missing ERS");
		} else if (token.equals("d")) {
			closeStore(recordName);
			midlet.deleteRecordStore(recordName);
			licenceData = initLicenceData(null);
		} else if (token.equals("s")) {
			writeLicence();
		} else if (token.equals("ul")) {
			uninstallLicence();
		} else if (token.startsWith("v")) {
			String paras = token.substring("v".length());
			// "v233" shows 3 bytes from hex offset 0x23, that is bytes 35 to 37.
			int pos = Integer.parseInt(paras.substring(0, 2), 16);
			int count = Integer.parseInt(paras.substring(2, 3), 16);
			StringBuffer sb = new StringBuffer();
			for (int i = pos; i < pos + count; ++i) {
				int saveVal = licenceData[i] & 0xff;
				sb.append((saveVal < 16 ? " 0" : " ")
					+ Integer.toHexString(saveVal));
			}
			showMessage("Engineer View",
				new Item[] {
				new StringItem(Integer.toHexString(pos),
					sb.toString())
			});
		} else if (token.startsWith("w")) {
			// "w1000ff" puts 0x00 at byte 16 and 0xff at byte 17; a trailing odd digit is read on
			// its own.
			int from = 2;
			String paras = token.substring("w".length());
			int pos = Integer.parseInt(paras.substring(0, 2), 16);
			while (from < paras.length()) {
				String element = paras.substring(from);
				if (element.length() > 2) {
					element = element.substring(0, 2);
				}
				int value = Integer.parseInt(element, 16);
				licenceData[pos++] = (byte) value;
				from += 2;
			}
		} else if (token.startsWith("l") || token.startsWith("sl")
			|| token.startsWith("t")) {
			int expiryDay = 32767;
			String type = "l";

			if (token.startsWith("sl")) {
				type = "sl";
			} else if (token.startsWith("t")) {
				type = "t";
			}
			// "l" alone sets type 0 with expiry 32767. Two more characters give an expiry through
			// codeOf, and for "l" one more character is the type.
			if (token.equals("l")) {
				licenceType = 0;
				licenceData[15] = licenceType;
			} else {
				String rest = token.substring(type.length());
				if (rest.length() == 2) {
					expiryDay = CodeGenerator.codeOf(rest);
				} else if (type == "l"
					&& rest.length() == 1) {
					licenceType = (byte) rest.charAt(0);
					licenceData[15] = licenceType;
				} else {
					throw new Exception("Invalid code");
				}
			}

			// Every kind except "t" clears the uninstall code. The kind byte then gets 1 for "l",
			// 2 for "sl" and 3 for "t".
			if (type != "t") {
				writeLong(0, licenceData, 31, 4);
			}
			writeLong(type == "l" ? 1
				: type == "t" ? 3 : 2,
				licenceData, 35, 1);
			int today = today();

			writeLong(today, licenceData, 36, 2);
			computeDay(expiryDay, licenceData);
		} else if (token.startsWith("u")) {
			// "u" alone uses defaultLicenceType; otherwise the second character is the type.
			byte ltype = defaultLicenceType();
			if (!token.equals("u")) {
				ltype = (byte) token.charAt(1);
			}

			licenceType = ltype;
			licenceData[15] = ltype;
		} else {
			throw new Exception("Invalid code");
		}
	}

	/**
	 * Integer.MAX_VALUE marks that no checksum was made, which happens when there is no device
	 * address or the checksum throws. In that case a random value is stored instead.
	 */
	private void stampLicence(byte[] d) {
		String imei = getDeviceAddress();
		int checksum = Integer.MAX_VALUE;
		if (imei != null) {
			imei = CodeGenerator.digitsOnly(imei);
			String salt = getSalt();
			try {
				checksum = CodeGenerator.checksum(salt.hashCode() % 47547,
					imei);
			} catch (Exception e) {
			}
		}
		if (checksum == Integer.MAX_VALUE) {
			checksum = hashCode() + new Random().nextInt();
		}

		LicenceManager.writeLong((long) checksum, d, 16, 4);
	}

	/**
	 * The IMEI is used first and the Bluetooth address second. An address made only of zeros, such
	 * as "000000", counts as missing.
	 */
	private String getDeviceAddress() {
		String imei = getImei();
		if (imei == null) {
			imei = midlet.getBluetoothAddress();
		}
		if (imei != null && imei.replace('0', ' ').trim().length() == 0) {
			imei = null;
		}
		return imei;
	}

	/**
	 * The result is 0 to 999998 and is cached. A cache value of 0 means not yet computed, so a
	 * code of 0 is recomputed on every call.
	 */
	private int getDeviceCode() {
		if (deviceCodeCache == 0) {
			int key = (int) readLong(licenceData, 16, 4);
			int work = CodeGenerator.mixDigits(key, 6);
			deviceCodeCache = work % 999999;
		}
		return deviceCodeCache;
	}

	/**
	 * A device code of 123456 gives "2123456".
	 */
	private String getPhoneCode() {
		return "2" + getDeviceCode();
	}

	private String decodeWith(String deviceCallNum, String code1) throws Exception {
		LicenceCodeChecker chk = new LicenceCodeChecker(
			getProfile());
		return chk.decodeCode(getSalt(),
			deviceCallNum, code1);
	}

	protected abstract String productName(boolean color);

	protected abstract String getAppId();

	public abstract String getProductCode();

	protected abstract DeviceProfile getProfile();

	protected boolean allowsTrialRequest() {
		return false;
	}

	private void showMessage(String qtitle, Object alertMessage) {
		display.alert(qtitle,
			alertMessage, CommandSet.CLOSE);
	}

	/**
	 * True only when OK is chosen.
	 */
	protected final boolean confirm(String title,
		String prompt) {
		return display.ask(title, prompt,
			new Command[] {
			okCommand, noCommand
		}) == okCommand;
	}

	/**
	 * Salt used for checksums and decoding; subclasses replace the default "?".
	 */
	protected String getSalt() {
		return "?";
	}

	public final String getAppName() {
		return midlet.getAppName();
	}

	/**
	 * "a.b.C" gives "C".
	 */
	public static String simpleName(Class classType) {
		String className = classType.getName();
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Only String keys are loaded from resources. A failed load returns null and is tried again on
	 * the next call.
	 */
	public static Image loadImage(Object key) {
		Image im = (Image) imageCache.get(key);
		if (im == null && key instanceof String) {
			String name = (String) key;
			try {
				im = Image.createImage(name);
				imageCache.put(name, im);
			} catch (Exception ex) {
			}
		}
		return im;
	}

	/** Writes the value little endian */
	public static void writeLong(long value, byte[] data,
		int offset, int length) {
		for (int i = 0; i < length; ++i) {
			data[offset++] = (byte) (value & 255);
			value >>>= 8;
		}
	}

	/** Reads a little endian value */
	public static long readLong(byte[] data, int offset,
		int length) {
		long result = 0;
		for (int i = 0; i < length; ++i) {
			long val = (long) (data[offset++] & 0xff);
			result += val << i * 8;
		}
		return result;
	}

	/**
	 * Reverses the first 8 bytes in place; the array must hold at least 8.
	 */
	public static void reverseBytes8(byte[] result) {
		// Swap bytes to match byte order
		for (int i = 0; i < 4; ++i) {
			byte b4 = result[i];
			result[i] = result[7 - i];
			result[7 - i] = b4;
		}
	}

	public final boolean hasFileConnection() {
		return midlet.hasFileConnection();
	}

	/**
	 * Shown later by tick in state 1, in the order queued.
	 */
	protected final void queueMessage(String qtitle,
		Object alertMessage) {
		pendingMessages.addElement(new Object[] {
			qtitle, alertMessage
		});
	}

	public static String makeLabel(String label, String value) {
		return label + ": " + value;
	}

	/**
	 * Throws when the label has no ": ".
	 */
	public static String getLabel(String label) {
		return label.substring(0, label.indexOf(": "));
	}

	/**
	 * Always throws: unchecked throwables as they are, and others wrapped in an Error.
	 */
	public final void reportError(String loc, Throwable e) {
		String caption = getAppName() + " " + loc;
		display.showError(caption, e);
		rethrowUnchecked(e);
		throw new Error(e.toString());
	}

	/** Fills in the screen content for the element's title */
	public void handleEvent(UiElement frame) throws Exception {
		String code = frame.title;
		if (code.equals(getAppName())) {
			frame.value = new Form(getAppName());
			frame.commands = buildMenu();
			frame.name = getAppName();
		} else if (code == "About") {
			// Several About requests within a minute offer the engineer mode
			long timeNow = System.currentTimeMillis();
			// The oldest of the last four times is within 60 s only when four About requests came
			// within a minute, and then engineer mode is offered.
			for (int i = 0; i < 3; i++) {
				aboutTimes[i] = aboutTimes[i + 1];
			}
			aboutTimes[3] = timeNow;
			if (timeNow - aboutTimes[0] < 60000) {
				frame.commands = new Object[] {
					"Engineer Mode", backCommand
				};
			} else {
				frame.commands = backCommand;
			}
			frame.value = aboutScreen.buildItems();
		} else if (code == "Licence Menu") {
			if (updateRequired) {
				frame.title = "Update Software";
				frame.value = new Object[] {
					MessageTable.get(3264),
					MessageTable.get(593078),
					new Integer(3401),
					"http://shop.example/shop.html",
					MessageTable.get(68801)
				};

				frame.commands = new Object[] {
					"About", okCommand,
					"Exit"
				};
			} else {
				String[] items = {
					"Request Trial Key",
					"Request Licence Key",
					"Set Licence Key"
				};
				licenceList = new List("Licence Menu", List.IMPLICIT,
					items,
					null);
				frame.value = licenceList;
				if (licenceExpired) {
					frame.commands = new Object[] {
						"About",
						"Exit"
					};
				} else {
					frame.commands = new Object[] {
						"About",
						backCommand,
						"Exit"
					};
				}

				frame.primaryCommand = okCommand;
				frame.tag = code;
			}
		} else if ((code == "Engineer Mode"
			|| code == "Set Licence Key" || code == "Upgrade")) {
			boolean setLicence = code != "Engineer Mode";
			String keyTitle = setLicence ? "Licence Key" : "Code";

			StringItem phoneItem = new StringItem("Phone Code ", getPhoneCode());

			TextField entry;
			entry = new TextInput(
				keyTitle, "", 64, TextField.SENSITIVE);
			// The previous entry is kept only while invalidDelayMs is below 5000, which holds
			// through the first two failures in a row.
			if (invalidDelayMs < 5000 && licenceField != null) {
				entry.setString(licenceField.getString());
			}
			licenceField = entry;

			frame.value = new Item[] {
				licenceField,
				new StringItem(null, getAppName()),
				phoneItem
			};

			frame.commands = new Object[] {
				okCommand, backCommand
			};
		} else if (code == "Request Licence Key"
			|| code == "Request Trial Key") {
			boolean trial = code == "Request Trial Key";
			loadCredentials();
			// An anonymous trial is tried only when allowed, with no licence kind set and a known
			// device address; the address is used to build the email.
			if (trial && allowsTrialRequest() && licenceData[35] == 0) {
				String devAddress = getDeviceAddress();
				if (devAddress != null) {
					String email = devAddress + "@anon.licensing.example";
					showMessage("Request Trial Key", MessageTable.get(3263));
					if (requestKey(true, 0, email, "Requesting key")) {
						state = 1;
						restart();
						return;
					}
				}
			}

			// Cut to 19 characters so the value fits the field's maximum; a TextField rejects
			// initial text longer than its maximum size.
			if (purchaseReference.length() > 19) {
				purchaseReference = purchaseReference.substring(0, 19);
			}
			referenceField = new TextInput("Purchase Reference",
				purchaseReference,
				19, TextField.SENSITIVE);
			emailField = new TextInput("Email",
				email,
				127, TextField.EMAILADDR);

			Object[] messages = new Object[] {
				emailField,
				trial ? (Object) "" : referenceField,
				"" + MessageTable.get(527548) + (trial ? MessageTable.get(527549)
						: MessageTable.get(527541)),
				MessageTable.get(593086),
				new Integer(3401),
				"http://" + "licensing.example",

				MessageTable.get(593078),
				new Integer(3401),
				"http://shop.example/shop.html"
			};
			frame.value = messages;
			frame.commands = new Object[] {
				CommandSet.OK, CommandSet.BACK
			};
		}
	}

	/**
	 * Gives dd/MM/yyyy HH:mm:ss with two-digit fields.
	 */
	public static String formatDate(Date stamp) {
		String result;
		synchronized (calendar) {
			calendar.setTime(stamp);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			result = twoDigits(day) + "/" + twoDigits(calendar.get(Calendar.MONTH) + 1)
				+ "/"
				+ calendar.get(Calendar.YEAR)
				+ " "
				+ twoDigits(hour)
				+ ":"
				+ twoDigits(minute)
				+ ":"
				+ twoDigits(second);
		}
		return result;
	}

	private static String twoDigits(int ivalue) {
		return (ivalue < 10 ? "0"
			: "")
			+ Integer.toString(ivalue);
	}

	/**
	 * Strips a leading "imei" and caches the result. A null result is asked for again on each
	 * call.
	 */
	final String getImei() {
		if (deviceId == null) {
			String id = midlet.getDeviceID();
			if (id != null) {
				if (id.toLowerCase().startsWith("imei")) {
					id = id.substring(4);
				}
				id = id.trim();
				if (id.length() == 0) {
					id = null;
				}
			}
			deviceId = id;
		}
		return deviceId;
	}

	/** Parses yyyyMMdd with an optional time of the form " HH:mm:ss" */
	public static Date parseDate(String source) {
		source = source.trim();
		try {
			int year = Integer.parseInt(source.substring(0, 4));
			int month = Integer.parseInt(source.substring(4, 6));
			int day = Integer.parseInt(source.substring(6, 8));
			int hours = 0;
			int minutes = 0;
			int secs = 0;
			if (source.length() > 8) {
				hours = Integer.parseInt(source.substring(9, 11));
				minutes = Integer.parseInt(source.substring(12, 14));
				if (source.length() > 15) {
					secs = Integer.parseInt(source.substring(15, 17));
				}
			}
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, secs);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		} catch (Exception ex) {
			throw new RuntimeException(
				"Date format incorrect, " + source);
		}
	}

	/**
	 * Gives yyyyMMdd, with "(HH:mm:ss)" added when time is true, which is a different layout from
	 * the one parseDate reads.
	 */
	public static String formatDateCode(Date date, boolean time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		StringBuffer sb = new StringBuffer();
		String s = "" + cal.get(Calendar.YEAR);
		while (s.length() < 4) {
			s = "0" + s;
		}
		sb.append(s);
		sb.append(padTwo(cal.get(Calendar.MONTH) + 1));
		sb.append(padTwo(cal.get(Calendar.DAY_OF_MONTH)));
		if (time) {
			sb.append("("
				+ padTwo(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ padTwo(cal.get(Calendar.MINUTE)) + ":"
				+ padTwo(cal.get(Calendar.SECOND)) + ")");
		}
		return sb.toString();
	}

	private static String padTwo(int ivalue) {
		String s = Integer.toString(ivalue);
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	/** Bubble sort of Integers by value, other elements by lower case text */
	public static Vector sortVector(Vector list) {
		int size = list.size();
		Object[] elements = new Object[size];
		list.copyInto(elements);
		for (int iter = elements.length - 1; iter > 0; --iter) {
			boolean sorted = true;
			for (int i = 0; i < iter; i++) {
				boolean swap = false;
				Object e1 = elements[i];
				Object e2 = elements[i + 1];
				if (e1 instanceof Integer) {
					swap = ((Integer) e1).intValue() > ((Integer) e2).intValue();
				} else {
					String s1 = e1.toString();
					String s2 = e2.toString();
					swap = s1.toLowerCase().compareTo(s2.toLowerCase()) > 0;
				}
				if (swap) {
					Object aux = elements[i + 1];
					elements[i + 1] = elements[i];
					elements[i] = aux;
					sorted = false;
				}
			}
			if (sorted) {
				break;
			}
		}

		Vector sorted = new Vector(size);
		for (int i = 0; i < size; i++) {
			sorted.addElement(elements[i]);
		}
		return sorted;
	}
}
