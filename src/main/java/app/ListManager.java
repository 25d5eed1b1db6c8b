/*
 * Entry point whose static block sets the build fields on Version when the class loads;
 * createController builds unnamed.ListManager around the given platform host.
 */
package app;

import unnamed.ControllerMidlet;
import unnamed.LicenceManager;
import unnamed.PlatformHost;
import unnamed.Version;

public class ListManager extends ControllerMidlet {
	
	static {
		Version.versionSuffix = "";
		Version.buildDate = Integer.parseInt("20110613");
		Version.buildNumber = Integer.parseInt("1158");
	}
	
	protected final LicenceManager createController(PlatformHost host) {
		return new unnamed.ListManager(host);
	}
	
}
