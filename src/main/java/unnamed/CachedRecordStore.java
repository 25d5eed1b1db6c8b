/*
 * Wraps an RMS record store. Record 1 holds a header (a magic prefix, a version byte and key/value
 * label text), and user records follow it, addressed by identifiers offset by baseId. open must
 * run first: it creates or loads the header, makes the cache and steps old versions up through the
 * setVersion hook. load, store, add and remove go through readRecord and writeRecord and keep a
 * Hashtable of byte arrays keyed by identifier. flush writes the header and label back when they
 * change, and close flushes and releases the store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* 
	Just a wrapper around a RecordStore with a bit of caching
	This class is subclassed by ChunkedRecordStore which
	uses it's own data structure sitting on top of a RMS RecordStore

*/
public class CachedRecordStore{
	/**
	 * Shared by every instance: progressItem creates or resets it, setProgress moves it, and its
	 * maximum is 10.
	 */
	private static Gauge progressGauge;

	// Header of the first record: magic, version and store info
	private static byte[] header={127,(byte)'r',(byte)'s',(byte)'m',5,1,0,0,0,0,0,0};
	/**
	 * Maps IntIdentifier to record bytes; it is null until open and again after close, so load,
	 * store, add and remove need an open store.
	 */
	protected Hashtable cache;
	protected final int maxCacheSize=10;
	/**
	 * The header record as held in memory: the header bytes, then label text after headerSize;
	 * null when record 1 failed the magic check, which makes flush do nothing.
	 */
	protected byte[] data;
	private KeyValueMap label;
	/**
	 * Count of raw RMS ids before the user records; recordIdOf adds it and add subtracts it, so
	 * with baseId 1, identifier 3 is raw record 4.
	 */
	protected int baseId;
	private static int headerSize=CachedRecordStore.header.length;
	private ItemSerializer serializer;
	private String storeName;
	protected PlatformHost platform;
	private RecordStore recordStore;
	protected boolean dirty;
	/**
	 * Starts at 5 and is replaced by byte 4 of a loaded header, so open's loop upgrades any older
	 * store.
	 */
	private byte version;
	private String labelText;
	/**
	 * RMS id of the header record: 1 when loaded, or the id addRecord gave when created.
	 */
	private int recordId;
	protected int mode=1;
	protected int nextRecordId;

	public CachedRecordStore(PlatformHost platform, String storeName){
		this.version=5;
		this.storeName=storeName;
		this.platform=platform;
		this.dirty=false;
		this.cache=null;
		this.data=null;
	}

	/**
	 * Runs at the start of every open; subclasses can override it to clear their own state too.
	 */
	protected void reset(){
		nextRecordId=-1;
	}

	public final void open(ItemSerializer serializer) throws Exception{
		reset();
		this.serializer=serializer;
		recordStore=platform.openRecordStore(storeName,true);
		// A next record id of 1 means no record was ever added, so a header is written; otherwise
		// record 1 is read back.
		if(recordStore.getNextRecordID()==1){
			this.baseId=createNewStore();
			this.nextRecordId=1;
		}
		else{
			this.baseId=loadStore();
		}
		// Made after the header step, so entries from an earlier open are dropped.
		cache=new Hashtable();
		// upgrade the stored data one version at a time
		while (version<5){
			// Subclasses migrate data one step at a time here; byte 4 and dirty make the next
			// flush save each step, e.g. stored version 3 calls setVersion(3) then setVersion(4)
			// and ends at 5.
			setVersion(version);
			version++;
			data[4]=version;
			this.dirty=true;
		}
	}

	protected final ItemSerializer getSerializer(){
		return this.serializer;
	}

	protected int createNewStore() throws Exception{
		this.data=new byte[headerSize];
		dirty=true;
		// RMS format
		for (int i=0;i<headerSize;i++) this.data[i]=header[i];
		labelText="";
		this.label=new KeyValueMap(labelText);

		// The header record is given at least 200 bytes, so later label text can be written over
		// it without growing the record. flush writes the current record size, or more when the
		// header has outgrown it.
		int sz=Math.max(200,data.length);
		byte[] b=new byte[sz];
		System.arraycopy(data,0,b,0,data.length);
		// In a fresh store this is 1, which becomes both recordId and the baseId returned to open.
		this.recordId=recordStore.addRecord(b,0,b.length);
		return recordId;
	}
	
