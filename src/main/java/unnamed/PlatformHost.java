/*
 * Abstracts the host environment the app runs in: display and current-screen control, lifecycle
 * notification, record store opening and deletion, list and command handling, file roots, and
 * device identification. AppScreen takes its implementation from the licence manager's
 * getPlatform, and screens then call through it rather than using the host directly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public interface PlatformHost {
	public java.lang.String getVersion();
	public java.lang.String getVendor();
	public void onStopped();

    public Display getDisplay();

    public boolean isColor();

    public void setCurrent(Displayable d);

    public Displayable getCurrent();

    public void notifyDestroyed();

    public String getAppName();

    public boolean platformRequest(String url) throws ConnectionNotFoundException;

    public void resetList(List list);

    public RecordStore openRecordStore(String name,boolean create) throws RecordStoreException;

    public void deleteRecordStore(String name) throws RecordStoreException;

    public RecordStore openRecordStoreOptions(String name,boolean create,boolean shared,boolean writable) throws RecordStoreException;

    public RecordStore openRecordStore(String name,String vendor,String suite) throws RecordStoreException;

    public String getScreenTitle(Displayable screen);

    public void addListCommand(List list, Command command);

    public Enumeration listRoots();

    public String getBluetoothAddress();

    public String getDeviceID();

    public boolean hasFileConnection();

    public Vector getDeviceInfo();

    public FieldRecord newFieldRecord();

}
