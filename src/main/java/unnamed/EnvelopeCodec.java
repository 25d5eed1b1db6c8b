/*
 * Encodes and decodes a tagged binary format over data streams. Each value opens with one byte:
 * with its top bit clear it starts a compact integer of one, two or four bytes, otherwise it is a
 * type tag from 128 upward followed by that type's payload. writeObject and readObject recurse for
 * arrays and vectors, and envelopes call back into this codec. serialize and deserialize swap in
 * an in-memory stream and then restore the caller's, so they can run inside an ongoing write or
 * read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final public class EnvelopeCodec {

	private static final int T_NULL = 128;
	private static final int T_BYTE_ARRAY = 129;
	private static final int T_VECTOR = 130;
	private static final int T_EXCEPTION = 131;
	private static final int T_STRING = 132;
	private static final int T_LONG = 133;
	private static final int T_INT_ARRAY = 135;
	private static final int T_ENVELOPE = 136;
	private static final int T_OBJECT_ARRAY = 137;

	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	private ByteArrayOutputStream byteBuffer = null;

	public final void setOutput(DataOutputStream dos) {
		// The stream held before is closed when a new one is set, so a stream handed to setOutput
		// belongs to the codec from then on.
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) {
			}
			outputStream = null;
		}

		if (dos == null) {
			byteBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteBuffer);
		} else {
			outputStream = dos;
		}
	}

	public final void setInput(DataInputStream dos) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) { /* ignore */
			}
			inputStream = null;
		}

		inputStream = dos;
	}

	public final void setInputBytes(byte[] buf) {
		setInput(new DataInputStream(new ByteArrayInputStream(buf)));
	}

	public final byte[] toByteArray() {
		if (byteBuffer != null) {
			return byteBuffer.toByteArray();
		} else {
			return null;
		}
	}

	public final byte[] serialize(Object obj) {
		// Saves the caller's stream and buffer so this can run in the middle of another write, as
		// Envelope.writeTo does; the finally block restores them even on failure.
		DataOutputStream oldOutputStream = outputStream;
		ByteArrayOutputStream oldByteBuffer = byteBuffer;
		try {
			outputStream = null; // keeps setOutput from closing the saved stream
			setOutput(null);
			writeObject(obj);
			outputStream.flush();
			return byteBuffer.toByteArray();
		} catch (Throwable t) {
			// The original throwable, checked ones such as IOException included, leaves this
			// method unchanged although none is declared.
			throw EnvelopeCodec.<RuntimeException>sneakyThrow(t);
		} finally {
			outputStream = oldOutputStream;
			byteBuffer = oldByteBuffer;
		}
	}

	public final Object deserialize(byte[] buf) throws IOException,
			LicenceException {
		DataInputStream oldIS = inputStream;
		try {
			// Clearing the field first stops setInput from closing the caller's stream, which the
			// finally block restores.
			inputStream = null;
			setInputBytes(buf);
			return readObject();
		} finally {
			inputStream = oldIS;
		}
	}

	public final Object readObject() throws IOException, LicenceException {
		Object object;
		int b1;
		// Bits 6 and 5 set the length: 00xxxxxx is one byte for -32..31 (0x25 is 5); 010xxxxx adds
		// one byte for -4096..4095 (0x50 0x64 is 4196 - 4096 = 100); 011xxxxx adds three bytes for
		// -2^28..2^28-1. Each comes back as Integer, whatever type was written.
		if (((b1 = inputStream.readUnsignedByte()) & 0x80) == 0) {
			if ((b1 & 0x40) == 0) {
				int small = b1 - 0x20;
				object = new Integer(small);
			} else if ((b1 & 0x60) == 0x40) {
				int b2 = inputStream.readUnsignedByte();
				int medium = (((b1 & 0x1F) << 8) + b2) - 0x1000;
				object = new Integer(medium);
			} else {
				int b2 = inputStream.readUnsignedByte();
				int b3 = inputStream.readUnsignedByte();
				int b4 = inputStream.readUnsignedByte();
				int big = (((b1 & 0x1F) << 24) + (b2 << 16) + (b3 << 8) + b4)
						- 0x10000000;
				object = new Integer(big);
			}
		} else {
			object = readTagged(b1);
		}
		return object;
	}

	private Object readTagged(int cmd) throws IOException, LicenceException {
		Object object = null;
		switch (cmd) {
		default:
			throw new IOException("Streamer unsupported object type: " + cmd);

		case T_LONG:
			object = new Long(inputStream.readLong());
			break;

		case T_STRING:
			object = inputStream.readUTF();
			break;

		case T_OBJECT_ARRAY:
			int num = readLength();
			Vector elements = new Vector();
			// Growing a Vector one element at a time, instead of allocating num slots up front,
			// means a corrupt count ends at end of stream rather than in one huge allocation.
			while (elements.size() < num) {
				elements.addElement(readObject());
			}
			object = new Object[num];
			elements.copyInto((Object[]) object);
			break;

		case T_NULL:
			break;

		case T_VECTOR:
			int max = inputStream.readUnsignedByte();
			object = new Vector(max);
			int cnt = 0;
			while (cnt < max) {
				((Vector) object).addElement(readObject());
				cnt++;
			}
			break;

		case T_BYTE_ARRAY:
			int ix = inputStream.readUnsignedShort();
			object = new byte[ix];
			inputStream.readFully(( (byte[]) object));
			break;

		case T_EXCEPTION:
			// An exception record aborts the whole read with a LicenceException carrying the
			// writer's code and detail.
			int error = (int) readLong();
			Object detail = readObject();
			throw new LicenceException(error, detail);

		case T_ENVELOPE:
			object = new Envelope(this);
			break;

		case T_INT_ARRAY:
			int iy = 0;
			int count = readLength();
			// Starts with at most 64 slots and doubles, jumping straight to count once past half
			// of it: count 300 grows 64, 128, 256, then 300, and count 100 grows 64 then 100.
			int[] values = new int[Math.min(count, 64)];
			while (iy < count) {
				if (iy == values.length) {
					int[] grown = new int[(iy > count / 2) ? count : iy * 2];
					System.arraycopy(values, 0, grown, 0, iy);
					values = grown;
				}
				values[iy++] = (int) readLong();
			}
			object = values;
			break;
		}

		return object;
	}

	private int readLength() throws IOException, LicenceException {
		long len = readLong();
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("Stream corrupt");
		}
		return (int) len;
	}

	/**
	 * Reads a compactly encoded Integer or Long from the stream and narrows
	 * it to int.
	 */
	public final int readInt() throws IOException, LicenceException {
		return (int) readLong();
	}

	public final long readLong() throws IOException, LicenceException {
		Object obj = readObject();

		// Only compact integers and tagged longs are accepted; anything else, null included, means
		// the stream is out of step.
		if (obj instanceof Integer) {
			return ( (Integer) obj).intValue();
		}
		if (obj instanceof Long) {
			return ( ( (Long) obj).longValue());
		}
		throw new IOException("Stream corrupt");
	}

	private void writeException(Throwable e) throws IOException {

		writeTag(T_EXCEPTION);
		// Non-licence throwables are wrapped with code 3003 and their stack trace is printed. A
		// null detail is sent as an empty string.
		LicenceException ise = LicenceException.wrap(3003, e);
		writeCompactLong(ise.getErrorCode());
		Object detail = ise.getDetail();
		if (detail == null) {
			detail = "";
		}
		writeObject(detail);

	}

	/**
	 * Checks run in this order, so Streamable wins over the later array, Vector and Envelope
	 * cases. Byte, Short, Integer and Long share the compact integer form, and any other type
	 * falls through to its toString text.
	 */
	public final void writeObject(Object obj) {
		try {

			if (obj == null) {
				writeTag(T_NULL);
				return;
			}

			if (obj instanceof Byte) {
				writeCompactLong( ( (Byte) obj).byteValue());
				return;
			}

			if (obj instanceof Short) {
				writeCompactLong( ( (Short) obj).shortValue());
				return;
			}

			if (obj instanceof Integer) {
				writeCompactLong( ( (Integer) obj).intValue());
				return;
			}

			if (obj instanceof Long) {
				writeCompactLong( ( (Long) obj).longValue());
				return;
			}

			if (obj instanceof Streamable) {
				// no value is written for Streamable objects; they take their place as null
				writeTag(T_NULL);
				return;
			}

			if (obj instanceof byte[]) {
				if (( ( (byte[]) obj).length > 65535)) {
					throw (new IOException("Object too large to stream"));
				}
				writeTag(T_BYTE_ARRAY);
				outputStream.writeShort( ( (byte[]) obj).length);
				outputStream.write( ( (byte[]) obj));
				return;
			}

			if (obj instanceof int[]) {
				writeIntArray( (int[]) obj);
				return;
			}

			if (obj instanceof Object[]) {
				Object objects[] = (Object[]) obj;
				writeTag(T_OBJECT_ARRAY);
				writeCompactLong(objects.length);
				for (int i = 0; i < objects.length; i++) {
					try {
						writeObject(objects[i]);
					} catch (Exception e) {
						try {
							writeException(e);
						} catch (Exception e2) {
							writeString(e2.toString());
						}
					}
				}
				return;
			}

			if (obj instanceof Vector) {
				Vector vector = (Vector) obj;
				int len = vector.size();
				if (len > 255) {
					throw new IOException("Too many objects to stream");
				}
				writeTag(T_VECTOR);
				// writeTag stores the count in a single byte, hence the 255 limit.
				writeTag(len);
				for (int i = 0; i < len; i++) {
					try {
						writeObject(vector.elementAt(i));
					} catch (Exception e) {
						try {
							writeException(e);
						} catch (Exception e2) {
							writeString(e2.toString());
						}
					}
				}
				return;
			}

			if (obj instanceof Envelope) {
				writeTag(T_ENVELOPE);
				Envelope envelope = (Envelope) obj;
				envelope.writeTo(this);
				return;
			}
			writeString(obj.toString());
			if (! (obj instanceof String)) {
				System.out.println("ObjectStreamer using String for class "
						+ obj.getClass().getName());
			}
		}

		catch (Throwable t) {
			throw EnvelopeCodec.<RuntimeException>sneakyThrow(t);
		}
	}

	public final void writeCompactLong(long l) throws IOException {
		// Picks the shortest form: one byte adds 32, so 5 becomes 0x25; two bytes add 4096 under
		// the 010 prefix, so 100 becomes 4196 = 0x50 0x64; four bytes add 2^28 under 011; wider
		// values use T_LONG plus eight bytes.
		if ((l >= -32) && (l < 32)) {
			writeTag( (int)l + 0x20);
			return;
		}

		if ((l >= -4096) && (l < 4096)) {
			long len = l + 4096;
			writeTag( (int) ( (len >> 8) + 64));
			writeTag( (int) (len & 255));
			return;
		}

		if ((l >= -268435456) && (l < 268435456)) {
			long len = l + 268435456;
			writeTag( (int) ( (len >> 24) + 96));
			writeTag( (int) ( (len >> 16) & 255));
			writeTag( (int) ( (len >> 8) & 255));
			writeTag( (int) (len & 255));
			return;
		}

		writeTag(T_LONG);
		outputStream.writeLong(l);
	}

	private void writeString(String str) throws IOException {
		writeTag(T_STRING);
		outputStream.writeUTF(str);
	}

	private void writeIntArray(int data[]) throws IOException {
		writeTag(T_INT_ARRAY);
		writeCompactLong(data.length);
		for (int c = 0; c < data.length; c++) {
			writeCompactLong(data[c]);
		}
	}

	private void writeTag(int tag) throws IOException {
		outputStream.writeByte(tag);
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is unchecked and erased at runtime, so t is thrown as itself, whatever its
		// type.
		throw (T) t;
	}
}
