package testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

import standin.LicenceServer;

/**
 * Runs a MIDlet inside the test JVM on MicroEmulator without a window. It does what
 * org.microemu.app.Headless.main does, in two steps, so that a test can write record stores
 * between them:
 *
 * <pre>
 * Emulator.setUp("app.ListManager");                  // empty memory RMS; file root in a temp folder
 * Emulator.writeRecords("app.ListManagerERS", bytes); // optional
 * Emulator.start();
 * </pre>
 *
 * Surefire runs each test class in a JVM of its own, so every class starts with empty stores.
 * FileConnection sees one root, "root1/" (file:///root1/), which is the folder fileRoot().
 */
public final class Emulator {

	/** The application properties the app reads with getAppProperty (the jar manifest's). */
	public static final Map<String, String> properties = new HashMap<String, String>();

	/** URLs the app passed to platformRequest. */
	public static final List<String> platformRequests = new Vector<String>();

	private static Common common;
	private static File fsRoot;
	private static MIDlet midlet;

	static {
		properties.put("MIDlet-Name", "List Manager");
		properties.put("MIDlet-Vendor", "Example Vendor Ltd");
		properties.put("MIDlet-Version", "1.0.0");
		properties.put("MIDlet-1", "List Manager, , app.ListManager");
		properties.put("MicroEdition-Profile", "MIDP-2.0");
		properties.put("MicroEdition-Configuration", "CLDC-1.1");
	}

	private Emulator() {
	}

	/**
	 * Sets up the emulator for the MIDlet class, with empty memory record stores and a fresh file
	 * system root. Change properties before this call.
	 */
	public static void setUp(String midletClass) throws Exception {
		// A second setUp in the same JVM destroys the earlier MIDlet first; its static fields keep
		// their values.
		if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
			// A second app in the same JVM: the first is destroyed, but static fields stay.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			midlet = null;
		}
		// Each setUp gets a fresh root folder. root1 is registered for deletion after fsRoot, so
		// it is deleted first; a folder is deleted at exit only if empty.
		fsRoot = Files.createTempDirectory("fs-root").toFile();
		fsRoot.deleteOnExit();
		File root1 = new File(fsRoot, "root1");
		root1.mkdir();
		root1.deleteOnExit();

		common = new Common(new Context());
		Map<String, String> fileParams = new HashMap<String, String>();
		fileParams.put("fsRoot", fsRoot.getPath());
		// The same as --impl org.microemu.cldc.file.FileSystem, with the root folder given.
		// It also sets the property microedition.io.file.FileConnection.version.
		common.registerImplementation("org.microemu.cldc.file.FileSystem", fileParams, true);

		List<String> params = new ArrayList<String>();
		// Memory record stores live only as long as this JVM, so every test class starts with
		// none.
		params.add("--rms");
		params.add("memory");
		// The system class loader loads the app's classes from the test classpath.
		params.add("--appclassloader");
		params.add("system");
		// The JAD is written from properties now, so changes made after this call are not seen.
		params.add("--propertiesjad");
		params.add(writeJad().getPath());
		params.add(midletClass);
		DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
		// SteadyDevice replaces the default device so the event thread survives a throwing event.
		common.initParams(params, device, SteadyDevice.class);
	}

	/** Starts the MIDlet (calling its startApp in this thread) and returns it. */
	public static MIDlet start() {
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// A Launcher as the current MIDlet means the named class was not started.
		if (midlet == null || midlet instanceof org.microemu.app.launcher.Launcher) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		return midlet;
	}

	/** The running MIDlet. */
	public static MIDlet midlet() {
		return midlet;
	}

	/** The folder of the file system root "root1/". */
	public static File fileRoot() {
		return new File(fsRoot, "root1");
	}

	/** Creates the record store if needed and adds the records to it. */
	public static void writeRecords(String storeName, byte[]... records) throws Exception {
		// Opening with create set to true makes the store if it does not exist; it is closed even
		// when adding fails.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			for (byte[] r : records) {
				store.addRecord(r, 0, r.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Reads all records of a store, in record id order (null for a deleted id). Memory stores are
	 * shared with the app, and closing one closes it for the app too: read only stores the app
	 * has closed.
	 */
	public static List<byte[]> readRecords(String storeName) throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		try {
			List<byte[]> records = new ArrayList<byte[]>();
			// Ids run from 1 to getNextRecordID() - 1, and a deleted id adds null, so index i
			// holds id i + 1. With id 2 deleted out of 1 to 3, the list is [r1, null, r3].
			for (int id = 1; id < store.getNextRecordID(); id++) {
				try {
					records.add(store.getRecord(id));
				} catch (javax.microedition.rms.InvalidRecordIDException e) {
					records.add(null);
				}
			}
			return records;
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Starts the licence-server stand-in on a free port and points this JVM's HTTP (and so the
	 * app's HttpConnection) at it as a proxy. Returns the port.
	 */
	public static int startLicenceServer() throws IOException {
		// Port 0 lets the server pick a free port.
		int port = LicenceServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	private static File writeJad() throws IOException {
		File file = File.createTempFile("app", ".jad");
		file.deleteOnExit();
		PrintWriter out = new PrintWriter(file, "UTF-8");
		for (Map.Entry<String, String> e : properties.entrySet()) {
			// Each line is "key: value" ending in \n whatever the platform; line order follows the
			// HashMap and is not fixed.
			out.print(e.getKey() + ": " + e.getValue() + "\n");
		}
		out.close();
		return file;
	}

	/**
	 * MicroEmulator's event thread dies when an event throws, as List.showNotify does when the app's
	 * loading thread changes the list at that moment (MIDP's lcdui is meant to be thread-safe).
	 * This device's event thread tries such an event again instead.
	 */
	public static final class SteadyDevice extends J2SEDevice {
		public UIFactory getUIFactory() {
			final UIFactory ui = super.getUIFactory();
			return new UIFactory() {
				public EventDispatcher createEventDispatcher(Display display) {
					EventDispatcher steady = new EventDispatcher() {
						protected void post(Event event) {
							// At most five tries: the fifth failure is thrown again. Yielding
							// between tries gives the loading thread time to finish its change.
							for (int i = 0; ; i++) {
								try {
									super.post(event);
									return;
								} catch (RuntimeException e) {
									if (i == 4) {
										throw e;
									}
									Thread.yield();
								}
							}
						}
					};
					// The dispatcher runs on a daemon thread with the emulator's usual event
					// thread name.
					Thread thread = new Thread(steady, EventDispatcher.EVENT_DISPATCHER_NAME);
					thread.setDaemon(true);
					thread.start();
					return steady;
				}

				// All screen UIs are the default device's; only event dispatch differs.
				public AlertUI createAlertUI(Alert alert) {
					return ui.createAlertUI(alert);
				}

				public CanvasUI createCanvasUI(Canvas canvas) {
					return ui.createCanvasUI(canvas);
				}

				public CommandUI createCommandUI(Command command) {
					return ui.createCommandUI(command);
				}

				public FormUI createFormUI(Form form) {
					return ui.createFormUI(form);
				}

				public ListUI createListUI(javax.microedition.lcdui.List list) {
					return ui.createListUI(list);
				}

				public TextBoxUI createTextBoxUI(TextBox textBox) {
					return ui.createTextBoxUI(textBox);
				}
			};
		}
	}

	/** The same context as Headless's, except that platformRequest is recorded. */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			// Resources are loaded through the class of whatever MIDlet is current at the time of
			// the call.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			platformRequests.add(url);
			// False tells the app, under MIDP's platformRequest contract, that it need not exit
			// for the request to be handled.
			return false;
		}
	}
}
