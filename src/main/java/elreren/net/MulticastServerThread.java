/*
 * Runs a daemon thread that joins the configured multicast group on one interface and receives
 * datagrams until interrupted. Readiness or a startup failure is published through _ready or
 * _failed, followed by notifyAll on this object, which a creator can wait on. Each packet goes to
 * a new DatagramThread, which calls back notifyListeners with the decoded text.
 */
package elreren.net;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Listens on the NIC for multicast messages and hands each one to the listeners.
 *
 */
public class MulticastServerThread implements Runnable {
  private static final int MAX_BUFFER_SIZE = 512;
  private String _interfaceAddress;
  private Thread _thread;
  private List _listeners;
  private boolean _ready = false;
  private Throwable _failed = null;
  protected MulticastServerThread(String interfaceAddress_) {
    _interfaceAddress = interfaceAddress_;
    // Synchronized because listeners may be added from other threads while datagram threads
    // dispatch.
    _listeners = Collections.synchronizedList(new Vector());
    _thread = new Thread(this);
    _thread.setDaemon(true);
    _thread.start();
  }
  public boolean isReady() {
    return _ready;
  }
  public boolean isFailed() {
    return (_failed != null);
  }
  public Throwable getFailure() {
    return _failed;
  }
  public void addMulticastEventListener(MulticastEventListener listener_) {
    _listeners.add(listener_);
  }
  public void run() {
    try {
      String address = MulticastProperties.getGroupAddress();
      int port = MulticastProperties.getGroupPort();
      InetAddress groupAddress = InetAddress.getByName(address);
      MulticastSocket socket = new MulticastSocket(port);
      socket.setInterface(InetAddress.getByName(_interfaceAddress));
      socket.joinGroup(groupAddress);
      _ready = true;
      synchronized (this) {
        this.notifyAll();
      }
      while (!_thread.interrupted()) {
        try {
          // A fresh buffer per packet, because the DatagramThread reads it later on another thread
          // while this loop receives the next one.
          byte[] buffer = new byte[MAX_BUFFER_SIZE];
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          new DatagramThread(this, packet, buffer);
        }
        catch (Throwable t) {
          // A failed receive is only printed; the loop keeps listening.
          t.printStackTrace();
        }
      }
    }
    catch (Throwable t) {
      _failed = t;
      synchronized (this) {
        this.notifyAll();
      }
      t.printStackTrace();
    }
  }
  protected void notifyListeners(InetAddress origin_, String message_) {
    MulticastEvent event = new MulticastEvent(origin_, message_);
    // Iterates over a copy, so listeners added during dispatch do not disturb the loop.
    for (Iterator i = new Vector(_listeners).iterator(); i.hasNext(); ) {
      MulticastEventListener listener = (MulticastEventListener) i.next();
      listener.received(event);
    }
  }
}
