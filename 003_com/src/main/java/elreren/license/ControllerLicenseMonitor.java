/*
 * Controller-side license monitor: it ignores messages carrying its own first memento's address
 * and records announcing ENGINE mementos by id. For other non-agent announcers, it terminates each
 * own memento that holds the same exclusive license and reports a conflict. Announcements that get
 * past the address check, and matching TERMINATE messages, are passed on to listeners.
 */
package elreren.license;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import elreren.net.MulticastException;

public class ControllerLicenseMonitor extends LicenseMonitor {
	/**
	 * Maps an engine id to the first memento announced under it; a later announcement with an id
	 * already present leaves the stored memento unchanged.
	 */
	private Map _engines = Collections.synchronizedMap(new HashMap());

	public ControllerLicenseMonitor(LicenseMonitorMemento memento) throws MulticastException {
		super(memento);
	}

	public ControllerLicenseMonitor()
		throws UnknownHostException, MulticastException {
		super();
	}

	public Iterator getEngines() {
		return _engines.entrySet().iterator();
	}

	public void licenseEventReceived(LicenseEvent event) {
		LicenseMonitorMemento newMemento = event.getMemento();
		LicenseMonitorMemento[] myMementos = getMementos();
		// With the no-argument constructor no memento is held, so every event returns here until
		// mementos are set.
		if(myMementos == null || myMementos.length == 0 ||
			myMementos[0].isSameAddress(newMemento)) {
			// it's my broadcast
			return;
		} else if(event.getCommand().equals(LicenseEvent.ANNOUNCE)) {
			if(newMemento.getType().equals("ENGINE")) {
				// track engines by engineId
				if(_engines.get(newMemento.getId()) == null) {
					_engines.put(newMemento.getId(), newMemento);
				}
			} else if(newMemento.getType().equals("SERVER_AGENT")) {
				// server agent is not interested in any other announcements
			} else {
				// Each own memento is checked on its own, so two own mementos with the same
				// license give two terminations and two conflict events.
				for(int i = 0; i < myMementos.length; i++) {
					if(newMemento.getLicense().equals(
						myMementos[i].getLicense()) &&
						!myMementos[i].permitsConcurrentSessions() &&
						!newMemento.permitsConcurrentSessions()) {
						try {
							new LicenseTermination(myMementos[i]);
						} catch(IOException e) {
							e.printStackTrace();
						}
						fireConflictDiscovered(event);
					}
				}
			}
			fireAnnounceReceived(event);
		} else if(event.getCommand().equals(LicenseEvent.TERMINATE)) {
			// Listeners are notified once per own memento with a matching license, so possibly
			// several times or not at all.
			for(int i = 0; i < myMementos.length; i++) {
				if(newMemento.getLicense().equals(myMementos[i].getLicense())) {
					fireTerminateReceived(event);
				}
			}
		}
	}

	/**
	 * Starts a controller monitor for the LicenseMonitorMemento
	 * given as the first argument.
	 */
	public static void main(String[] args) {
		try {
			// A missing argument throws here and is only printed, so no monitor starts.
			LicenseMonitorMemento memento = new LicenseMonitorMemento(args[0]);
			new ControllerLicenseMonitor(memento);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
