package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
 * Thin wrapper over a CachedRecordStore that converts records to and from Item arrays and limits
 * how many records may be added.
 */
public class RecordSetBase {

	private CachedRecordStore store;
	private ItemSerializer serializer;
	private int maxRecords;

	public RecordSetBase() {
	}

	public int getAccessFlags() throws Exception {
		store.open(serializer);
		return 3;
	}

	public void close() {
		store.close();
	}

	public Enumeration enumerate(RecordFilter filter,
			RecordComparator comparator) throws RecordStoreException {
		return store.enumerate(filter, comparator);
	}

	public ItemSerializer getFormat() {
		return serializer;
	}

	/**
	 * The identifier must be an IntIdentifier; any other type fails here with a
	 * ClassCastException.
	 */
	public Item[] readItems(Object id, ItemSerializer serializer) throws RecordStoreException {
		return serializer.deserialize(store.load((IntIdentifier) id));
	}

	public void loadRecord(Object id, ItemSerializer serializer, Item[] items) throws RecordStoreException {
		serializer.fillItems(store.load((IntIdentifier) id), items);
	}

	/**
	 * An index of -1 is treated as the first item.
	 */
	public Item readField(Object ident, int index) throws RecordStoreException {
		if (index == -1) {
			index = 0;
		}
		byte idx[] = store.load((IntIdentifier) ident);
		return serializer.decodeItem(idx, index);
	}

	public int getSizeAvailable() throws RecordStoreException {
		return store.getFreeSpace();
	}

	/**
	 * Adds a new record built from the given items.
	 * 
	 * @param serializable
	 *            ItemSerializer used to serialize the data
	 * @param newData
	 *            the items to store
	 * @return the identifier of the new record
	 * @exception Exception
	 *                Thrown if the maximum number of records is reached or
	 *                the record could not be added
	 */
	public Object addRecord(ItemSerializer serializable, Item[] newData) {
		try {
			// The limit is checked before the items are serialized, so a full store rejects them
			// without encoding them. With maxRecords 10 and 10 records present, the add fails.
			int len = store.getNumRecords();
			if (len < maxRecords) {
				byte[] data = serializable.serialize(newData);

				return store.add(data);
			} else {
				throw new Exception(new StringBuffer().append(
						"A maximum of ").append(maxRecords).append(
						" records is allowed.").toString());
			}
		} catch (Throwable t) {
			// Checked exceptions from the store or serializer leave undeclared through
			// sneakyThrow, so callers see the original exception rather than a wrapper.
			throw RecordSetBase.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Updates the data of a record
	 * 
	 * @param ident
	 *            the identifier of the record to update
	 * @param serializer
	 *            ItemSerializer used to serialize the data
	 * @param array
	 *            the items to store
	 */
	public void updateRecord(Object ident, ItemSerializer serializer, Item array[]) throws RecordStoreException {
		byte[] newData = serializer.serialize(array);
		store.store((IntIdentifier) ident, newData);
	}

	public void deleteRecord(Object ident) throws RecordStoreException {
		store.remove((IntIdentifier) ident);
	}

	public void deleteAll() {
		store.deleteAll();
	}

	public Item createStatusItem(String rcName) {
		return CachedRecordStore.progressItem(rcName);
	}

	public KeyValueMap getSettings() {
		return store.getLabel();
	}

	public void setMode(int mode) throws RecordStoreException {
		store.setMode(mode);
	}

	/**
	 * Only this constructor sets store and serializer; an instance made with the no-argument
	 * constructor fails on every store call.
	 */
	public RecordSetBase(CachedRecordStore store, ItemSerializer serializer,
			int maxRecords) {
		this.store = store;
		this.serializer = serializer;
		this.maxRecords = maxRecords;
	}

	public int getNumRecords() throws RecordStoreException {
		return store.getNumRecords();
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The unchecked cast lets a checked Throwable pass as T. The return type only exists so
		// callers can write "throw sneakyThrow(t)".
		throw (T) t;
	}

}
