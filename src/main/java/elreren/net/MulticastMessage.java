/*
 * Sends one text message to the multicast group set in MulticastProperties, through a chosen local
 * interface, optionally repeated. Each send() opens a fresh socket on the group port, joins the
 * group, sends the packet count times and closes the socket again.
 */
package elreren.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * Sends messages over multicast
 *
 */
public class MulticastMessage {
  private String _interfaceAddress;
  private String _message;
  private int _count;
  public MulticastMessage(String message_) throws UnknownHostException {
    this(InetAddress.getLocalHost().getHostAddress(), message_, 1);
  }
  public MulticastMessage(String interfaceAddress_, String message_) throws UnknownHostException {
    this(interfaceAddress_, message_, 1);
  }
  public MulticastMessage(String interfaceAddress_, String message_, int count_) {
    _interfaceAddress = interfaceAddress_;
    // 512 matches the receiver's buffer size, so longer messages would be cut off on receipt; the
    // length is counted in default-charset bytes, not chars.
    if (message_.getBytes().length > 512)
      throw new IllegalArgumentException("message longer than 512 bytes!");
    _message = message_;
    _count = count_;
  }
  public void send() throws IOException {
    InetAddress groupAddress = InetAddress.getByName(MulticastProperties.getGroupAddress());
    int port = MulticastProperties.getGroupPort();
    MulticastSocket socket = new MulticastSocket(port);
    try {
      socket.setInterface(InetAddress.getByName(_interfaceAddress));
      socket.joinGroup(groupAddress);
      byte[] buffer = _message.getBytes();
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, groupAddress, port);
      // A time-to-live of 1 keeps the datagrams on the local network segment; a count of 0 or less
      // sends nothing.
      for (int i = 0; i < _count; i ++)
        socket.send(packet, (byte)1);
    }
    finally {
      socket.close();
    }
  }
  public static void main(String[] args) {
    try {
      System.out.println("MulticastMessage: Sending: "+args[0]);
      new MulticastMessage(args[0]).send();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
