/*
 * Holds process-wide defaults for the multicast group address and port in static fields that any
 * caller can read and replace.
 */
package elreren.net;

public class MulticastProperties {
	public static String getGroupAddress() {
		return _group_address;
	} public static void setGroupAddress(String address) {
		_group_address = address;
	} public static int getGroupPort() {
		return _group_port;
	} public static void setGroupPort(String port) {
		// A non-numeric port is ignored, keeping the previous value.
		try {
			MulticastProperties._group_port = Integer.parseInt(port);
		} catch(NumberFormatException e) {
		}
	} private static String _group_address = "224.0.1.87";
	private static int _group_port = 8087;

}
