package elreren.license;

import java.io.IOException;

import elreren.net.MulticastMessage;

/**
 * Announces a license to the multicast group: sends "ANNOUNCE:" followed by
 * the memento, through the interface of the memento's address.
 */
public class LicenseAnnouncement {
	public LicenseAnnouncement(LicenseMonitorMemento memento) throws IOException {
		new MulticastMessage(memento.getAddress(), LicenseEvent.ANNOUNCE + ":" + memento).send();
	}
}
