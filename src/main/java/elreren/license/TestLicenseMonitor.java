/*
 * Command-line harness: it prints each license event a monitor reports and lists the controller's
 * known engines after each announcement. It exits with status 1 on a terminate event.
 */
package elreren.license;

import java.util.Iterator;

public class TestLicenseMonitor implements LicenseEventListener {
	private LicenseMonitor _monitor = null;

	public TestLicenseMonitor(String[] args) {
		try {
			// Arguments are type, port and license; the type is upper-cased, so "engine" selects
			// EngineLicenseMonitor. Any other type leaves _monitor null, so the next line throws
			// NullPointerException, which is printed.
			args[0] = args[0].toUpperCase();
			LicenseMonitorMemento memento = new LicenseMonitorMemento(args[0],
					args[1], args[2]);
			if (args[0].equals(LicenseMonitorMemento.CONTROLLER))
				_monitor = new ControllerLicenseMonitor(memento);
			else if (args[0].equals(LicenseMonitorMemento.ENGINE))
				_monitor = new EngineLicenseMonitor(memento);
			_monitor.addLicenseEventListener(this);
			_monitor.sendAnnouncement();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the public constructor, this one sends no announcement.
	 */
	private TestLicenseMonitor(LicenseMonitor monitor) {
		_monitor = monitor;
		monitor.addLicenseEventListener(this);
	}

	/** Prints what the monitor hears until the program is ended: its listener threads are daemons. */
	static void printUntilEnded(LicenseMonitor monitor) throws InterruptedException {
		new TestLicenseMonitor(monitor);
		Thread.currentThread().join();
	}

	public void announceReceived(LicenseEvent le) {
		System.out.println("announceReceived:" + le);
		if (_monitor instanceof ControllerLicenseMonitor) {
			Iterator engines = ((ControllerLicenseMonitor) _monitor)
					.getEngines();
			System.out.println("engines = [");
			while (engines.hasNext())
				System.out.println(engines.next());
			System.out.println("]");
		}
	}

	public void conflictDiscovered(LicenseEvent le) {
		System.out.println("conflictDiscovered:" + le);
	}

	public void terminateReceived(LicenseEvent le) {
		System.out.println("terminateReceived:" + le);
		System.exit(1);
	}

	public void demoStarted(LicenseEvent le) {
		System.out.println("demoStarted:" + le);
	}

	public void demoConflictDiscovered(LicenseEvent le) {
		System.out.println("demoConflictDiscovered:" + le);
	}

	public static void main(String[] args) throws InterruptedException {
		// Joining the current thread blocks forever; a null monitor from a failed setup lets main
		// return instead.
		if (new TestLicenseMonitor(args)._monitor != null)
			Thread.currentThread().join();
	}
}
