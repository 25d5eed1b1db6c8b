package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Base for a request run on its own worker thread using connection, input and output set by
 * subclasses.
 */
public abstract class ConnectionTask implements Runnable {
	
	protected HttpRequestTask owner;
	protected Object payload;
	private Vector items;
	protected String label;
	private Thread worker;
	
	protected HttpConnection connection = null;
	protected InputStream input = null;
	protected OutputStream output = null;
		
	public final void start(HttpRequestTask owner, Object payload, String url, Vector items) {
		this.owner = owner;
		this.payload = payload;
		this.items = items;
		this.label = url;
		this.worker = new Thread(this);
		worker.start();
	}
	
	protected final void writeItems() {
		EnvelopeCodec outEnv = new EnvelopeCodec();
		// The envelope is bound to the output before items are added, so each add writes through
		// to the stream.
		outEnv.setOutput(new DataOutputStream(output));
		int i = 0;
		// Write to the output stream
		for(; i < items.size(); i++) {
			outEnv.writeObject(items.elementAt(i));
		}
	}
	
	/**
	 * Reads the whole input into memory before decoding; failures come back as the returned
	 * Exception, not thrown.
	 */
	protected final Object readResponse() {
		try {
			EnvelopeCodec inEnv = new EnvelopeCodec();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte buf[] = new byte[100]; int read;
			while((read = input.read(buf)) != -1) {
				bos.write(buf, 0, read);
			}
			bos.flush();
			byte bytes[] = bos.toByteArray();
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bin);
			inEnv.setInput(dis);
			return inEnv;
		} catch(Exception e) {
			return e;
		}
		
	}
	
	/**
	 * Each resource is closed separately so one failure does not keep the others open; a field
	 * stays non-null if its close throws.
	 */
	protected final void close(){
		//Closes all open connections and nullifies all pointers
		if(input != null) {
			try {
				input.close();
				input = null;
			} catch(Exception ioe) {
				//Ignore exception, since we're not going to use it anymore anyway.
			}
		}
		if(output != null) {
			try {
				output.close();
				output = null;
			} catch(Exception ioe) {
				//Ignore exception, since we're not going to use it anymore anyway.
			}
		}
		if(connection != null) {
			try {
				connection.close();
				connection = null;
				return;
			} catch(Exception ioe) {
				//Ignore exception, since we're not going to use it anymore anyway.
			}
		}
	}

}
