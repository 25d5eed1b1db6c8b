/*
 * Enumerates a CachedRecordStore's identifiers in ascending order, trying each from 1 up to the
 * next record id taken at construction and keeping those that load.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

final public class RecordIdIterator implements Enumeration{
	private CachedRecordStore store;
	private IntIdentifier current;
	private int nextId;
	private int endId;

	public RecordIdIterator(CachedRecordStore store) throws RecordStoreException{
		this.store=store;
		this.nextId=1;
		this.endId=store.getNextRecordID();
	}

	final public boolean hasMoreElements(){
		current=null;
		boolean b=false;
		//Can't use store.enumerate() as that calls us ...
		while (nextId<endId){
			try{
				IntIdentifier id=new IntIdentifier(nextId++);
				// Loading also fills the store's cache; current is what nextElement returns, so
				// call hasMoreElements first.
				store.load(id);
				current=id;
				b=true;
			}
			// skip deleted or unreadable records
			catch(InvalidRecordIDException ex){
				continue;
			}
			catch(Exception ex){
				continue;
			}
			break;
		}
		return b;
	}

	final public Object nextElement(){
		return current;
	}
	
}

// Local Variables:
// mode: java
// c-basic-offset: 8
// End:
