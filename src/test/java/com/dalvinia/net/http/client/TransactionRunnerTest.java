package com.dalvinia.net.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;
import java.net.ServerSocket;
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
}
