package com.dalvinia.net.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.NoProxyCalculator;

/**
 * The runner the network tools view's route finder checks a route with: a transaction whose
 * connection is refused fails once and ends the run once (its handler fails it, then closes the
 * connection with the same error).
 */
public class TransactionRunnerTest {

    @Test
    public void aRefusedConnectionEndsTheRunOnce() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + closed + "/", false));
        TransactionRunner runner = new TransactionRunner(new HttpTransaction[] {txn},
            new NetworkContext(new NoProxyCalculator(), InetAddress.getByName("127.0.0.1")));
        AtomicInteger finished = new AtomicInteger();
        runner.addTransactionRunnerListener(() -> finished.incrementAndGet());
        runner.start();
        for (int i = 0; i < 100 && finished.get() == 0; i++)
            Thread.sleep(100);
        Thread.sleep(1000);
        assertEquals(1, finished.get());
        assertNotNull(runner.getErrors()[0]);
    }

    @Test
    public void aHeadAnsweredAfterAContinueEndsWithoutABody() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread site = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    int c, ends = 0; // read up to the empty line after the headers
                    while (ends < 4 && (c = in.read()) >= 0)
                        ends = c == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : (c == '\r' ? 1 : 0);
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
                    out.flush();
                    Thread.sleep(300);
                    // a HEAD response has no body, whatever its Content-Length
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n".getBytes());
                    out.flush();
                    Thread.sleep(5000);
                } catch (Exception ignored) {
                }
            });
            site.start();
            HttpTransaction txn = new HttpTransaction();
            txn.setRequest(HttpRequestFactory.createHEAD("http://127.0.0.1:" + server.getLocalPort() + "/", false));
            TransactionRunner runner = new TransactionRunner(new HttpTransaction[] {txn},
                new NetworkContext(new NoProxyCalculator(), InetAddress.getByName("127.0.0.1")));
            AtomicInteger finished = new AtomicInteger();
            runner.addTransactionRunnerListener(() -> finished.incrementAndGet());
            runner.start();
            for (int i = 0; i < 40 && finished.get() == 0; i++)
                Thread.sleep(100);
            assertEquals(1, finished.get());
            assertNull(runner.getErrors()[0]);
            assertEquals(200, txn.getResponse().getStatusLine().getStatusCode());
            runner.stop();
            site.interrupt();
        }
    }
}
