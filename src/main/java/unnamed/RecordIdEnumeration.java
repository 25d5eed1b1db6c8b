/*
 * Adapts an RMS RecordEnumeration to an Enumeration of identifiers relative to baseId, skipping
 * raw ids at or below baseId and ids that fail to read.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

final public class RecordIdEnumeration implements Enumeration{
	private RecordEnumeration enumeration;
	private int baseId;
	private IntIdentifier current;

	public RecordIdEnumeration(RecordEnumeration enumeration,int baseId){
		this.enumeration=enumeration;
		this.baseId=baseId;
	}

	/**
	 * Stores the next usable id in current for nextElement, so each nextElement needs a preceding
	 * hasMoreElements.
	 */
	final public boolean hasMoreElements(){
		current=null;
		boolean b=false;
		while (true){
			if ((b=enumeration.hasNextElement())==false) break;
			try{
				int i;
				if ((i=enumeration.nextRecordId())<=baseId) continue;
				current=new IntIdentifier(i-baseId);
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
