/*
 * Tracks license traffic on the controller side: each multicast message reaches
 * licenseEventReceived as a LicenseEvent. There it records announcing engines, meets a clashing
 * announcement on a non-concurrent license with a LicenseTermination, and passes events on to
 * listeners. The engine table is updated there and read through getEngines, and it is a
 * synchronized map.
 */
package elreren.license;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import elreren.net.MulticastException;

public class ControllerLicenseMonitor extends LicenseMonitor {
	private static ControllerLicenseMonitor INSTANCE = null;

	/**
	 * Each call builds a fresh monitor on the local host address with no mementos and stores it.
	 * If construction throws, the error is logged and the previous INSTANCE is returned, which is
	 * null on the first call.
	 */
	public static LicenseMonitor getInstance() {
		try {
			INSTANCE = new ControllerLicenseMonitor();
		}
		catch (Exception e) {
			Debug.log.out("ControllerLicenseMonitor.getInstance()", e);
		}
		return INSTANCE;
	}

	/**
	 * Engines keyed by getId, "address:port"; the first announcement for a key is kept and later
	 * ones are ignored.
	 */
	private Map _engines;

	public ControllerLicenseMonitor(LicenseMonitorMemento memento)
			throws MulticastException {
		super(memento);
		_engines = Collections.synchronizedMap(new HashMap());
	}

	public ControllerLicenseMonitor() throws UnknownHostException,
			MulticastException {
		_engines = Collections.synchronizedMap(new HashMap());
	}

	public Iterator getEngines() {
		return _engines.entrySet().iterator();
	}

	public void licenseEventReceived(LicenseEvent le) {
		LicenseMonitorMemento memento = le.getMemento();
		LicenseMonitorMemento[] mementos = getMementos();
		// ignore events sent by this monitor itself
		if (mementos != null && mementos.length > 0
				&& mementos[0].isSameAddress(memento)) {
			// Only the first memento decides: if it has the event's address and port, this loop
			// returns on its first pass; otherwise the loop is skipped.
			for (LicenseMonitorMemento mem : mementos) {
				if (mem.isSameAddress(memento))
					return;
			}
		}

		if (le.getCommand().equals(LicenseEvent.ANNOUNCE)) {
			if (memento.getType().equals(LicenseMonitorMemento.ENGINE)) {
				if (_engines.get(memento.getId()) == null) {
					_engines.put(memento.getId(), memento);
				}
			} else if (!memento.getType().equals(
					LicenseMonitorMemento.SERVER_AGENT)) {
				// An announcer that is neither engine nor server agent is checked against each
				// local memento. Say a local memento holds license "L" without the concurrency
				// flag and an announcement for "L" arrives: a LicenseTermination is built for that
				// memento and a conflict is fired, once per match.
				if (mementos != null) {
					for (int i = 0; i < mementos.length; i++) {
						if (memento.getLicense()
								.equals(mementos[i].getLicense())
								&& !mementos[i].permitsConcurrentSessions()
								&& !memento.permitsConcurrentSessions()) {
							try {
								new LicenseTermination(mementos[i]);
							} catch (IOException e) {
								e.printStackTrace();
							}
							fireConflictDiscovered(le);
						}
					}
				}
			}
			fireAnnounceReceived(le);
		} else if (le.getCommand().equals(LicenseEvent.TERMINATE)) {
			if (mementos != null) {
				for (int i = 0; i < mementos.length; i++) {
					// Fires once per local memento holding the same license, so two matching
					// mementos give two terminate events.
					if (memento.getLicense().equals(mementos[i].getLicense()))
						fireTerminateReceived(le);
				}
			}
		} else if (le.getCommand().equals(LicenseEvent.TestStart)) {
			fireDemoStarted(le);
		} else if (le.getCommand().equals(LicenseEvent.DemoTestConflict)) {
			fireDemoConflictDiscovered(le);
		}
	}

	public static void main(String[] args) {
		try {
			LicenseMonitorMemento memento = new LicenseMonitorMemento(args[0]);
			TestLicenseMonitor.printUntilEnded(new ControllerLicenseMonitor(memento));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
