/*
 * Implements most of PlatformHost on top of one MIDlet. It caches the MIDlet's Display at
 * construction and routes screen changes, application properties, record stores and exit through
 * the MIDlet or that Display, leaving requestPlatform to a subclass. It also gathers device facts
 * from system properties and optional APIs, returning null where a fact is unavailable.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

abstract public class MidletHostBase implements PlatformHost {
	protected MIDlet midlet;
	private Display display;

	abstract public boolean requestPlatform(MIDlet midlet, String url)
			throws ConnectionNotFoundException;

	MidletHostBase(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
	}

	public String getVersion() {
		return getAppProperty("MIDlet-Version");
	}

	public String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	/**
	 * Derived from the MIDlet subclass's simple class name through NameFormatter.toWords, not from
	 * an application property.
	 */
	public String getVendor() {
		String name = LicenceManager.simpleName(midlet.getClass());
		return NameFormatter.toWords(name);
	}

	public Display getDisplay() {
		return display;
	}

	public void onStopped() {
		// Passing null to setCurrent asks the platform to move the application to the background
		// rather than showing a screen.
		display.setCurrent(null);
	}

	public boolean isColor() {
		return display.isColor();
	}

	public void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public void notifyDestroyed() {
		midlet.notifyDestroyed();
	}

	public String getAppName() {
		return midlet.getClass().getName();
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return requestPlatform(midlet, url);
	}

	public Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}

	public String getBluetoothAddress() {
		String btAddress = null;
		try {
			// This throws ClassNotFoundException, caught below, when the optional Bluetooth API is
			// absent; that and any failure in the lookup leave the address null.
			Class.forName("javax.bluetooth.LocalDevice");
			btAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception e) {
		}
		// Blank addresses count as missing, so callers only need to test for null.
		if (btAddress != null && btAddress.trim().length() == 0) {
			btAddress = null;
		}
		return btAddress;
	}

	/**
	 * Tries each prefix with "imei", then all of them again with "IMEI", and returns the first
	 * property that is set; the empty prefix tries the bare name, and null means none was found.
	 */
	public String getDeviceID() {
		String deviceKey[] = {
				"com.sonyericsson.", "com.nokia.mid.", "com.nokia.", "phone.",
				"com.siemens.", "", "com.motorola.", "com.samsung.",
				"com.siemens.", };
		String imeis[] = {
				"imei", "IMEI", };
		String deviceID = null;
		for (int n = 0; n < imeis.length; n++) {
			String imeiName = imeis[n];
			for (int m = 0; m < deviceKey.length; m++) {
				String propName = new StringBuffer(deviceKey[m]).append(
						imeiName).toString();
				// This break leaves only the prefix loop; the check below then stops the outer
				// loop.
				if ( (deviceID = System.getProperty(propName)) != null) {
					break;
				}
			}
			if (deviceID != null) {
				break;
			}
		}
		return deviceID;
	}

	public boolean hasFileConnection() {
		String fileApiVersion = System
				.getProperty("microedition.io.file.FileConnection.version");
		// Only the presence of the version property matters; its value is ignored.
		if (fileApiVersion == null) {
			return (false);
		}
		return (true);
	}

	public RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws RecordStoreException {
		return RecordStore.openRecordStore(recordStoreName, createIfNecessary);
	}

	public void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		RecordStore.deleteRecordStore(recordStoreName);
	}

	/**
	 * Builds "key=value" strings for six microedition properties and skips unset ones, so if
	 * microedition.locale is en-US the vector holds "locale=en-US".
	 */
	public Vector getDeviceInfo() {
		Vector vector = new Vector();
		addProperty(vector, "platform");
		addProperty(vector, "profiles");
		addProperty(vector, "configuration");
		addProperty(vector, "locale");
		addProperty(vector, "encoding");
		addProperty(vector, "hostname");
		return vector;
	}

	private static void addProperty(Vector vector, String key) {
		String value = System.getProperty(new StringBuffer(
				"microedition.").append(key).toString());
		if (value != null) {
			vector.addElement(new StringBuffer(key).append("=").append(value).
					toString());
		}
	}

	public FieldRecord newFieldRecord() {
		return new FieldRecord();
	}
}
