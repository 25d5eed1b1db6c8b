package unnamed;

import java.util.Vector;

/**
 * Starts a fetch on its own thread and polls for the result it posts back.
 */
public final class HttpRequestTask {
	
	private volatile Object result;
	
	public final void start(Object payload, String url, Vector items){
		// Null means not finished; poll stops polling once setResult stores anything.
		result = null; //Mark the start of a new task
		new HttpFetchTask().start(this, payload, url, items);
	}
	
	public final EnvelopeCodec poll(long timeout) {
		try {
			// Polls every 50 ms; a timeout of 50 or less performs no wait, and expiry returns
			// null.
			while((timeout -= 50) > 0 && (result == null)) {
				try {
					Thread.sleep(50);
				} catch(InterruptedException ie) {
					throw ie;
				}
			}
			if((result != null) && (result instanceof Exception)) {
				// Security exceptions propagate unchanged; any other failure is wrapped with code
				// 10.
				if(result instanceof SecurityException) throw (Exception)result;
				throw LicenceException.wrap(10, (Exception)result);
			} else {
				return (EnvelopeCodec)result;
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final void setResult(Object result) {
		this.result = result;
	}
	
	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
