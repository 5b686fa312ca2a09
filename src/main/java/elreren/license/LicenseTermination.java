package elreren.license;

import java.io.IOException;

import elreren.net.MulticastMessage;

/**
 * Tells the multicast group that a license is in use elsewhere: sends
 * "TERMINATE:" followed by the memento, through the interface of the
 * memento's address.
 */
public class LicenseTermination {
	public LicenseTermination(LicenseMonitorMemento memento) throws IOException {
		new MulticastMessage(memento.getAddress(), LicenseEvent.TERMINATE + ":" + memento).send();
	}
}
