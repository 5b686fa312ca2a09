/*
 * Serves files below a root directory from a dedicated worker thread. requestCompleted runs on the
 * connection side: it wraps each transaction with its browser handler, appends it to
 * _pending_transactions under that list's lock, and signals receivedWork. haveWorkToDo and doWork
 * are the worker side. doWork drains the list front first, maps each URL path to a file, and
 * replies with the file contents or a not-found response.
 */
package com.dalvinia.net.http.server.file;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class FileServerWorker extends WorkerThread implements TransactionListener {

    /**
     * The root is both the base for request paths and the boundary isWithinRoot checks against;
     * FileBasedWebServer starts this thread after constructing it.
     */
    public FileServerWorker(File fileroot) {
        super("FileServerWorker");
        _fileroot = fileroot;
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connectionhandler, com.aldelix.util.Error error) {
    }

    /**
     * Stage the transaction to be handled by worker thread
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {

        // The cast requires a BrowserConnectionHandler, since the reply is sent back through it.
        WorkerTransactionWrapper wrapper =
                new WorkerTransactionWrapper(txn, (BrowserConnectionHandler) connectionhandler);


        // The ArrayList is not thread-safe, and connection threads add while the worker removes,
        // so both sides lock the list.
        synchronized (_pending_transactions) {
            _pending_transactions.add(wrapper);
        }

        receivedWork();
    }

    public boolean haveWorkToDo() {
        // we are the only ones who ever remove; no need to limit true result
        int num_pending_txns = _pending_transactions.size();
        if (num_pending_txns == 0) {
            return false;
        }

        return true;
    }

    public void doWork() {
        // ensure tx handled in fifo order
        while (_pending_transactions.size() > 0) {

            WorkerTransactionWrapper wrapper = getNextTransaction();
            // The request URL path, without its query and percent-decoded, is joined to the root
            // as a path. isWithinRoot rejects any result that resolves outside it.
            String filename = wrapper._txn.getRequest().getRequestLine().getUrlString();
            // Dropping the query means "/a/b.html?x=1" looks up "/a/b.html".
            int query = filename.indexOf('?');
            if (query >= 0) {
                filename = filename.substring(0, query);
            }
            try {
                // Escaping '+' first keeps it literal instead of decoding it to a space:
                // "/my%20file+v2.txt" becomes "/my file+v2.txt".
                filename = URLDecoder.decode(filename.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                // malformed escapes: keep the path as sent
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }

            if (_debug_progress) {
                Debug.log.out("FileServerWorker.doWork: loading " + filename);
            }

            // A leading slash in the decoded path still resolves beneath the root under
            // File(parent, child).
            File f = new File(_fileroot, filename);

            HttpResponse response = null;
            // Existence alone is not enough: "/../secret" may exist but canonicalizes outside the
            // root and gets not-found.
            if (f.exists() && isWithinRoot(f)) {
                try {
                    response = HttpResponseFactory.createWithFileContent(f, false);
                } catch (IOException e) {
                    // no action
                }
            }

            // A missing file, a rejected path, or an IOException while reading all end here.
            if (response == null) {
                response = HttpResponseFactory.createNotFound(wrapper._txn.getRequest());
            }

            wrapper._txn.setResponse(response);

            if (_debug_progress) {
                Debug.log.out("FileServerWorker.doWork: sending response for " + filename);
            }

            wrapper._handler.sendResponse(wrapper._txn);
        }
    }

    // only files below the root directory may be served
    private boolean isWithinRoot(File f) {
        try {
            String root = _fileroot.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The separator suffix stops a sibling such as "/srv/www2" from passing as inside root
            // "/srv/www".
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private WorkerTransactionWrapper getNextTransaction() {
        WorkerTransactionWrapper wrapper;
        synchronized (_pending_transactions) {
            // Taking index 0 gives first-in, first-out order.
            wrapper = (WorkerTransactionWrapper) _pending_transactions.remove(0);
        }

        return wrapper;
    }

    private ArrayList _pending_transactions = new ArrayList(20);
    private File _fileroot;

    // DEBUGGING ///////////////////////////////////////
    public static boolean _debug_progress = DebugProperties.getDebugState("FileServerWorker.progress");
    ////////////////////////////////////////////////////
}