	/**
	 * Returns byte 5 of record 1 as the base id; a prefix mismatch or a too-short record leaves
	 * data null and returns 0 with an empty label.
	 */
	protected int loadStore() throws Exception{
		boolean bad=false;
		byte id=0;
		byte[] data;
		labelText="";
		this.recordId=1;
		data=readRecord(recordId);
		try{
			for (int i=0;i<4;++i){
				if (data[i]!=header[i]){
					bad=true;
					break;
				}
			}
		}
		catch(Exception e){
			// A record shorter than four bytes lands here through an index out of bounds.
			bad=true;
		}

		if (bad){
			this.data=null;
		}
		else{
			id=data[5];
			this.data=data;
			this.version=data[4];
			// A version 1 header holds no label; byte 4 becomes 2 at once and dirty makes flush
			// save it, while version stays 1 for open's loop.
			if (data[4]==1){
				data[4]=2;
				dirty=true;
			}
			else{
				// a label string is already in the record
				int p=data.length;
				// E.g. a 200-byte record with a 3-byte label after the 12 header bytes stops at
				// p=15, giving a 3-character label in the platform default charset.
				for(;data[p-1]==0&&p>headerSize;--p){} //remove trailing zero
				if(p>headerSize) labelText=new String(data,headerSize,p-headerSize);
			}
		}
		label=new KeyValueMap(labelText);
		return id;
	}
	
	protected void setVersion(byte i){}

