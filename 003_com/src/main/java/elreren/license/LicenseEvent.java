package elreren.license;

import java.util.StringTokenizer;

import elreren.net.MulticastEvent;

/**
 * A LicenseEvent is a multicast event representing a license message;
 * it holds the ip address from which it was sent, the command and the
 * memento parsed from the remaining colon-separated fields.
 */

public class LicenseEvent {

	public static final String ANNOUNCE = "ANNOUNCE";
	public static final String CONFLICT = "CONFLICT";
	public static final String TERMINATE = "TERMINATE";

	private String _source;
	private String _command;
	private LicenseMonitorMemento _memento;

	public LicenseEvent(MulticastEvent event) {
		_source = event.getAddress().getHostAddress();
		String message = event.getMessage();
		StringTokenizer tokenizer = new StringTokenizer(message, ":");
		_command = tokenizer.nextToken();
		_memento = new LicenseMonitorMemento(
			tokenizer.nextToken(),
			tokenizer.nextToken(),
			tokenizer.nextToken(),
			tokenizer.nextToken());
	}

	public String getCommand() {
		return _command;
	}

	public LicenseMonitorMemento getMemento() {
		return _memento;
	}

	public String toString() {
		return super.toString() + ":" +
			_source + ":" + _command + ":" + _memento;
	}

}
