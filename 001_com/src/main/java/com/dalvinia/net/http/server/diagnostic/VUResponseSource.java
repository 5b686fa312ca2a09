/*
 * Pairs requests replayed by a virtual user with requests arriving from the playback browser,
 * matching them by message equality. On the playback side, requestCompleted takes the request the
 * server connection actually wrote and picks the transaction whose response will be used. It then
 * either releases an equal browser request held in _pending_requests or stores the response in
 * _ready_responses. On the browser side, sendResponse does the reverse: it consumes an equal ready
 * response or parks the request with its handler. Both methods are synchronized on this instance,
 * and every response sent goes through sendSanitizedResponse.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.Counter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a Virtual User Event Listener which uses virtual user data to
 * create static http responses to provide to the playback browser.
 * <p>
 * The general idea is: received requests for which we have a loaded response
 * can have that response returned immediately. Received requests for which we
 * do not yet have a loaded response, must be kept until we receive the response
 */
public class VUResponseSource implements VUEventListener, DiagnosticResponseSource {

    public VUResponseSource() {
    }

    /**
     * Playback, page, connection and per-phase events need no action here; only requestCompleted,
     * transactionRestartedForCAN and transactionFailure have bodies.
     */
    public void started() {
    }

    public void paused() {
    }

    public void stop() {
    }

    public void errorRecorded(com.aldelix.util.Error error) {
    }

    public void thinking(boolean thinking) {
    }

    public void bcStarted() {
    }

    public void bcEnded(boolean complete) {
    }

    public void loopStarted() {
    }

    public void loopEnded(boolean complete) {
    }

    public void pageStarted(Object id) {
    }

    public void pageEnded(Object id, boolean complete) {
    }

    public void connectionInitiated(ChannelConnectionHandler connectionhandler) {
    }

    public void connectionOpened(ChannelConnectionHandler connectionhandler) {
    }

    public void connectionClosed(ChannelConnectionHandler connectionhandler, com.aldelix.util.Error error) {
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
    }

    /**
     * NOTE: don't assume there's only one request in progress. Completed
     * requests are matched against the held playback requests by equality,
     * in whatever order they arrive.
     */
    public synchronized void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
        // The cast requires the reporting handler to be a ServerConnectionHandler; any other type
        // throws ClassCastException.
        ServerConnectionHandler sch = (ServerConnectionHandler) connectionhandler;
        HttpAssembler <? super HttpRequest> assembler = sch.getAssembler();
        // The last held written message is the request as sent on the wire, and it is the key
        // matched against browser requests; with three held messages, index 2 is taken.
        HttpRequest request = (HttpRequest) assembler.captureWrittenMessage(assembler.countHeldMessages() - 1);

        HttpTransaction response_txn;
        List <HttpTransaction> intercept_txns = txn.getInterceptedTransactions();
        // A transaction restarted for CAN uses the counter's value as an index into its
        // intercepted transactions; a value of 1 selects the second one. Otherwise the first
        // intercepted transaction is used, or txn itself when there are none.
        if (_can_stage_counter.getCountedElements().contains(txn)) {
            response_txn = (HttpTransaction) intercept_txns.get(_can_stage_counter.getCount(txn));
        } else if (intercept_txns != null && !intercept_txns.isEmpty()) {
            response_txn = (HttpTransaction) intercept_txns.get(0);
        } else {
            response_txn = txn;
        }

