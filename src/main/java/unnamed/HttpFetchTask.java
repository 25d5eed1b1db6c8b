package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpFetchTask extends NetworkTask implements
	ConnectionListener {

    public final void run() {
	Object result = null;
	try {
	    connection = HttpConnector.openConnection(url, this);
	    input = HttpConnector.getInputStream(connection);
	    result = readResult();
	} catch (Exception e) {
	    result = e;
	} catch (Throwable t) {
	    LicenceManager.reportError(t);
	    result = t;
	} finally {
	    close();
	}
	listener.deliver(result);
    }
    public final void onConnected(HttpConnection h) throws IOException {
	connection = h;
	connection.setRequestMethod(HttpConnection.POST);
	connection.setRequestProperty("content-type",
		"application/octet-stream");

	output = connection.openOutputStream();
	startWriting();
    }
}
