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

/**
 * After HTTP requests are assembled in the IO layer, the FileServerWorker takes these requests off
 * in a background thread to service (ie: get the local file and send it back if found)
 */
public class FileServerWorker
    extends    WorkerThread
    implements TransactionListener
{

    /**
     * fileroot is the directory that request paths are resolved against, and isWithinRoot only
     * lets files under it be served.
     */
    public FileServerWorker(File fileroot)
    {
        super("FileServerWorker");
        _fileroot = fileroot;
    }



    /** Does nothing -- part of the TransactionListener interface. */
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler conn)  {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler conn) {}
    /** Does nothing -- part of the TransactionListener interface. */
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error error) {}



    /**
     * This is called by the network layer when a new request has been assembled from the next
     * message in the input stream (e.g.: the second request sent down in a single TCP stream)
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
    {
        // The cast requires the network layer to pass a BrowserConnectionHandler; any other
        // handler throws ClassCastException before the request is queued.
        WorkerTransactionWrapper wrapper = new WorkerTransactionWrapper(
            txn, (BrowserConnectionHandler)conn);
        synchronized(_pending_transactions) {
            _pending_transactions.add(wrapper);
        }

        // This is called after the add, so the queue is already non-empty when the worker next
        // checks haveWorkToDo.
        receivedWork();
    }



    public boolean haveWorkToDo()
    {
        int num_pending_txns = 0;
        // Reads the size without the lock, so the answer can already be stale when it is used.
        num_pending_txns = _pending_transactions.size();

        if (num_pending_txns == 0) {
            return false;
        } else {
            return true;
        }
    }



    public void doWork()
    {
        WorkerTransactionWrapper wrapper;

        // Drains the whole queue, so requests queued during this pass are served in the same pass.
        while (_pending_transactions.size() > 0) {
            wrapper = getNextTransaction();
    
            // The URL path from the request line, without its query and percent-decoded, becomes
            // a path relative to the root, so it may contain ".." segments.
            String filename = wrapper._txn.getRequest().getRequestLine().getUrlString();
            int query = filename.indexOf('?');
            if (query >= 0) {
                filename = filename.substring(0, query);
            }
            try {
                filename = URLDecoder.decode(filename.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                // malformed escapes: keep the path as sent
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }

            if (_debug_progress) {
                Debug.log.out(
                    "FileServerWorker.doWork: loading "+filename);
            }

            File f = new File(_fileroot, filename);

            HttpResponse response = null;

            // The root check comes before any file access, so a path that resolves outside the
            // root is never read.
            if (isWithinRoot(f) && f.exists()) {
                try {
                    // If reading fails, the IOException leaves response null, and the request
                    // falls through to not-found.
                    response = HttpResponseFactory.createWithFileContent(
                        f, false);
                } catch (IOException e) {
                    // processed below
                }

            }

            // Missing files, files outside the root and unreadable files all get the same
            // not-found reply.
            if (response == null) {
                response = HttpResponseFactory.createNotFound(
                    wrapper._txn.getRequest());
            }
    
            wrapper._txn.setResponse(response);
    
            if (_debug_progress) {
                Debug.log.out(
                    "FileServerWorker.doWork: sending response for "+filename);
            }

            // Each dequeued transaction gets exactly one response sent.
            wrapper._handler.sendResponse(wrapper._txn);
        }
    }



    /**
     * Compares canonical paths, so ".." segments and links are resolved, then walks up the parents
     * looking for the root. For example, with root /srv/www, "/../etc/passwd" becomes
     * /srv/etc/passwd; none of its parents (/srv/etc, /srv, /) equals /srv/www, so the result is
     * false.
     */
    private boolean isWithinRoot(File f)
    {
        try {
            // The root is canonicalized too, so both sides of equals() use the same form.
            File base = new File(_fileroot, "").getCanonicalFile();
            for (File p = f.getCanonicalFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // treated as not found
        }
        // A path that can't be canonicalized counts as outside the root.
        return false;
    }



    private WorkerTransactionWrapper getNextTransaction()
    {
        WorkerTransactionWrapper wrapper;

        // short duration lock - just removes a single element from a list
        synchronized(_pending_transactions) {
            // remove(0) takes the oldest entry, so requests are served in arrival order.
            wrapper = (WorkerTransactionWrapper)_pending_transactions.remove(0);
        }

        return wrapper;
    }



    private ArrayList _pending_transactions = new ArrayList(20);

    private File _fileroot;

    public static boolean _debug_progress = DebugProperties.getDebugState(
        "FileServerWorker.progress");
}
