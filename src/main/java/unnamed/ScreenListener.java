package unnamed;

import app.UiElement;

/**
 * Interface to be provided by all clients who will handle a
 * UiElement event.
 */
public interface ScreenListener {
    public void handleEvent(UiElement source) throws Exception;
    /**
     * Returns text about the source; AppScreen's default returns null.
     */
    public String describe(UiElement source) throws Exception;
}
