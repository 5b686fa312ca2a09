/*
 * Base for license monitors: it owns a multicast server and registers itself to receive the
 * server's messages. Each message is parsed into a LicenseEvent and handed to the subclass's
 * licenseEventReceived, which decides which fire method reaches the registered listeners. The held
 * mementos are what sendAnnouncement advertises and what subclasses compare incoming events
 * against.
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

/**
 * LicenseMonitor monitors multicast License announcements and
 * notifies registered LicenseEventListeners.
 * The LicenseMonitor registers itself as a MulticastEventListener
 * on its MulticastServer, so that announcements made to the group
 * can be monitored
 */

public abstract class LicenseMonitor implements MulticastEventListener {

	private ArrayList _mementos = new ArrayList();
	private List _listeners;
	private MulticastServer _server;

	public LicenseMonitor(LicenseMonitorMemento memento)
		throws MulticastException {
		// The memento both seeds the list and supplies the address the server is created with.
		_mementos.add(memento);
		_listeners = new Vector();
		_server = new MulticastServer(memento.getAddress());
		_server.addMulticastEventListener(this);
	}

	public LicenseMonitor()
		throws MulticastException, UnknownHostException {
		// No memento is added here, so the list stays empty until setMementos or addMementos is
		// called.
		_listeners = new Vector();
		_server = new MulticastServer(
			InetAddress.getLocalHost().getHostAddress());
		_server.addMulticastEventListener(this);
	}

	/**
	 * Returns a new array, so callers can't alter the held list through it.
	 */
	public LicenseMonitorMemento[] getMementos() {
		LicenseMonitorMemento[] mementos =
			new LicenseMonitorMemento[_mementos.size()];
		_mementos.toArray(mementos);
		return mementos;
	}

	/**
	 * Replaces rather than appends; the list is emptied before the new entries are read.
	 */
	public void setMementos(LicenseMonitorMemento[] mementos) {
		_mementos.clear();
		for(int i = 0; i < mementos.length; i++) {
			_mementos.add(mementos[i]);
		}
	}

	public void addMementos(Collection<LicenseMonitorMemento> mementos) {
		_mementos.addAll(mementos);
	}

	/**
	 * One LicenseAnnouncement is built per held memento, in list order; with an empty list none is
	 * built.
	 */
	public void sendAnnouncement() throws IOException {
		LicenseMonitorMemento[] mementos = getMementos();
		for(int i = 0; i < mementos.length; i++) {
			new LicenseAnnouncement(mementos[i]);
		}
	}

	/**
	 * method invoked when the MulticastServer receives a message
	 */
	public void received(MulticastEvent event) {
		// A message with fewer than five colon-separated fields makes the LicenseEvent constructor
		// throw before the subclass sees it.
		licenseEventReceived(new LicenseEvent(event));
	}

	public abstract void licenseEventReceived(LicenseEvent event);

	public void addLicenseEventListener(LicenseEventListener l) {
		_listeners.add(l);
	}

	protected Iterator getListeners() {
		return _listeners.iterator();
	}

	/**
	 * Listeners are called in registration order, on the calling thread.
	 */
	protected void fireAnnounceReceived(LicenseEvent event) {
		Iterator iterator = getListeners();
		while(iterator.hasNext()) {
			((LicenseEventListener)iterator.next()).announceReceived(event);
		}
	}

	protected void fireTerminateReceived(LicenseEvent event) {
		Iterator iterator = getListeners();
		while(iterator.hasNext()) {
			((LicenseEventListener)iterator.next()).terminateReceived(event);
		}
	}

	protected void fireConflictDiscovered(LicenseEvent event) {
		Iterator iterator = getListeners();
		while(iterator.hasNext()) {
			((LicenseEventListener)iterator.
				next()).conflictDiscovered(event);
		}
	}

}
