package com.dalvinia.net.http.server.mirror;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.proxy.NoProxyCalculator;

/**
 * The mirror server starts a worker thread for each browser connection; the worker ends when that
 * connection closes.
 */
public class MirrorWebServerTest {

    @Test
    public void aClosedConnectionEndsItsWorker() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MirrorWebServer server = new MirrorWebServer(
            new NetworkContext(new NoProxyCalculator(), InetAddress.getByName("127.0.0.1")), "127.0.0.1");
        server.setPort(port);
        AtomicInteger opened = new AtomicInteger();
        server.addConnectionListener(new ConnectionListener() {
            @Override public void connectionInitiated(ChannelConnectionHandler handler) {}
            @Override public void connectionOpened(ChannelConnectionHandler handler) { opened.incrementAndGet(); }
            @Override public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {}
        });
        server.start();
        try {
            for (int i = 0; i < 3; i++)
                new Socket("127.0.0.1", port).close();
            for (int i = 0; i < 50 && opened.get() < 3; i++)
                Thread.sleep(100);
            assertEquals(3, opened.get());
            int workers = 0;
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                workers = 0;
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getName().equals("MirrorServerWorker") && t.isAlive())
                        workers++;
                if (workers == 0)
                    break;
            }
            assertEquals(0, workers);
        } finally {
            server.stop();
        }
    }
}
