/*
 * Parses a multicast message of the form "COMMAND:type:address:port:license" into a command and
 * the sender's memento; the packet's source address is kept only for toString.
 */
package elreren.license;

import java.util.StringTokenizer;

import elreren.net.MulticastEvent;

public class LicenseEvent {
	public static final String ANNOUNCE = "ANNOUNCE";
	public static final String TERMINATE = "TERMINATE";
	public static final String TestStart="TestStart";
	public static final String DemoTestConflict="DemoTestConflict";

	private String _source;
	private String _command;
	private LicenseMonitorMemento _memento;

	public LicenseEvent(MulticastEvent me) {
		_source = me.getAddress().getHostAddress();
		String message = me.getMessage();
		StringTokenizer st = new StringTokenizer(message, ":");
		_command = st.nextToken();
		// Fewer than five non-empty colon-separated tokens throw NoSuchElementException, and extra
		// tokens are ignored. The concurrency flag is never read, so this memento always reports
		// false.
		_memento = new LicenseMonitorMemento(st.nextToken(), st.nextToken(),
				st.nextToken(), st.nextToken());
	}

	public String getCommand() {
		return _command;
	}

	public LicenseMonitorMemento getMemento() {
		return (_memento);
	}

	public String toString() {
		return super.toString() + ":" + _source + ":" + _command + ":"
				+ _memento;
	}

}
