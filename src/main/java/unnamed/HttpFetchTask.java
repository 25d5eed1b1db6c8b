/*
 * Posts the task's items to the URL in label and hands readResponse's result, or whatever was
 * thrown, to the owner once the connection is closed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpFetchTask extends ConnectionTask implements
	ConnectionListener {

    public final void run() {
	Object result = null;
	try {
	    connection = HttpConnector.openConnection(label, this);
	    input = HttpConnector.getInputStream(connection);
	    result = readResponse();
	} catch (Exception e) {
	    result = e;
	} catch (Throwable t) {
	    t.printStackTrace();
	    result = t;
	} finally {
	    close();
	}
	owner.setResult(result);
    }
    /**
     * HttpConnector calls this before reading the response code, so the method, the header and the
     * body are all written here.
     */
    public final void onConnected(HttpConnection h) throws IOException {
	connection = h;
	connection.setRequestMethod(HttpConnection.POST);
	connection.setRequestProperty("content-type",
		"application/octet-stream");

	output = connection.openOutputStream();
	writeItems();
    }
}
