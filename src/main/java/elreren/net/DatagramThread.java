/*
 * Turns one received datagram into text on its own daemon thread and passes it, with the sender's
 * address, to the server's listeners, so listener work never blocks the receive loop.
 */
package elreren.net;

import java.net.DatagramPacket;

public class DatagramThread implements Runnable {
  private Thread _thread;
  private MulticastServerThread _server;
  private DatagramPacket _packet;
  private byte[] _buffer;
  public DatagramThread(MulticastServerThread server_, DatagramPacket packet_, byte[] buffer_) {
    _server = server_;
    _packet = packet_;
    _buffer = buffer_;
    _thread = new Thread(this);
    _thread.setDaemon(true);
    _thread.start();
  }
  public void run() {
    String message = new String (_buffer, 0, _packet.getLength());
    _server.notifyListeners(_packet.getAddress(), message);
  }
}
