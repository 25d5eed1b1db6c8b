/*
 * Holds a value tagged with a long id. writeTo emits a version marker, the id, and the value
 * serialized by EnvelopeCodec and then XOR-scrambled with a key built from the id. The codec
 * constructor reads them back in the same order and unscrambles. cipher is its own inverse, so one
 * method serves both directions.
 */
package unnamed;

import java.io.IOException;

final public class Envelope {
  private long id;

  private byte[] keyBytes;
  private int counter;
  private int idHigh;
  private Object value;

  public Envelope(long id, Object value) {
    this.id = id;
    this.value = value;
  }

  public final Object getValue() {
    return value;
  }

  public Envelope(EnvelopeCodec codec) throws IOException, LicenceException {
    codec.readInt(); // format version, not checked
    id = codec.readLong();
    byte[] data = (byte[]) codec.readObject();
    value = codec.deserialize(cipher(data));
  }

  public final boolean hasSameId(Envelope envelope) {
    if (id == envelope.id) {
      return true;
    }
    return false;
  }

  // XOR scrambling keyed by the id; applying it twice restores the data
  private byte[] cipher(byte data[]) {
    // Byte n is XORed with the id's byte n % 8 (lowest byte first) plus the id's high 32 bits
    // times n + 1, because counter is incremented before the multiply. For id 1, every eighth byte
    // from the first has its low bit flipped.
    keyBytes = new byte[8];
    long l = id;
    for (int index = 0; index < 8; index++) {
      keyBytes[index] = (byte) (l & 255L);
      l >>= 8;
    }
    idHigh = (int) (id >> 32);
    counter = 0;
    byte result[] = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      result[i] = (byte) (data[i] & 255 ^ (keyBytes[ (counter++) % 8] +
                                         idHigh *
                                         counter));
    }
    return result;
  }

  public final void writeTo(EnvelopeCodec codec) throws IOException {
    codec.writeCompactLong(1L);
    codec.writeCompactLong(id);
    codec.writeObject(cipher(codec.serialize(value)));
  }
}
