/*
 * Adapts the MIDlet lifecycle to a LicenceManager that the subclass builds around a MidletHost for
 * this MIDlet. All three callbacks run under one lock, so they never overlap.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

abstract public class ControllerMidlet extends MIDlet {
	private Object lock = new String("AMLock");
	/**
	 * Runs before any subclass field is initialized, so createController must not depend on
	 * subclass fields.
	 */
	private LicenceManager controller = createController(new MidletHost(this));

	protected ControllerMidlet() {
	}

	protected final void startApp() {
		synchronized (lock) {
			try {
				controller.checkPeriodic();
			} catch (Throwable e) {
				controller.reportError("startApp", e);
			}
		}
	}

	protected final void pauseApp() {
		synchronized (lock) {
			controller.shutdownWork();
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		synchronized (lock) {
			if (!controller.destroy(unconditional)) {
				throw new MIDletStateChangeException();
			}
		}
	}

	abstract protected LicenceManager createController(PlatformHost host);
}
