/*
 * Base class for app screens: the constructor takes the shared CommandSet and the platform from
 * the licence manager, and the event and describe callbacks do nothing until a subclass overrides
 * them.
 */
package unnamed;

import app.UiElement;

/**
 * Superclass for app displays
 */

public class AppScreen implements ScreenListener {
	protected CommandSet handler;
	protected PlatformHost platform;
	private String title;
	public AppScreen(LicenceManager manager, String thisTitle) {
		title = thisTitle;
		handler = CommandSet.getInstance(manager);
		platform = manager.getPlatform();
	}
	public void handleEvent(UiElement element) throws Exception {}
	public String describe(UiElement element) throws Exception { return null; }
	public final void setTitle(String newTitle) { title = newTitle; }
	public final String getTitle() { return title; }
	protected void destroy() {}
}
