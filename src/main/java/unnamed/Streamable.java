package unnamed;

/**
 * Marks an object that EnvelopeCodec writes nothing for.
 */
public interface Streamable {
}
