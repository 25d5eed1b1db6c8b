package unnamed;

import java.util.Enumeration;

import app.UiElement;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick a directory, or a file, from the FileConnection roots. A directory's entries
 * are shown in a list; selecting one opens it, ".." goes up.
 */
public final class FileChooser extends AppScreen {
	private String path;
	private String fileName;
	private boolean selectDirectory;
	private boolean chosen;
	private List list;

	public FileChooser(LicenceManager manager, String startPath, Object filter,
		boolean selectDirectory) {
		super(manager, "Select");
		path = startPath;
		this.selectDirectory = selectDirectory;
	}

	public void handleEvent(UiElement element) throws Exception {
		// This compares references, so it only matches the very String that getTitle() returns.
		if (element.title == getTitle()) {
			list = new List(getTitle(), List.IMPLICIT);
			fill();
			element.value = list;
			// A "Select" command is added only when choosing a directory.
			element.commands = selectDirectory ? new Object[] {"Select", CommandSet.BACK}
				: (Object) CommandSet.BACK;
		}
	}

	public String describe(UiElement element) throws Exception {
		if (element.command == List.SELECT_COMMAND && list.getSelectedIndex() != -1) {
			String entry = list.getString(list.getSelectedIndex());
			if (entry.equals("..")) {
				// The search starts before the trailing '/'. "/a/b/" gives n = 2 and path "/a/";
				// "/a/" gives n = 0 and null, which lists the roots again.
				int n = path.lastIndexOf('/', path.length() - 2);
				path = n > 0 ? path.substring(0, n + 1) : null;
			} else if (entry.endsWith("/")) {
				// Directory entries end in '/'. From the roots, "/" is prefixed, so "root/"
				// becomes "/root/".
				path = (path == null ? "/" : path) + entry;
			} else if (!selectDirectory) {
				fileName = entry;
				chosen = true;
				// "Back" makes CommandSet pop this screen.
				return "Back";
			}
			fill();
		} else if (element.commandLabel == "Select" && path != null) {
			chosen = true;
			return "Back";
		}
		return null;
	}

	/** Lists the roots, or the entries of the current directory */
	private void fill() throws Exception {
		list.deleteAll();
		Enumeration entries;
		if (path == null) {
			entries = platform.listRoots();
		} else {
			// ".." appears only below a root, and going up from a root returns to the roots list.
			list.append("..", null);
			FileConnection dir = (FileConnection) Connector.open("file://" + path,
				Connector.READ);
			try {
				entries = dir.list();
			} finally {
				dir.close();
			}
		}
		while (entries.hasMoreElements()) {
			list.append((String) entries.nextElement(), null);
		}
		list.setTitle(path == null ? getTitle() : path);
	}

	/** The chosen directory, as "/root/dir/" */
	public String getPath() {
		// null until the user has confirmed a choice.
		return chosen ? path : null;
	}

	/** The chosen file's URL */
	public String getURL() {
		return chosen && fileName != null ? "file://" + path + fileName : null;
	}
}
