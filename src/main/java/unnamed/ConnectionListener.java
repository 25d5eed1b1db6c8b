package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Interface for any client who may want to be notified
 * of a HTTP connection being established
 */

public interface ConnectionListener {
	/**
	 * Called before the response code is read, so the request can still be changed.
	 */
	public void onConnected(HttpConnection h) throws IOException;
}
