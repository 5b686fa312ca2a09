/*
 * Engine-side monitor: it drops messages from its own first memento and every TERMINATE, and
 * passes announcements to listeners. When the announcer is a controller, it then calls
 * sendAnnouncement.
 */
package elreren.license;

import java.io.IOException;

import elreren.net.MulticastException;

public class EngineLicenseMonitor extends LicenseMonitor {
	public EngineLicenseMonitor(LicenseMonitorMemento memento)
			throws MulticastException {
		super(memento);
	}

	public void licenseEventReceived(LicenseEvent le) {
		LicenseMonitorMemento memento = le.getMemento();
		// Needs at least one memento; the constructor adds one, but setMementos can empty the
		// list.
		if (getMementos()[0].isSameAddress(memento))
			return;
		if (le.getCommand().equals(LicenseEvent.TERMINATE))
			return;

		if (le.getCommand().equals(LicenseEvent.ANNOUNCE)) {
			fireAnnounceReceived(le);
			if (memento.getType().equals(LicenseMonitorMemento.CONTROLLER)) {
				try {
					super.sendAnnouncement();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) {
		try {
			LicenseMonitorMemento memento = new LicenseMonitorMemento(args[0]);
			TestLicenseMonitor.printUntilEnded(new EngineLicenseMonitor(memento));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
