/*
 * Announces a service by sending, on a daemon thread, a datagram holding the service port as a
 * four-byte big-endian int to the given group address and discovery port, once per interval. The
 * constructor starts the thread, so creating the object begins broadcasting at once.
 */
package elreren.lookup.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Continuously sends the broadcast datagram packets to any potential connectors.
 */
class Broadcaster implements Runnable {
    private Thread _thread;
    private InetAddress _address;
    private int _discoveryPort;
    private int _servicePort;
    /**
     * Pause in milliseconds after each send, so one datagram goes out about every second.
     */
    private int _broadcastInterval = 1000;

    Broadcaster(InetAddress address, int discoveryPort, int servicePort) {
        _address = address;
        _discoveryPort = discoveryPort;
        _servicePort = servicePort;
        _thread = new Thread(this);
        // A daemon thread does not keep the JVM alive, which is why main joins it.
        _thread.setDaemon(true);
        _thread.start();
    }

    public static void main(String[] args) {
        try {
            InetAddress inetAddress = InetAddress.getByName("239.1.2.3");
            new Broadcaster(inetAddress, 5000, 5001)._thread.join();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void run() {
        MulticastSocket socket = null;
        try {
            // Left unbound to a chosen port, because it only sends.
            socket = new MulticastSocket();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        while( true ) {
            boolean isInterrupted = Thread.interrupted();
            if( isInterrupted ) break;

            try {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bOut);
                // Connectors read this int from the start of their receive buffer to learn where
                // to send commands.
                out.writeInt(_servicePort);
                byte[] buf = bOut.toByteArray();
                DatagramPacket packet = new DatagramPacket(buf, buf.length, _address, _discoveryPort);
                // The second argument sets this packet's time-to-live to 64 hops.
                socket.send(packet, (byte)64);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(_broadcastInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
