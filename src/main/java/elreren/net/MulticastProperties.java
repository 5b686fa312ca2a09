/*
 * Holds the group address and port as process-wide static state, which senders and receivers read
 * when they open their sockets.
 */
package elreren.net;

/**
 * wrap up multicast properties
 *
 */
public class MulticastProperties {
  private static String _group_address = "224.0.1.87";
  private static int _group_port = 8087;
  public static String getGroupAddress() {
    return _group_address;
  }
  public static void setGroupAddress(String string_) {
    _group_address = string_;
  }
  public static int getGroupPort() {
    return _group_port;
  }
  public static void setGroupPort(String string_) {
    try {
      // Text that is not an integer is ignored, and the previous port stays.
      _group_port = Integer.parseInt(string_);
    }
    catch (NumberFormatException nfe) {

    }
  }
}
