/*
 * Wraps an int for use as a hash table key: hashCode is the value and equals compares values, so
 * two IntIdentifier(5) objects match.
 */
package unnamed;

/**
 * An int value compared by value
 */

public final class IntIdentifier {
	private int value;
	public IntIdentifier(int val) {
		value = val;
	}
	public final int getValue() {
		return value;
	}
	public final String toString() {
		return "" + getValue();
	}
	public final int hashCode() {
		return value;
	}
	public final boolean equals(Object obj) {
		return (obj != null
			&& obj instanceof IntIdentifier && value == ((IntIdentifier) obj).value);
	}
}