	/**
	 * Empties the store by deleting it and reopening with the same serializer, which writes a
	 * fresh header; any failure is rethrown as an undeclared checked Exception.
	 */
	public final void deleteAll(){
		try{
			close();
			platform.deleteRecordStore(storeName);
			open(this.serializer);
		}
		catch(Exception e){
			throw sneakyThrow(new Exception("Failed deleteAll "+e));
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		// The cast is unchecked after erasure, so t is thrown as it is; the return type only lets
		// callers write throw sneakyThrow(...).
		throw (T)t;
	}
	
	/**
	 * Errors from flush and close are swallowed, so the store is always released; a second close
	 * only resets the cache.
	 */
	public final void close(){
		if(recordStore!=null){
			try{
				flush();
			}
			catch(Exception e){}
			try{
				recordStore.closeRecordStore();
			}
			catch(Exception e){}
			recordStore=null;
		}
		cache=null;
	}
	
	public void flush () throws RecordStoreException{
		if(data==null){
			return;
		}
		String labelText;
		// Edits made through getLabel's map show as a new toString; data is then rebuilt as the
		// first headerSize bytes plus the new label bytes.
		if (!(labelText=this.label.toString()).equals(this.labelText)){
			this.dirty=true;
			byte[] labelData=labelText.getBytes();
			byte[] tmp=new byte[CachedRecordStore.header.length+labelData.length];
			System.arraycopy(this.data,0,tmp,0,headerSize);
			System.arraycopy(labelData,0,tmp,headerSize,labelData.length);
			this.data=tmp;
			this.labelText=labelText;
		}
		if(this.dirty){
			if(this.data[6]==0 && this instanceof ChunkedRecordStore)
				System.out.println("**** WARNING recsPerBlockZero "+this.storeName);
			byte[] data=this.data;
			int sz1=this.data.length;
			int sz2=this.getRecordSize(this.recordId);
			// Pads with zeros up to the current record size so the record never shrinks: 20 bytes
			// of header and label over a 200-byte record write 200 bytes, and loadStore trims the
			// zeros.
			if(sz1<sz2){
				data=new byte[sz2];
				System.arraycopy(this.data,0,data,0,sz1);
			}
			this.writeRecord(this.recordId,data,0,Math.max(sz1,sz2));
			this.dirty=false;
		}
	}

	/**
	 * On OutOfMemoryError the whole cache is dropped and the put is tried once more on an empty
	 * table; a second failure propagates.
	 */
	protected final void cachePut(IntIdentifier id, byte[] b){
		try{
			this.cache.put(id,b);
		}
		catch(OutOfMemoryError e){
			this.cache=null;
			this.cache=new Hashtable();
			System.out.println("Cleared RSM cache on OutOfMemory");
			this.cache.put(id,b);
		}
	}

	protected int recordIdOf(IntIdentifier id){
		int recId=id.getValue();
		recId+=baseId;
		return recId;
	}
	
	public int getNumRecords() throws RecordStoreException{
		return recordStore.getNumRecords()-baseId;
	}

	/**
	 * A cache hit returns the cached array object itself, so a caller's changes are seen by later
	 * loads.
	 */
	public byte[] load (IntIdentifier id) throws RecordStoreException{
		byte[] b;
		if ((b=(byte[])this.cache.get(id))==null){
			b=readRecord(recordIdOf(id));
			cachePut(id,b);
		}
		return b;
	}
		
	public void store(IntIdentifier id, byte[] data) throws RecordStoreException{
		writeRecord(recordIdOf(id),data,0,data.length);
		// Caches the caller's array itself, and only after the write succeeded.
		cachePut(id,data);
	}

	protected final byte[] readRecord(int id) throws RecordStoreException{
		byte[] b;
		b=recordStore.getRecord(id);
		return b;
	}
		
	protected final void writeRecord(int i,byte[] b,int offset,int len) throws RecordStoreException{
		recordStore.setRecord(i,b,offset,len);
	}
	
	protected final int addRecordData(byte[] b,int index,int sz) throws RecordStoreException{
		return recordStore.addRecord(b,index,sz);
	}

	protected final void deleteRecord(int id) throws RecordStoreException{
		recordStore.deleteRecord(id);
	}

	public int getNextRecordID() throws RecordStoreException{
		return recordStore.getNextRecordID();
	}

	/**
	 * Turns the new RMS id into an identifier: raw id 5 with baseId 1 gives identifier 4.
	 */
	public IntIdentifier add(byte[] b) throws Exception{
		IntIdentifier id;
		int recId=addRecordData(b,0,b.length);
		id=new IntIdentifier(recId-baseId);
		cachePut(id, b);
		return id;
	}

	public void remove(IntIdentifier id) throws RecordStoreException{
		deleteRecord(recordIdOf(id));
		// The cache entry goes only after the RMS delete succeeds.
		cache.remove(id);
	}

	public final int getFreeSpace() throws RecordStoreException{
		if (this.recordStore!=null){
			int tmp;
			// Integer.MAX_VALUE passes through unchanged; other values keep 50 bytes in reserve.
			if ((tmp=this.recordStore.getSizeAvailable())!=Integer.MAX_VALUE){
				tmp-=50;
			}
			return tmp;
		}
		return -1;
	}

	public final static Item progressItem(String s){
		if (progressGauge==null){
			progressGauge=new Gauge(s,false,10,0);
		}
		else{
			progressGauge.setLabel(s);
			progressGauge.setValue(0); //starts again
		}
		return progressGauge;
	}

	public final void setProgress(int i){
		if (progressGauge!=null) progressGauge.setValue(i);
	}

	/**
	 * A ZeroComparator asks for plain id order through RecordIdIterator; otherwise RMS filters and
	 * sorts, without tracking later changes because keepUpdated is false.
	 */
	public Enumeration enumerate(final RecordFilter flt,final RecordComparator cmp) throws RecordStoreException{
		Enumeration enumer;
		setProgress(1);
		if (cmp instanceof ZeroComparator){
			enumer=new RecordIdIterator(this);
			setProgress(10);
			}
		else{
			setProgress(6);
			final RecordEnumeration e=recordStore.enumerateRecords(flt,cmp,false);
			enumer=new RecordIdEnumeration(e,baseId);
			setProgress(8);
			setProgress(10);
		}
		return enumer;
	}

	public final KeyValueMap getLabel(){
		return label;
	}

	public final void setMode (int mode) throws RecordStoreException{
		// Entering mode 1 saves the header first.
		if(mode==1) flush();
		this.mode=mode;
	}

	protected final int getRecordSize(int i) throws RecordStoreException{
		return recordStore.getRecordSize(i);
	}

	protected int getBlockSize(){
		return 0;
	}
		
	/**
	 * Appends the label and every readable record to dst under new identifiers and returns the
	 * count; dst stays in mode 2 during the copy and returns to mode 1 in finally, which flushes
	 * dst's header with the copied label.
	 */
	public final int copyTo(final CachedRecordStore dst, RecordFilter flt, RecordComparator cpr) throws Exception{
		int count=0; //number of records copied
		try{
			dst.setMode(2);
			KeyValueMap src;
			if ((src=this.label)!=null){
				// Rebuilt from text, so dst gets its own map instead of sharing this one.
				KeyValueMap label=new KeyValueMap(src.toString());
				dst.label=label;
			}
			for(Enumeration e=enumerate(null,null); e.hasMoreElements();){
				try{
					// A record deleted after enumeration throws InvalidRecordIDException and is
					// skipped without being counted.
					byte[] b=load((IntIdentifier)e.nextElement());
					dst.add(b);
					count++;
				}
				catch (InvalidRecordIDException ignored){}
			}
		}
		finally{
			dst.setMode(1);
		}
		return count;
	}
}

// Local Variables:
// mode: java
// c-basic-offset: 8
// End:
