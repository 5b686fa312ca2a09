package com.dalvinia.net.http.server.file;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Simple container for context while queueing completed transactions
 * to be handled on a worker thread.
 */
class WorkerTransactionWrapper {

    HttpTransaction _txn;
    /**
     * The response must go back on the handler the request arrived on, so it travels with the
     * transaction to the worker thread.
     */
    BrowserConnectionHandler _handler;

    public WorkerTransactionWrapper(HttpTransaction txn, BrowserConnectionHandler handler) {
        _txn = txn;
        _handler = handler;
    }
}
