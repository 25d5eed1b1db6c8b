/*
 * Help content as a flat array of alternating entries, where each title string is followed by its
 * description, giving three title and text pairs.
 */
package unnamed;

public interface HelpStrings {
	
	static final Object HELP_TEXTS[] = new Object[] {	
		"LMArchive",
		"Holds archive sets containing backup copies of data from other applications. When first run, it automatically creates the archive sets which other applications can then use to backup data to or restore data from. All backup and restore action is controlled from the other applications",
		"Clear Archive Set",
		"Empties an archive set to release space",
		"Exit",
		"Allow the Archive sets to be used by other applications"
	};

}
