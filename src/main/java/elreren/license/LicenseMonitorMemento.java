/*
 * Value object naming one monitor endpoint by type, address, port and license, with a flag saying
 * whether the license allows concurrent sessions. toString writes
 * "type:address:port:license:flag", which the String constructor reads back. getId, isSameAddress
 * and equals each compare a subset of these fields.
 */
package elreren.license;

import com.aldelix.util.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class LicenseMonitorMemento {
	public static final String CONTROLLER = "CONTROLLER";
	public static final String ENGINE = "ENGINE";
	public static final String SERVER_AGENT = "SERVER_AGENT";
	private String _type;
	private String _address;
	private String _port;
	private String _license;
	/**
	 * Stays false unless a constructor sets it; the four-argument constructors and a four-token
	 * string leave it false.
	 */
	private boolean _permit_concurrent_sessions = false;

	/**
	 * Needs at least four non-empty colon-separated tokens, or nextToken throws
	 * NoSuchElementException. A fifth token sets the flag only when it equals "true" ignoring
	 * case, so "yes" gives false.
	 */
	public LicenseMonitorMemento(String s) {
		StringTokenizer st = new StringTokenizer(s, ":");
		_type = st.nextToken();
		_address = st.nextToken();
		_port = st.nextToken();
		_license = st.nextToken();
		if (st.hasMoreTokens())
			_permit_concurrent_sessions = Boolean.parseBoolean(st.nextToken());
	}

	/**
	 * Fills the address with the local host's IP address, which can throw UnknownHostException.
	 */
	public LicenseMonitorMemento(String type, String port, String license)
			throws UnknownHostException {
		this(type, InetAddress.getLocalHost().getHostAddress(), port, license);
	}

	public LicenseMonitorMemento(String type, String port, String license,
			boolean permit_concurrent_sessions) throws UnknownHostException {
		this(type, port, license);
		_permit_concurrent_sessions = permit_concurrent_sessions;
	}

	public LicenseMonitorMemento(String type, String address, String port,
			String license) {
		_type = type;
		_address = address;
		_port = port;
		_license = license;
	}

	public LicenseMonitorMemento(
		String type,
		String address,
		String port,
		String license,
		boolean permit_concurrent_sessions) {
		_type = type;
		_address = address;
		_port = port;
		_license = license;
		_permit_concurrent_sessions = permit_concurrent_sessions;
	}

	/**
	 * The same pair that isSameAddress compares; the controller keys its engine table by it.
	 */
	public String getId() {
		return (_address + ":" + _port);
	}

	public String getType() {
		return _type;
	}

	public String getAddress() {
		return _address;
	}

	public String getPort() {
		return _port;
	}

	public String getLicense() {
		return _license;
	}

	public boolean isSameAddress(LicenseMonitorMemento memento) {
		return _address.equals(memento._address)
				&& _port.equals(memento._port);
	}

	public boolean isSameLicense(LicenseMonitorMemento memento) {
		return _license.equals(memento._license);
	}

	public boolean isEngine() {
		if (_type.equals(ENGINE))
			return true;
		return false;
	}

	public boolean isController() {
		if (_type.equals(CONTROLLER))
			return true;
		return false;
	}
	
	public boolean isServerMonitorAgent(){
		
		return SERVER_AGENT.equals(_type);
	}
	
	public boolean permitsConcurrentSessions(){
		return _permit_concurrent_sessions;
	}

	/**
	 * Type and the concurrency flag are ignored, so two mementos that differ only in license are
	 * unequal, yet isSameAddress still holds for them.
	 */
	public boolean equals(Object o) {
		LicenseMonitorMemento memento = (LicenseMonitorMemento) o;
		return _address.equals(memento._address)
				&& _port.equals(memento._port)
				&& _license.equals(memento._license);
	}

	public int hashCode() {
		Debug.log.out("Bad hash code implementation.",new UnsupportedOperationException());

		return super.hashCode();
	}

	public String toString() {
		return _type + ":" + _address + ":" + _port + ":" + _license+":"+_permit_concurrent_sessions;
	}
}