        Iterator <PendingRequest> request_iterator = _pending_requests.iterator();
        while (request_iterator.hasNext()) {
            PendingRequest holder = request_iterator.next();
            // Only the first equal held request is released per completion; duplicate browser
            // requests stay held until further equal requests complete.
            if (BaseMessage.isEqual(holder._request, request)) {
                request_iterator.remove();
                sendSanitizedResponse(holder._handler, response_txn);
                if (DEBUG_PROGRESS) {
                    Debug.log.out("VUResponseSource: releasing response for " + request.getFullURL(txn.isSecure()));
                }
                return;
            }
        }
        // No browser request is waiting, so the unsanitized response is stored under the replayed
        // request; an equal later sendResponse call picks it up and sanitizes it then.
        _ready_responses.add(new ResponseHolder(request, response_txn.getResponse()));
        if (DEBUG_PROGRESS) {
            Debug.log.out("VUResponseSource: issued request for   " + request.getFullURL(txn.isSecure()));
        }
    }

    /**
     * Rewrites Content-Length to the body's real length before sending, so the declared size never
     * differs from the bytes available. A missing body, or one with null bytes, counts as length
     * 0. For example, a header of 5000 with a 1200-byte body is rewritten to 1200. Without the
     * header, the transaction is sent unchanged.
     */
    private static void sendSanitizedResponse(BrowserConnectionHandler handler, HttpTransaction txn) {
        HttpResponse response = txn.getResponse();
        HeaderSet headers = response.getHeaders();
        int cl_idx = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
        if (cl_idx >= 0) {
            int content_length = ByteArrayUtils.parseIntegerValue(headers.peekBytes(),
                    headers.getHeaderValueStart(cl_idx), headers.getHeaderValueLength(cl_idx));
            int body_length = 0;

            MessageBody body = response.getBody();

            if (body != null) {
                byte[] data = body.peekBytes();
                if (data != null) {
                    body_length = body.getLength();
                }
            }

            // Any mismatch triggers the rewrite, whether the body is shorter or longer than
            // declared, even though the log says truncating.
            if (content_length != body_length) {
                Header replacementheaders[] = headers.getHeaders();
                replacementheaders[cl_idx].setValue(Integer.toString(body_length));
                headers = new HeaderSet(replacementheaders);

                response = new HttpResponse(response.getStatusLine(),  headers, body);
                // The replacement transaction carries over the request and the secure flag, so it
                // is sent exactly like the original apart from the new response.
                HttpTransaction replacementtxn = new HttpTransaction();
                replacementtxn.setRequest(txn.getRequest());
                replacementtxn.setResponse(response);
                replacementtxn.setSecure(txn.isSecure());
                txn = replacementtxn;

                if (DEBUG_ERRORS) {
                    Debug.log.out("VUResponseSource: truncating response from " + content_length + " to " + body_length +
                            " bytes for URL " + txn.getRequest().getFullURL(txn.isSecure()) );
                }
            }
        }
        handler.sendResponse(txn);
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connectionhandler) {
        // Each CAN restart is counted per transaction; requestCompleted reads this count to choose
        // the intercepted transaction.
        _can_stage_counter.count(txn);
    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connectionhandler, com.aldelix.util.Error error) {
        if (DEBUG_ERRORS) {
            Debug.log.out("VUResponseSource - transaction failure on " + txn.getRequest().getFullURL(txn.isSecure()) + " : " + error, error.getException());
        }
        // nothing gets sent if transaction fails
    }

    /**
     * Sends a ready response matching the request, or holds the request
     * until a matching response arrives.
     */
    public synchronized void sendResponse(HttpRequest request, BrowserConnectionHandler connectionhandler) {
        Iterator <ResponseHolder> response_iterator = _ready_responses.iterator();
        while (response_iterator.hasNext()) {
            ResponseHolder holder = response_iterator.next();
            if (BaseMessage.isEqual(holder._request, request)) {
                response_iterator.remove();
                // The response is wrapped in a new transaction with the browser's own request, and
                // the secure flag comes from the browser connection, not from playback.
                HttpTransaction txn = new HttpTransaction();
                txn.setRequest(request);
                txn.setResponse(holder._response);
                txn.setSecure(connectionhandler.isSecured());
                sendSanitizedResponse(connectionhandler, txn);
                if (DEBUG_PROGRESS) {
                    Debug.log.out("VUResponseSource: sending response for " + request.getFullURL(connectionhandler.isSecured()));
                }
                return;
            }
        }
        // No response yet: the request and its handler wait until requestCompleted sees an equal
        // request.
        _pending_requests.add(new PendingRequest(request, connectionhandler));
        if (DEBUG_PROGRESS) {
            Debug.log.out("VUResponseSource: holding request for " + request.getFullURL(connectionhandler.isSecured()));
        }
    }

    /**
     * Both lists are only touched inside this instance's synchronized methods.
     */
    private List <PendingRequest> _pending_requests = new ArrayList <PendingRequest>();
    private List <ResponseHolder> _ready_responses = new ArrayList <ResponseHolder>();
    private final Counter <HttpTransaction> _can_stage_counter = new Counter <HttpTransaction>();


    public static boolean DEBUG_PROGRESS = false;
    /**
     * Error logging is on by default, progress logging off; both are public and can be changed at
     * run time.
     */
    public static boolean DEBUG_ERRORS = true;


}
