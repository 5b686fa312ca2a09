/*
 * Pairs responses recorded during playback with equal requests later made by a browser, whichever
 * arrives first waiting in a list. requestCompleted recovers the request written on a server
 * connection, then either answers a matching browser request from _pending_requests or stores the
 * response in _ready_responses; sendResponse does the reverse lookup. Both are synchronized on the
 * instance, so the two lists change under one lock. Each reply passes through
 * sendSanitizedResponse, which makes Content-Length match the body.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VUResponseSource implements VUEventListener, DiagnosticResponseSource
{    
    // VUEventListener interface
    
    // Hands the completed response to a browser request that is already
    // waiting for it, or holds it until that request arrives.
    public synchronized void requestCompleted(HttpTransaction transaction, 
                                              ChannelConnectionHandler handler)
    {
        // The handler must be a ServerConnectionHandler; the request is the last message held by
        // its assembler, so with three held, midx is 2.
        ServerConnectionHandler conn = (ServerConnectionHandler) handler;
        HttpAssembler assem = conn.getAssembler();
        int midx = assem.countHeldMessages() - 1;
        HttpRequest oreq = (HttpRequest) assem.captureWrittenMessage(midx);
        
        // is a browser request waiting for this response?
        Iterator it = _pending_requests.iterator();
        while (it.hasNext())
        {
            PendingRequest pending = (PendingRequest) it.next();
            // Only the first equal pending request is answered and removed, so duplicate browser
            // requests are served one per completed response, oldest first.
            if (BaseMessage.isEqual(pending._request, oreq))
            {
                it.remove();
                sendSanitizedResponse(pending._handler, transaction);
                
                if (DEBUG_PROGRESS)
                    Debug.log.out("VUResponseSource: releasing response for " + 
                                    oreq.getFullURL(transaction.isSecure()));
                
                return;
            }
        }
        
        // Only request and response are kept; sendResponse builds a new transaction around them.
        _ready_responses.add(new ResponseHolder(oreq, transaction.getResponse()));
        
        if (DEBUG_PROGRESS)
            Debug.log.out("VUResponseSource: issued request for " +
                            "  " + oreq.getFullURL(transaction.isSecure()));
    }
    
    
    private static void sendSanitizedResponse(BrowserConnectionHandler handler, 
            HttpTransaction transaction)
    {
        HttpResponse response = transaction.getResponse();
        
        // Ensure that the content-length header of each response matches the
        // actual length of its body; if it differs, the header is rewritten.
        
        // get the content length, if it exists.
        HeaderSet resp_headers = response.getHeaders();
        // A negative index means no Content-Length header, and the response is then sent
        // unchanged.
        int clh_idx = resp_headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
        
        if (clh_idx >= 0)
        {
            // The value is parsed straight from the header set's raw bytes at that header's value
            // offset and length.
            int reported_length = ByteArrayUtils.parseIntegerValue(
                    resp_headers.peekBytes(),
                    resp_headers.getHeaderValueStart(clh_idx),
                    resp_headers.getHeaderValueLength(clh_idx));
            
            // determine the actual length.
            int actual_length = 0;
            MessageBody msgbody = response.getBody();
            // A missing body, or one with no bytes, counts as length 0.
            if (msgbody != null)
            {
                if (msgbody.peekBytes() != null)
                    actual_length = msgbody.getLength();
            }
            
            // If the actual length differs from the expected, correct the problem.
            if (reported_length != actual_length)
            {                
                // update the content-length
                Header[] hdr_array = resp_headers.getHeaders();
                // A header of 1200 with an 800-byte body becomes 800; the header array with that
                // value builds a new header set and a response keeping the original status line
                // and body.
                hdr_array[clh_idx].setValue(Integer.toString(actual_length));
                HeaderSet sanit_headers = new HeaderSet(hdr_array);
                
                // serve a sanitized response.
                HttpResponse sanit_response = new HttpResponse(response.getStatusLine(), 
                        sanit_headers, msgbody);
                
                // The corrected response goes into a new transaction copying the request and
                // secure flag; reassigning the parameter makes the log and send below use it.
                HttpTransaction aug_transaction = new HttpTransaction();
                aug_transaction.setRequest(transaction.getRequest());
                aug_transaction.setResponse(sanit_response);
                aug_transaction.setSecure(transaction.isSecure());
                transaction = aug_transaction;
                
                if (DEBUG_ERRORS)
                {
                    Debug.log.out("VUResponseSource: truncating response from " + 
                            reported_length + " to " + actual_length + " bytes for URL " +
                            transaction.getRequest().getFullURL(transaction.isSecure()));
                }
            }
        }
        
        handler.sendResponse(transaction);
    }
    
    
    
    
    
    // VUEventListener interface
    
    public void started()
    {
    }
    
    /**
     * Of the VUEventListener callbacks, only requestCompleted and transactionFailure do anything;
     * the rest have empty bodies.
     */
    public void paused()
    {
    }
    
    public void stopped()
    {
    }
    
    
    public void thinking(boolean thinking)
    {
    }
    
    public void bcStarted()
    {
    }
    
    public void bcEnded(boolean complete)
    {
    }
    
    public void loopStarted()
    {
    }
    
    public void loopEnded(boolean complete)
    {
    }
    
    
    public void pageStarted(int num_requests)
    {
    }
    
    public void pageEnded(int num_requests, boolean complete)
    {
    }
    
    
    public void connectionInitiated(ChannelConnectionHandler handler)
    {
    }
    
    public void connectionOpened(ChannelConnectionHandler handler)
    {
    }
    
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
    }
    
    
    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
    {
    }
    
    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
    {
    }
    
    
    public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
    {
    }
    
    
    public void transactionRestartedForCAN(HttpTransaction transaction, 
                                           ChannelConnectionHandler handler)
    {
    }
    
    public void transactionFailure(HttpTransaction transaction, 
                                   ChannelConnectionHandler connection, 
                                   com.aldelix.util.Error error)
    {
        // Failures are only logged, and only while DEBUG_ERRORS is set.
        if (DEBUG_ERRORS)
        {
            Debug.log.out("VUResponseSource - transaction failure on " + 
                           transaction.getRequest().getFullURL(transaction.isSecure()) +
                           " : " + error, error.getException());
        }
    }
    
    
    // DiagnosticResponseSource Interface
    
    public synchronized void sendResponse(HttpRequest request, 
            BrowserConnectionHandler handler)
    {
        // The first stored response whose request equals the browser's is removed and sent;
        // without one, the request waits for requestCompleted.
        Iterator it = _ready_responses.iterator();
        while (it.hasNext())
        {
            ResponseHolder rh = (ResponseHolder) it.next();
            if (BaseMessage.isEqual(rh._request, request))
            {
                it.remove();
                
                // get a response to send on these requests
                HttpTransaction trans = new HttpTransaction();
                trans.setRequest(request);
                trans.setResponse(rh._response);
                // The secure flag comes from the browser's handler, not the recorded transaction.
                trans.setSecure(handler.isSecured());
                
                sendSanitizedResponse(handler, trans);
                
                if (DEBUG_PROGRESS)
                {
                    Debug.log.out("VUResponseSource: sending response for " +
                                   request.getFullURL(handler.isSecured()));
                }
                
                return;
            }
        }
        
        _pending_requests.add(new PendingRequest(request, handler));
        
        if (DEBUG_PROGRESS)
        {
            Debug.log.out("VUResponseSource: holding request for " +
                           request.getFullURL(handler.isSecured()));
        }
    }
    
    
    // Data Members
    
    private List<PendingRequest> _pending_requests = new ArrayList<> ();
    /**
     * Responses that completed before any browser asked, each with its playback request for
     * matching.
     */
    private List<ResponseHolder> _ready_responses = new ArrayList<> ();
    
    // DEBUG
    
    public static boolean DEBUG_PROGRESS = false;
    /**
     * Public and not final, so logging can be switched at run time; errors log by default,
     * progress does not.
     */
    public static boolean DEBUG_ERRORS = true;
    
    
}
