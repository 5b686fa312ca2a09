package elreren.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Listens on the NIC for multicast messages and passes them on to listeners.
 *
 */
public class MulticastServer {
  private MulticastServerThread _delegate;

  /**
   * Uses the local host name as the interface to listen on.
   */
  public MulticastServer() throws MulticastException, UnknownHostException {
    this(InetAddress.getLocalHost().getHostName());
  }

  /**
   * Blocks until the listener thread has joined the group or has failed.
   */
  public MulticastServer(String interfaceAddress_) throws MulticastException {
    _delegate = new MulticastServerThread(interfaceAddress_);
    // Wait for the delegate to get ready!
    while (!_delegate.isReady() && !_delegate.isFailed()) {
      try {
        synchronized (_delegate) {
          _delegate.wait();
        }
      }
      catch (InterruptedException ie) {

      }
    }
    // A setup failure on the listener thread is thrown here as the cause.
    if (_delegate.isFailed()) {
      throw new MulticastException("Unable to initialize server", _delegate.getFailure());
    }
  }
  public void addMulticastEventListener(MulticastEventListener listener_) {
    _delegate.addMulticastEventListener(listener_);
  }
  public static void main(String[] args) {
    try {
      new MulticastServer().addMulticastEventListener(new MulticastEventListener() {
        public void received(MulticastEvent me_) {
          System.out.println("MulticastServer: Received Datagram: "+me_);
        }
      });
      Thread.currentThread().join(); // the listener thread is a daemon: run until ended
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
