package unnamed;

/**
 * Licence code arithmetic used by LicenceCodeChecker and LicenceManager.
 */
public class CodeGenerator {
	/** The 16 characters a code is written in; two of them make one byte, low nibble first. */
	protected static final char[] alphabet = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public CodeGenerator() {
	}

	/**
	 * Rolling checksum of s, started from the salt. Never returns
	 * Integer.MAX_VALUE, which LicenceManager uses as "no checksum".
	 */
	public static int checksum(int salt, String s) {
		// The salt makes one string give different checksums per caller: encodeSixChars uses 6,
		// hashPair 2 and encodeTwo 3.
		int h = salt ^ 0x5bd1e995;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				// Arithmetic wraps on overflow, and the result depends on every character and its
				// order.
				h = h * 31 + s.charAt(i);
				h ^= h >>> 15;
			}
		}
		h ^= h >>> 13;
		h *= 0x2c1b3c6d;
		h ^= h >>> 16;
		if (h == Integer.MAX_VALUE) {
			h = 0;
		}
		return h;
	}

	/** Sum of the character values of s. */
	public static int sumChars(String s) {
		int sum = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				sum += s.charAt(i);
			}
		}
		return sum;
	}

	/** The value as lower-case hex text. */
	public static String toHex(long v) {
		return Long.toString(v, 16);
	}

	/**
	 * Two code characters to a day number (days since 1970-01-01): the
	 * byte idx0 * 16 + idx1 counts 64-day steps from day 16384.
	 */
	public static int codeOf(String twoChars) {
		if (twoChars == null || twoChars.length() != 2) {
			throw new IllegalArgumentException("Invalid code");
		}
		int hi = indexOf(twoChars.charAt(0));
		int lo = indexOf(twoChars.charAt(1));
		if (hi < 0 || lo < 0) {
			throw new IllegalArgumentException("Invalid code");
		}
		// Example: "0f" gives (0 * 16 + 15) * 64 + 16384 = 17344. Results run from 16384 ("00") to
		// 32704 ("ff") in steps of 64.
		return (hi * 16 + lo) * 64 + 16384;
	}

	/** Only the characters '0'..'9' of s. */
	public static String digitsOnly(String s) {
		StringBuffer sb = new StringBuffer();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Scrambles key into 1 .. 10^digits - 2, so that a further
	 * "% (10^digits - 1)" never gives 0. Returns 0 when digits < 1.
	 */
	public static int mixDigits(int key, int digits) {
		if (digits < 1) {
			return 0;
		}
		int limit = 1;
		// limit stops at 10^9 so it fits in an int; a digits value above 9 acts as 9.
		for (int i = 0; i < digits && i < 9; i++) {
			limit *= 10;
		}
		int h = key * 0x9e3779b1;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		int range = limit - 2;
		if (range < 1) {
			range = 1;
		}
		// The mask clears the sign bit so % is never negative. For digits 1: limit 10, range 8,
		// result 1 to 8.
		return 1 + (h & 0x7fffffff) % range;
	}

	/** Uninstall code for a device code and application name; always positive. */
	public int hashToken(int deviceCode, String appName) {
		int h = checksum(deviceCode, appName) & 0x7fffffff;
		// A masked value of 0 becomes 1, so the code is at least 1.
		return h == 0 ? 1 : h;
	}

	/** s without its space characters. */
	protected static String stripSpaces(String s) {
		// s must not be null, unlike the other helpers here.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Six rolling-key values (0..255) derived from key. */
	protected static char[] encodeSixChars(String key) {
		char[] out = new char[6];
		int h = checksum(6, key);
		for (int i = 0; i < 6; i++) {
			h = h * 1103515245 + 12345;
			// Each step moves h on and keeps bits 16 to 23, so every value is 0 to 255.
			out[i] = (char) ((h >>> 16) & 0xff);
		}
		return out;
	}

	/** Two alphabet characters checking key together with payload. */
	protected static char[] hashPair(String key, String payload) {
		return pairOf(checksum(checksum(2, key), payload));
	}

	/** Two alphabet characters checking s. */
	protected static char[] encodeTwo(String s) {
		return pairOf(checksum(3, s));
	}

	private static char[] pairOf(int h) {
		// High nibble first: h = 0x3c gives '3', 'c'.
		return new char[] {
			alphabet[(h >>> 4) & 0x0f], alphabet[h & 0x0f]
		};
	}

	private static int indexOf(char c) {
		for (int i = 0; i < alphabet.length; i++) {
			if (alphabet[i] == c) {
				return i;
			}
		}
		return -1;
	}
}
