package elreren.net;

import java.net.InetAddress;

/**
 * A received multicast message together with the address it came from.
 *
 */     
public class MulticastEvent {
  /**
   * Immutable pair of sender address and message text.
   */
  private InetAddress _address;
  private String _message;
  public MulticastEvent(InetAddress address_, String message_) {
    _address = address_;
    _message = message_;
  }
  public InetAddress getAddress() {
    return _address;
  }
  public String getMessage() {
    return _message;
  }
  /**
   * Appends the address and message to Object's default text.
   */
  public String toString() {
    return super.toString()+" : "+_address+":"+_message;
  }
}
