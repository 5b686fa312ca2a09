/*
 * Sends one HTTP transaction through a connection handler pool and blocks the progress thread
 * until a listener reports either a response or an error. The run method starts an IO channel
 * runner, sends the request, then waits on this object's lock, waking at least every 750 ms to
 * check for cancellation and to show the latest phase as a subtask. The listener callbacks run on
 * the runner's threads. They set _response, _txn_error or _subtask under the same lock and call
 * notifyAll, so the wait ends promptly. getResponse and getError read the outcome under that lock
 * once run has returned.
 */
package com.dalvinia.jface.progress;

import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class UrlRequestRunnable implements IRunnableWithProgress {

    public UrlRequestRunnable(NetworkContext network_context, HttpTransaction txn) {
        _network_context = network_context;
        _transaction = txn;

        // The listener callbacks record each request and response phase on this timing object.
        _timing_info = new TransactionTimingInfo(txn);
    }

    public synchronized HttpResponse getResponse() {
        return _response;
    }

    public synchronized com.aldelix.util.Error getError() {
        return _txn_error;
    }


    /**
     * notifyAll wakes the waiting run loop, so a new phase is shown at once rather than after the
     * next 750 ms timeout.
     */
    synchronized void setSubTask(String str) {
        _subtask = str;
        notifyAll();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        boolean use_ssl = _transaction.isSecure();
        HttpRequest request = _transaction.getRequest();
        String url_str = request.getFullURL(use_ssl);

        monitor.beginTask(url_str, IProgressMonitor.UNKNOWN);

        ThreadGroup thread_group = CoreThreadUtils.getWpiCoreThreadGroup();
        IOChannelRunner runner = new IOChannelRunner(thread_group);

        try {
            runner.setDaemon(false);
            ServerConnectionHandlerPool pool = new ServerConnectionHandlerPool(runner, _network_context, null);

            pool.setTransactionListener(_listener);

            // A URL without a host part falls back to the Host header; the value is then made
            // explicit for SSL or plain connections.
            String host_port = request.getRequestLine().getUrl().getHostPort();
            if (host_port == null) {
                host_port = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
            }
            host_port = HttpConstants.makeHostPortExplicit(host_port, use_ssl);

            ServerConnectionHandler handler = pool.getHandler(host_port, url_str, use_ssl);


            // The runner is started only after the listener is attached and before the request is
            // sent.
            runner.start();

            handler.sendRequest(_transaction);

            String last_set_str = null;
            synchronized(this) {
                while (_response == null && _txn_error == null) {
                    if (monitor.isCanceled()) {
                        // Leaving through this exception releases the lock and still reaches the
                        // finally block that disposes the runner.
                        throw new InterruptedException();
                    }

                    // This compares references, not contents; the listener passes a different
                    // literal for each phase, so a phase change gives a new reference.
                    if (last_set_str != _subtask) {
                        last_set_str = _subtask;
                        monitor.subTask(TextFactory.getText(last_set_str));
                    }

                    // wait releases the lock so the callbacks can set the fields; the timeout lets
                    // cancellation be noticed even when no notification arrives.
                    wait(750);
                }
            }
        } finally {
            // The runner is disposed on every exit, including cancellation and transaction errors.
            runner.dispose();
        }

        // done is reached only when a response or an error was recorded; cancellation and
        // exceptions skip it.
        monitor.done();
    }

    private final NetworkContext _network_context;
    final HttpTransaction _transaction;
    HttpResponse _response;
    com.aldelix.util.Error _txn_error;
    final TransactionTimingInfo _timing_info;

    private String _subtask;

    private final TransactionListener _listener = new TransactionListener() {
        // A restart is not reported to run, which keeps waiting for the final response or failure.
        @Override
        public void transactionRestartedForCAN(final HttpTransaction transaction, final ChannelConnectionHandler handler) {

        }

        public void transactionFailure(final HttpTransaction transaction, final ChannelConnectionHandler handler, com.aldelix.util.Error error) {
            // A null error is replaced because the wait loop ends only when _txn_error or
            // _response is non-null.
            if (error == null) {
                error = new com.aldelix.util.Error(TextFactory.getText("Unknown"));
            }

            synchronized (UrlRequestRunnable.this) {
                _txn_error = error;
                UrlRequestRunnable.this.notifyAll();
            }
        }

        public void responseStarted(final HttpTransaction transaction, final ChannelConnectionHandler handler) {
            _timing_info.responseStarted();
            setSubTask("receiving");
        }

        public void responseCompleted(final HttpTransaction transaction, final ChannelConnectionHandler handler) {
            _timing_info.responseCompleted();
            synchronized (UrlRequestRunnable.this) {
                // Setting _response ends the wait loop; the handler comes from the pool created in
                // run, hence the cast.
                _response = ((ServerConnectionHandler) handler).peekResponse();
                _transaction.getMetrics().setResponseSize(_response.getContentLength());
                UrlRequestRunnable.this.notifyAll();
            }
        }

        public void requestStarted(final HttpTransaction transaction, final ChannelConnectionHandler handler) {
            _timing_info.requestStarted();
            setSubTask("sending");
        }

        public void requestCompleted(final HttpTransaction transaction, final ChannelConnectionHandler handler) {
            _timing_info.requestCompleted();
            setSubTask("waiting");
        }
    };
}
