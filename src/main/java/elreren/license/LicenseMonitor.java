/*
 * Base of the license monitors: it registers itself with a MulticastServer and turns each received
 * message into a LicenseEvent. It hands that event to the subclass's licenseEventReceived, which
 * reports outcomes through the fire methods to every added listener. The memento list holds the
 * identities this process announces, and subclasses match incoming events against it, treating the
 * first entry as the monitor's own address.
 */
package elreren.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import elreren.net.MulticastEvent;
import elreren.net.MulticastEventListener;
import elreren.net.MulticastException;
import elreren.net.MulticastServer;

public abstract class LicenseMonitor implements MulticastEventListener {
	private ArrayList _mementos;
	private List _listeners;
	private MulticastServer _server;

	public LicenseMonitor(LicenseMonitorMemento memento)
			throws MulticastException {
		_mementos = new ArrayList();
		_mementos.add(memento);
		_listeners = new Vector();
		_server = new MulticastServer(memento.getAddress());
		_server.addMulticastEventListener(this);
	}

	/**
	 * Starts with no mementos, so sendAnnouncement builds nothing and subclasses see an empty
	 * array until setMementos or addMementos fills the list.
	 */
	public LicenseMonitor() throws MulticastException, UnknownHostException {
		_mementos = new ArrayList();
		_listeners = new Vector();
		_server = new MulticastServer(InetAddress.getLocalHost()
				.getHostAddress());
		_server.addMulticastEventListener(this);
	}

	/**
	 * Returns a new array on each call, so changing it leaves the list untouched, though the
	 * memento objects are shared.
	 */
	public LicenseMonitorMemento[] getMementos() {
		LicenseMonitorMemento[] mementos = new LicenseMonitorMemento[_mementos
				.size()];
		_mementos.toArray(mementos);
		return mementos;
	}

	public void setMementos(LicenseMonitorMemento[] mementos) {
		// The list is cleared before the loop, so a null array leaves it empty when the
		// NullPointerException is thrown.
		_mementos.clear();
		for (int i = 0; i < mementos.length; i++) {
			_mementos.add(mementos[i]);
		}
	}

	public void addMementos(Collection<LicenseMonitorMemento> mementos) {
		_mementos.addAll(mementos);
	}

	public void sendAnnouncement() throws IOException {
		LicenseMonitorMemento[] mementos = getMementos();
		// Builds one LicenseAnnouncement per memento in list order; an IOException from one skips
		// the rest.
		for (int i = 0; i < mementos.length; i++)
			new LicenseAnnouncement(mementos[i]);
	}

	public void received(MulticastEvent me) {
		licenseEventReceived(new LicenseEvent(me));
	}

	public abstract void licenseEventReceived(LicenseEvent le);

	public void addLicenseEventListener(LicenseEventListener listener) {
		_listeners.add(listener);
	}

	protected Iterator getListeners() {
		return _listeners.iterator();
	}

	protected void fireAnnounceReceived(LicenseEvent le) {
		Iterator listeners = getListeners();
		while (listeners.hasNext())
			((LicenseEventListener) listeners.next()).announceReceived(le);
	}

	protected void fireTerminateReceived(LicenseEvent le) {
		Iterator listeners = getListeners();
		while (listeners.hasNext())
			((LicenseEventListener) listeners.next()).terminateReceived(le);
	}

	protected void fireConflictDiscovered(LicenseEvent le) {
		Iterator listeners = getListeners();
		while (listeners.hasNext())
			((LicenseEventListener) listeners.next()).conflictDiscovered(le);
	}
	protected void fireDemoStarted(LicenseEvent le) {
		Iterator listeners = getListeners();
		while (listeners.hasNext())
			((LicenseEventListener) listeners.next()).demoStarted(le);
	}

	protected void fireDemoConflictDiscovered(LicenseEvent le) {
		Iterator listeners = getListeners();
		while (listeners.hasNext())
			((LicenseEventListener) listeners.next()).demoConflictDiscovered(le);
	}
}
