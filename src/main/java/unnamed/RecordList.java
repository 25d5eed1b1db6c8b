/*
 * Keeps records in memory as a Vector of byte arrays indexed from 0, serialized whole through
 * EnvelopeCodec, with add, set, get and delete that report bad ids as InvalidRecordIDException.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

final public class RecordList{
	/**
	 * Marks deleted slots; slots are never reused, so ids stay stable, and the check uses equals,
	 * so any Integer -2 counts as deleted.
	 */
	final private static Object deletedSentinel=new Integer(-2);
	private Vector records;

	public RecordList(int size){
		records=new Vector(size);
	}

	public RecordList(byte[] data) throws RecordStoreException{
		try{
			EnvelopeCodec c;
			(c=new EnvelopeCodec()).setInputBytes(data);
			records=(Vector)c.readObject();
		}
		catch(Exception e){
			throw new RecordStoreException(e.getMessage());
		}
	}

	final byte[] toByteArray() throws RecordStoreException{
		try{
			EnvelopeCodec c;
			(c=new EnvelopeCodec()).setOutput(null);
			c.writeObject(records);
			return c.toByteArray();
		}
		catch(Exception e){
			throw new RecordStoreException(e.getMessage());
		}
	}

	final int recordCount(){
		return records.size();
	}

	final byte[] getRecord(int id) throws RecordStoreException{
		checkRecordId(id);
		return (byte[])records.elementAt(id);
	}

	final int addRecord(byte[] data,int offset,int length) throws RecordStoreException{
		// The null placeholder passes checkRecordId, so setRecord can fill the new last slot.
		records.addElement(null);
		int id=records.size()-1;
		setRecord(id,data,offset,length);
		return id;
	}

	final void setRecord(int id,byte[] data,int offset,int length) throws RecordStoreException{
		checkRecordId(id);
		// Copies the slice, so later changes to the caller's array do not reach the list.
		byte[] b=new byte[length];
		for(int i=0;i<length;++i) b[i]=data[offset++];
		records.setElementAt(b,id);
	}

	final void delete(int id) throws RecordStoreException{
		checkRecordId(id);
		records.setElementAt(deletedSentinel,id);
	}
	
	private void checkRecordId(int id) throws RecordStoreException{
		Object o;
		if (id>=records.size()||((o=records.elementAt(id))!=null&&o.equals(deletedSentinel))){
			throw new InvalidRecordIDException("Bad record "+id);
		}
	}
}
