package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ItemSerializer {
	private Item[] items;
	private int itemCount;
	private static byte[] EMPTY_BYTES = new byte[0];
	
	public final void setItems(Item[] items) {
		this.items = items;
		this.itemCount = items.length;
	}
	
	public static String getItemText(Item item) {
		String s = null;
		if(item instanceof TextField) {
			s = ((TextField)item).getString();
		} else if (item instanceof EditableItem) {
			s = ((EditableItem)item).getString();
		} else if (item instanceof StringItem) {
			s = ((StringItem)item).getText();
		} else if (item instanceof DateField) {
			DateField tf = ((DateField)item);
			Date d = tf.getDate();
			s = "";
			if(d != null) {
				try {
					s=LicenceManager.formatDateCode(d, tf.getInputMode() != DateField.DATE);
				}catch(Exception x) {}
			}			
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup)item;
			int n = cg.getSelectedIndex();
			if (n >= 0) {
				s = cg.getString(n);
			} else {
				s = "";
			}
		} else {
			s = item.toString();
		}
		return s == null ? "" : s;
	}
	
	public static Item[] copyAsStringItems(Item[] src) {
		Item[] dest = new StringItem[src.length];
		for(int i=0; i<src.length; i++) {
			dest[i] = new StringItem(src[i].getLabel(), ItemSerializer.getItemText(src[i]));
		}
		return dest;
	}
	
	public final Item[] deserialize(byte[] data) {
		if(data == null) {
			data = EMPTY_BYTES;
		}
		Item[] result = new Item[this.itemCount];			
		for(int i=0; i<this.itemCount; i++) {
			result[i] = this.decodeItem(data, i);
		}
		return result;
	}

	public final void fillItems(byte[] data, Item[] result) {
		if(data == null) {
			data = EMPTY_BYTES;
		}
		for(int i=0; i<result.length; i++) {
			this.applyValue(this.extractSlice(data, i), i, result[i]);
		}
	}
	
	public final Item decodeItem(byte[] data, int fieldIndex) {
		Object raw = this.extractSlice(data, fieldIndex);
		return this.applyValue(raw, fieldIndex, null);
	}
	
	private Item applyValue(Object raw, int fieldIndex, Item target) {
		Item item = this.items[fieldIndex];
		Item ret = target;
		String s = null;
		byte b8[] = null;
		try {
			if(raw instanceof byte[]) {
				b8 = (byte[])raw;
			} else {
				s = raw.toString();
			}
			if (item instanceof TextField) {
				TextField tf = (TextField)item;
				if(b8 != null) {
					s = ItemSerializer.fromUtf8Bytes(b8); 
				}
				if(s.length() > tf.getMaxSize()) {
					s = s.substring(0, tf.getMaxSize());
				}
				if(item instanceof NumericTextField) {
					if(ret == null) {
						ret = this.createItemCopy(fieldIndex);
					}
					((NumericTextField)ret).setString(s);
				} else {
					if(ret == null) {
						ret = this.createItemCopy(fieldIndex);
					}
					((TextField)ret).setString(s);
				}
			} else if (item instanceof EditableItem) {
				EditableItem tf = (EditableItem)item;
				if(b8 != null) s = ItemSerializer.fromUtf8Bytes(b8);
				if(s.length() > tf.getMaxSize()) {
					s = s.substring(0, tf.getMaxSize());
				}
				if(ret == null) {
					ret = this.createItemCopy(fieldIndex);
				}
				((EditableItem)ret).setString(s);
			} else if (item instanceof StringItem) {
				if(b8 != null) {
					s = ItemSerializer.fromUtf8Bytes(b8);
				}
				if(ret == null) {
					ret = this.createItemCopy(fieldIndex);
				}
				((StringItem)ret).setText(s);				
			} else if (item instanceof DateField) {
				if(ret == null) {
					ret = this.createItemCopy(fieldIndex);
				}
				if(((b8 != null && b8.length > 0) || (s != null && s.length() > 0))) {
					Date d;
					if(s != null) {
						d = LicenceManager.parseDate(s);
					} else {
						LicenceManager.reverseBytes8(b8);
						long t = LicenceManager.readLong(b8, 0, b8.length);
						d = new Date(t); 
					}				
					((DateField)ret).setDate(d);
				}
			} else if (item instanceof ChoiceGroup) {
				ChoiceGroup cg = (ChoiceGroup)item;
				int n = cg.size();
				boolean[] sel = new boolean[n];
				boolean selected = ItemSerializer.selectChoices(s, b8, cg, sel);
				if(ret == null) {
					ret = this.createItemCopy(fieldIndex);
				}
				if(!selected) {
					cg.getSelectedFlags(sel);
				}
				((ChoiceGroup)ret).setSelectedFlags(sel);
			} else {
				ret = null;
			}
		} catch(Exception x) {
			// A value that fails to apply to a given item is reported, so the item does not keep
			// its old value silently.
			if(target != null) throw sneakyThrow(x);
			ret = null;
		}
		return ret;
	}

	private Object convertValue(Object raw, int fieldIndex) {
		Item item = this.items[fieldIndex];
		String s = null;
		Object ret = null;
		byte b8[] = null;
		try {
			if(raw instanceof byte[]) {
				b8 = (byte[])raw;
			} else {
				s = raw.toString();
			}
			if (item instanceof TextField) {
				TextField tf = (TextField)item;
				if(b8 != null) {
					s = ItemSerializer.fromUtf8Bytes(b8); 
				}
				if(s.length() > tf.getMaxSize()) {
					s = s.substring(0, tf.getMaxSize());
				}
				ret=s;
			} else if (item instanceof EditableItem) {
				EditableItem tf = (EditableItem)item;
				if(b8 != null) s = ItemSerializer.fromUtf8Bytes(b8);
				if(s.length() > tf.getMaxSize()) {
					s = s.substring(0, tf.getMaxSize());
				}
				ret = s;
			} else if (item instanceof StringItem) {
				if(b8 != null) {
					s = ItemSerializer.fromUtf8Bytes(b8);
				}
				ret = s;
			} else if (item instanceof DateField) {
				Date d;
				if(((b8 != null && b8.length > 0) || (s != null && s.length() > 0))) {
					if(s != null) {
						d = LicenceManager.parseDate(s);
					} else {
						LicenceManager.reverseBytes8(b8);
						long t = LicenceManager.readLong(b8, 0, b8.length);
						d = new Date(t); 
					}				
				} else {
					d = new Date(0);
				}
				ret=d;
			} else if (item instanceof ChoiceGroup) {
				ChoiceGroup cg = (ChoiceGroup)item;
				int n = cg.size();
				boolean[] sel = new boolean[n];
				boolean selected = ItemSerializer.selectChoices(s, b8, cg, sel);
				if(!selected) {
					sel[cg.getSelectedIndex()] = true;
				}
				ret = sel;
			}
		} catch(Exception x) {
			ret = null;
		}
		return ret;
	}

	private static boolean selectChoices(String s, byte b8[], ChoiceGroup cg, boolean[] sel) {
		int n = cg.size();
		boolean selected = false;
		if(s != null && s.length() > 0) {					
			s = s.toLowerCase();
			for(int i=0; i<n; i++) {
				if(s.equals(cg.getString(i).toLowerCase())) {
					sel[i]=true;
					selected = true;
					break;
				}
			}
		}
		if(b8 != null && b8.length > 0) {
			int m = b8[0];
			// a first byte marked with 0xc0 starts a 4 byte selection mask
			if((b8[0] & 0xc0) == 0xc0) {
				m -= 0xc0;
				for(int c=1; c<4; c++) {
					m <<= 8;
					m += b8[c] & 0xff; 
				}
			}
			for(int i=0; i<n; i++) {
				if((m & (1<<i)) != 0) {
					sel[i] = true;
					selected = true;
				}					
			}
		}
		return selected;
	}

	public final Item createItemCopy(int fieldIndex) {
		Item orig = this.items[fieldIndex];
		Item item = null;
		if (orig instanceof NumericTextField) {
			NumericTextField tf = (NumericTextField)orig;
			item = new NumericTextField(tf.getLabel(), tf.getString());
		} else if (orig instanceof TextField) {
			TextField tf = (TextField)orig;
			item = new TextField(tf.getLabel(), tf.getString(),
					tf.getMaxSize(), tf.getConstraints());
		} else if (orig instanceof EditableItem) {
			EditableItem tf = (EditableItem)orig;
			item = new EditableItem(tf.getLabel(), tf.getString(),
					tf.getMaxSize(), tf.getConstraints());
		} else if (orig instanceof StringItem) {
			StringItem tf = (StringItem)orig;
			item = new StringItem(tf.getLabel(), tf.getText());
		} else if (orig instanceof DateField) {
			DateField tf = (DateField)orig;
			item = new DateField(tf.getLabel(), tf.getInputMode());
		} else if (orig instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup)orig;
			item = new ChoiceGroup(cg.getLabel(), LicenceManager.choiceType);
			for (int i=0; i < cg.size(); i++) {
				((ChoiceGroup)item).append(cg.getString(i), cg.getImage(i));
			}
		} else if (orig instanceof Gauge) {
			Gauge g = (Gauge)orig;
			item = new Gauge(g.getLabel(), g.isInteractive(), g.getMaxValue(),g.getValue());
		}
		return item;
	}

	public final Item[] createItemCopies() {		
		Item[] result = new Item[this.itemCount];			
		for(int i=0; i<this.itemCount; i++) {
			result[i] = this.createItemCopy(i);
		}
		return result;
	}

	/** extracts the bytes of one item's value from the complete
	 * item array byte representation.
	 * @param data
	 * @param fieldIndex 0 based index of the field to extract data for.
	 * @return the value bytes, may be empty
	 */
	private byte[] extractSlice(byte[] data, int fieldIndex) {
		int offsets = this.computeOffsets(data, fieldIndex);
		int start = offsets & 0xffff;
		int end = offsets >>> 16;
		byte[] result = new byte[end-start];
		if(result.length > 0) {
			System.arraycopy(data, start, result, 0, result.length);
		}
		return result;
	}

	/** computes the begin and end byte offsets for an item's value within the
	 * complete item array byte representation data
	 * @return int packing the start offset in the lower 16 bits
	 * and the exclusive end offset in the upper 16 bits.
	 */
	public final int computeOffsets(byte[] data, int fieldIndex) {
		int start = this.getPrefixLength();
		if(data == null) {
			data = EMPTY_BYTES;
			start = 0;
		}
		int end = start - 1;
		
		for(int i=0; i<=fieldIndex; i++) {
			start = ++end;	//skip the | delimiter
			Item item = this.items[i];
			if (item instanceof DateField) {
				if(end < data.length && data[end] != '|') {   
					end += 8;
				}
			} else if (item instanceof ChoiceGroup) {
				if(end >= data.length || (data[start] & 0xc0) != 0xc0) {
					end++;
				} else {
					end+=4;
				}
			}
			while(end < data.length && data[end] != '|') {
				end++;
			}
			if(end > data.length) {
				end = start;
			}
		}
		
		return (end << 16) + start;

	}
	
	public byte[] serialize(Item[] items) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for(int i=0; i<items.length; i++) {
			try {
				if (i > 0) {
					os.write('|');
				}
				ItemSerializer.writeItem(items[i], os);
			} catch(Exception x) {
				throw sneakyThrow(new Exception("failed to process item " + i + ", exception: " + x));
			}
		}
		byte data[] = os.toByteArray();
		try{os.close();} catch(IOException x) {}
		return data;
	}
	
	private static void writeItem(Item item, ByteArrayOutputStream os) {
		if (item instanceof DateField) {
			DateField tf = (DateField)item;
			Date d = tf.getDate();
			if(d != null) {
				long t = d.getTime();
				byte b8[] = new byte[8];
				LicenceManager.writeLong(t, b8, 0, 8);
				LicenceManager.reverseBytes8(b8);
				os.write(b8, 0, b8.length);
			}					
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup)item;
			int n = cg.size();
			boolean[] sel = new boolean[n];
			cg.getSelectedFlags(sel);
			int m = 0;
			for(int i = 0; i < n; i++) {
				if(sel[i]) {
					m |= 1 << i;
				} 
			}
			// One mask byte with both top bits set would read as the 4 byte marker.
			if(n >= 9 || (m & 0xc0) == 0xc0) {
				for(int b = 24; b >= 0; b -= 8) {
					byte b8 = (byte)(m >>> b);
					if(b == 24) b8|= 0xc0;
					os.write(b8 & 0xff);
				}
			} else {
				os.write(m & 0xff);
			}
		} else {	
			String s = ItemSerializer.getItemText(item);
			byte buf8[] = ItemSerializer.getUtf8Bytes(s);
			// A '|' would end the field, so it is kept as 0xFF, a byte that UTF-8 never uses.
			for(int i = 0; i < buf8.length; i++) if(buf8[i] == '|') buf8[i] = (byte)0xFF;
			try {
				os.write(buf8);
			} catch(IOException x) {
				throw sneakyThrow(x);
			}
		}		
	}

	protected int getPrefixLength() {
		return 0;
	}

	public final boolean isNumericField(int fieldIndex) {
		Item item = this.items[fieldIndex];
		boolean numeric = false;
		if(item instanceof TextField) {
			TextField tf = ((TextField)item); 
			numeric = tf.getConstraints() == TextField.NUMERIC;
		}
		return numeric;
	}
	
	public final Object decodeValue(byte[] data, int fieldIndex) {
		Object raw = this.extractSlice(data, fieldIndex);
		Object ret = null;
		try {
			Item item = this.items[fieldIndex];
			if (item instanceof TextField) {
				TextField tf = (TextField)item;
				if(tf.getConstraints() == TextField.NUMERIC) {
					String s = (String)this.convertValue(raw, fieldIndex);
					int n = Integer.parseInt(s);
					ret = new Integer(n);
				}
			}
		} catch(Exception x) {
			//do nothing
		}
		if(ret == null) {
			ret = raw;
		}
		return ret;
	}
	
	/** This method returns the index of the position field, a numeric text field
	 * 
	 * @return the index of a numeric text field within the item array. -1 if none is found.
	 */
	public final int indexOfPositionField() {
		int j = -1;
		for(int i=0; i<this.items.length; i++) {
			Item item = this.items[i];
			if(item instanceof NumericTextField) {
				j = i;
				break;
			}				
		}
		return j;
	}
				
	public final String[] getLabels() {
		String[] s = new String[itemCount];
		for(int i=0; i<itemCount; i++) {
			s[i] = this.items[i].getLabel();
		}
		return s;
	}

	public final String joinLabels(int separator) {
		StringBuffer b = new StringBuffer();
		for(int i = 0; i< itemCount; i++){
			Item item = this.items[i]; 
			if(i>0) b.append((char)separator);
			b.append(item.getLabel());
		}
		return b.toString();
	}

	public static String joinValues(Item[] items, char separator) {
		StringBuffer b = new StringBuffer(64);
		for(int i = 0; i< items.length; i++){ 
			if(i>0) b.append('\t');
			Item item = items[i];
			b.append(ItemSerializer.getItemText(item));
		}
		return b.toString();
	}

	/** parses a record delimited by tab (\t, \u0009) into the configured item list.
	 * Missing values are treated as empty.
	 * @param row the record
	 * @param separator 
	 * @param items the items to parse the values into.
	 */
	public final void parseRecord(String row, char separator, Item[] items) {
		CsvLine line = new CsvLine(row, '\t');
		String s = null; 
		int i=0;
		for(; i< this.itemCount; i++) {
			try {
				if(i < line.size()) {
					s = (String)line.elementAt(i);
				} else {
					s = "";
				}
				this.applyValue(s, i, items[i]);
			} catch(RuntimeException x) {
				row = row.replace('\t', ' ');
				throw sneakyThrow(new Exception("Error (" + s + ") in " + row +  ", " + x));
			}
		}
	}
	
	public static byte[] getUtf8Bytes(String s) {
		byte[] ret;
		try {
			ret = s.getBytes("UTF-8");
		} catch(UnsupportedEncodingException x) {
			ret = s.getBytes();
		}
		return ret;
	}
	
	public static String fromUtf8Bytes(byte[] buf8) {
		String ret;
		// 0xFF stands for a '|' in the text (see writeItem); the bytes are a copy of the record's.
		for(int i = 0; i < buf8.length; i++) if(buf8[i] == (byte)0xFF) buf8[i] = '|';
		try {
			ret =  new String(buf8, "UTF-8");
		} catch(UnsupportedEncodingException x) {
			ret =  new String(buf8);
		}
		return ret;
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
