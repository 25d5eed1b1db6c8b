/*
 * Keeps a LicenceManager's 100 settings bytes in a record store. A full (not background) start
 * loads them into data and then calls onInit. onSave writes them back.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

/**
 * A LicenceManager that keeps its settings bytes in record 1 of the store getAppName() + rsSuffix.
 */
public abstract class StoredConfigForm extends LicenceManager {
	protected byte[] data = new byte[100];

	protected StoredConfigForm(PlatformHost host) {
		super(host);
	}

	public void startApp(boolean background) {
		super.startApp(background);
		// Settings are loaded on a full start only
		if (!background) {
			String name = getAppName() + rsSuffix;
			try {
				openRecordStore(name, true);
				// Before the first save there is no record 1. The InvalidRecordIDException is
				// ignored, so data keeps its defaults.
				byte[] saved = readRecord(name, 1);
				// A saved record longer than 100 bytes is cut to 100; a shorter one overwrites
				// only its own length.
				System.arraycopy(saved, 0, data, 0, Math.min(saved.length, data.length));
			} catch (InvalidRecordIDException notYetSaved) {
			} catch (RecordStoreException e) {
				queueMessage("Information", "Create RS failed - " + e);
			}
			// Runs even when loading failed.
			onInit();
		}
	}

	protected void onInit() {
	}

	protected void onSave() throws RecordStoreException {
		writeRecord(getAppName() + rsSuffix, 1, data);
	}

	public final int getByte(int index) {
		// The byte is sign-extended: setByte(i, 200) then getByte(i) gives -56.
		return data[index];
	}

	public final void setByte(int index, int value) {
		data[index] = (byte) value;
	}

	protected String productName(boolean color) {
		return "/images/" + simpleName(getClass()) + ".png";
	}

	protected String getAppId() {
		return getAppName();
	}

	public String getProductCode() {
		return "shop.example/shop/" + simpleName(getClass()).toLowerCase() + ".html";
	}

	protected DeviceProfile getProfile() {
		return new DeviceProfile(getProductCode(),
			(int) DeviceProfile.parseVersion(midlet.getVersion()));
	}
}
