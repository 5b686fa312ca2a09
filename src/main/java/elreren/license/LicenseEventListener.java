package elreren.license;

/**
 * A LicenseEventListener is the interface implemented by
 * object which are interested in receiving LicenseEvent
 * notification.
 * @see		LicenseEvent
 */
public interface LicenseEventListener {

	/** on receipt of LicenseEvent */
	public void announceReceived(LicenseEvent event);

	/**
	 * On receipt of terminate notification that the server
	 * license has been used elsewhere.
	 */
	public void terminateReceived(LicenseEvent event);

	/**
	 * On discovery of an additional server license running,
	 * a conflict event is fired in order for the implementor
	 * of this interface to correct it
	 * @param		additionalEvent		the event causing the conflict
	 */
	public void conflictDiscovered(LicenseEvent additionalEvent);

	/**
	 * On receipt of a TestStart message: a demo test started elsewhere.
	 * Listeners that don't watch demo tests ignore it.
	 */
	public default void demoStarted(LicenseEvent event) {
	}

	/**
	 * On receipt of a DemoTestConflict message: another demo test answered
	 * this one's start. Listeners that don't watch demo tests ignore it.
	 */
	public default void demoConflictDiscovered(LicenseEvent event) {
	}

}
