package elreren.license;

import java.util.Iterator;

public class TestLicenseMonitor implements LicenseEventListener {
	private LicenseMonitor _monitor = null;

	public TestLicenseMonitor(String[] args) {

		try {
			args[0] = args[0].toUpperCase();
			LicenseMonitorMemento memento =
				new LicenseMonitorMemento(args[0], args[1], args[2]);
			if(args[0].equals("CONTROLLER")) {
				_monitor = new ControllerLicenseMonitor(memento);
			} else if(args[0].equals("ENGINE")) {
				_monitor = new EngineLicenseMonitor(memento);
			}
			_monitor.addLicenseEventListener(this);
			_monitor.sendAnnouncement();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On receiving announceReceived events, prints the engines tracked
	 * by a ControllerLicenseMonitor
	 */
	public void announceReceived(LicenseEvent event) {
		System.out.println("announceReceived:" + event);
		if(_monitor instanceof ControllerLicenseMonitor) {
			Iterator engines =
				((ControllerLicenseMonitor)_monitor).getEngines();
			System.out.println("engines = [");
			while(engines.hasNext()) {
				System.out.println(engines.next());
			}
			System.out.println("]");
		}
	}
		
	public void conflictDiscovered(LicenseEvent additionalEvent) {
		System.out.println("conflictDiscovered:" + additionalEvent);
	}

	/**
	 * on terminateReceived the process exits
	 */
	public void terminateReceived(LicenseEvent terminateEvent) {
		System.out.println("terminateReceived:" + terminateEvent);
		System.exit(1);
	}

	/**
	 * method invoked from main uses the LicenseMonitorMemento
	 * to send an ANNOUNCE multicast and then listen for others
	 */
	public static void main(String[] args) {
		new TestLicenseMonitor(args);
	}
}
