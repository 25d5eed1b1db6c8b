package unnamed;

/**
 * Thrown when we attempt to use a method on a footprint which does not implement the full MIDP specification.
 *
 */
final public class MidpUnsupportedException extends RuntimeException {
		/**
		 * Unchecked, so callers need not declare it; the message is always the same.
		 */
		public MidpUnsupportedException() {
								super("Function not supported on this version of Java MIDP");
						}
}
