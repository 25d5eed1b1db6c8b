/*
 * Opens an HTTP connection and follows 301, 302, 303 and 307 redirects until some other response
 * arrives. The listener is called on each new connection before its response code is read, so it
 * can set the method and headers and write the body. getInputStream opens the body only for a 200
 * response; for any other code it throws a LicenceException carrying the code and the message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens HTTP connections, following redirects.
 */

public final class HttpConnector {
	/**
	 * Only Connector.open is serialized by this lock; the listener call and the response handling
	 * run outside it.
	 */
	private static Object lock = new String("HCHLock");

	public static HttpConnection openConnection(String uri, ConnectionListener listener)
			throws IOException, InterruptedException {
		HttpConnection connection = null;
		// A null uri skips the loop and the method returns null.
		boolean followRedirect = uri != null;
		while ( followRedirect ) {
			synchronized (lock) {
			    connection = (HttpConnection) Connector.open(uri);
			    followRedirect = false;
			}
			if ( listener != null ) {
				listener.onConnected(connection);
			}
			switch ( connection.getResponseCode() ) {
			case HttpConnection.HTTP_MOVED_TEMP :
			case HttpConnection.HTTP_SEE_OTHER :
			case HttpConnection.HTTP_MOVED_PERM :
			case HttpConnection.HTTP_TEMP_REDIRECT :
				// Redirected
				uri = connection.getHeaderField("Location");
				if ( uri == null ) {
					// no Location header: poll the response code for up to a second
					long startTime = System.currentTimeMillis();
					int code = -1;
					while ( System.currentTimeMillis() - startTime < 1000 &&
						code != HttpConnection.HTTP_OK ) {
						Thread.sleep(100L);
						code = connection.getResponseCode();
					}
					// If the code reaches 200 within the second, followRedirect is still false, so
					// the loop ends and this same connection is returned.
					if ( code != HttpConnection.HTTP_OK ) {
						throw new ConnectionNotFoundException();
					}
				} else {
					// a location starting with "/" is prefixed with scheme, host and port
					if ( uri.startsWith("/") ) {
						StringBuffer sb = new StringBuffer();
						sb.append("http://");
						sb.append(connection.getHost());
						sb.append(':');
						sb.append(connection.getPort());
						sb.append(uri);
						uri = sb.toString();
					}
					followRedirect = true;
					// The redirected connection is closed before the next pass opens the new uri.
					connection.close();
				}
				break;
			default :
				followRedirect = false;
				break;
			}
		}
		return connection;
	}

	public static InputStream getInputStream(HttpConnection connection) throws Exception
	{
		InputStream retval = null;
		int responseCode = connection.getResponseCode();
		if ( responseCode == HttpConnection.HTTP_OK ) {
			retval = connection.openInputStream();
		} else {
			Vector params = new Vector();
			params.addElement(new Integer(responseCode));
			params.addElement(connection.getResponseMessage());
			throw new LicenceException(1051, params);
		}

		return retval;

	}

}
