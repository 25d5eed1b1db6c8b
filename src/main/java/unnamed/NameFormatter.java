package unnamed;

/**
 * Turns a class's simple name into words, "ArchiveSetsForm" into "Archive Sets Form".
 */
public final class NameFormatter {

	/**
	 * Only a lower-to-upper change splits words: "LMArchive" stays "LMArchive". name must not be
	 * null.
	 */
	public static String toWords(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A capital that follows a lower case letter starts a new word.
			if (i > 0 && Character.isUpperCase(c)
				&& Character.isLowerCase(name.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
