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
 * A VUEventListener that provides matched request/response pairings so that you can
 * request a given URL within many threads and always get a response within every thread.
 */
public class VUResponseSource implements VUEventListener, DiagnosticResponseSource
   {
   // lock on this - multiple requests from different threads.
   @Override
   public synchronized void sendResponse(HttpRequest req, BrowserConnectionHandler bch)
      {
      // find the response, if any, that we have available.
      Iterator<ResponseHolder> response_iterator = _ready_responses.iterator();
      while (response_iterator.hasNext())
         {
         ResponseHolder rh = response_iterator.next();
         if (BaseMessage.isEqual(rh._request, req))
            {
            // found another match.
            response_iterator.remove(); // unique

            HttpTransaction ht = new HttpTransaction();
            ht.setRequest(req);
            ht.setResponse(rh._response);
            ht.setSecure(bch.isSecured());
            sendSanitizedResponse(bch, ht);
            if (DEBUG_PROGRESS) Debug.log.out("VUResponseSource: sending response for "+req.getFullURL(bch.isSecured()));
            return;
            }
         }

      // we didn't find it. Queue up the request handler to be serviced later.
      // lock on this, because there's no guarantee we got here from the same thread the lower method wants to get called on
      _pending_requests.add(new PendingRequest(req, bch));
      if (DEBUG_PROGRESS) Debug.log.out("VUResponseSource: holding request for "+req.getFullURL(bch.isSecured()));
      }

   @Override
   public synchronized void requestCompleted(HttpTransaction ht, ChannelConnectionHandler cch)
      {
      // cch must be a ServerConnectionHandler, or this cast throws.
      ServerConnectionHandler sch = (ServerConnectionHandler)cch;
      HttpAssembler<? super HttpRequest> assy = sch.getAssembler();

      // Get the request object from the assembler, because we're using a 
      // different transaction's request for this one.
      HttpRequest req = (HttpRequest)assy.captureWrittenMessage(assy.countHeldMessages()-1);
      HttpTransaction resp_txn = null;
      List<HttpTransaction> intercept_txns = ht.getInterceptedTransactions();

      // For a transaction restarted for CAN, the number of restarts counted for ht picks which
      // intercepted transaction supplies the response.
      if (_can_stage_counter.getCountedElements().contains(ht))
         {
         // if this is an authentication challenge, then we need to use the matching response.
         resp_txn = intercept_txns.get(_can_stage_counter.getCount(ht));
         }
      else if (intercept_txns!=null && !intercept_txns.isEmpty())
         {
         // if we're to blend transactions, use the response from the first transaction in this list.
         resp_txn = intercept_txns.get(0);
         }
      else
         {
         // just use the response.
         resp_txn = ht;
         }

      // see if there is another request for the request we're trying to queue up.
      Iterator<PendingRequest> request_iterator = _pending_requests.iterator();
      while (request_iterator.hasNext())
         {
         PendingRequest pr = request_iterator.next();
         if (BaseMessage.isEqual(pr._request, req))
            {
            // found another match.
            request_iterator.remove(); // unique

            // Answer the first waiting request that is equal; the remaining ones keep waiting.
            sendSanitizedResponse(pr._handler, resp_txn);

            if (DEBUG_PROGRESS) Debug.log.out("VUResponseSource: releasing response for "+req.getFullURL(ht.isSecure()));
            return;
            }            
         }

      // create a holder object, and queue it up for later.
      _ready_responses.add(new ResponseHolder(req, resp_txn.getResponse()));
      if (DEBUG_PROGRESS) Debug.log.out("VUResponseSource: issued request for   "+req.getFullURL(ht.isSecure()));
      }

   /**
    * Rewrites Content-Length to the real body length before sending. For example, a header of 5000
    * with a 4096-byte body goes out as 4096. A missing header leaves the response as is.
    */
   private static void sendSanitizedResponse(BrowserConnectionHandler bch, HttpTransaction txn)
      {
      HttpResponse response = txn.getResponse();
      HeaderSet headers = response.getHeaders();

      int cl_idx = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
      if (cl_idx >= 0)
         {
         int content_length = ByteArrayUtils.parseIntegerValue(headers.peekBytes(),
               headers.getHeaderValueStart(cl_idx), headers.getHeaderValueLength(cl_idx));
         int body_length = 0;
         MessageBody body = response.getBody();
         if (body != null)
            {
            byte[] data = body.peekBytes();
            // A body whose bytes are null counts as length 0.
            if (data != null)
               {
               body_length = body.getLength();
               }
            }
         if (content_length != body_length)
            {
            Header []replacementheaders = headers.getHeaders();
            replacementheaders[cl_idx].setValue(Integer.toString(body_length));
            headers = new HeaderSet(replacementheaders);
            response = new HttpResponse(response.getStatusLine(), headers, body);
            // The new response goes out in a new transaction carrying the same request and secure
            // flag.
            HttpTransaction replacementtxn = new HttpTransaction();
            replacementtxn.setRequest(txn.getRequest());
            replacementtxn.setResponse(response);
            replacementtxn.setSecure(txn.isSecure());
            txn = replacementtxn;
            if (DEBUG_ERRORS) Debug.log.out("VUResponseSource: truncating response from "+content_length+" to "+body_length+" bytes for URL "+txn.getRequest().getFullURL(txn.isSecure()));
            }
         }
      bch.sendResponse(txn);
      }

   @Override public void started() {}
   @Override public void paused() {  }
   @Override public void stop() {  }

   @Override public void errorRecorded(com.aldelix.util.Error e) {}

   @Override public void thinking(boolean b) {  }

   @Override public void bcStarted() {}
   @Override public void bcEnded(boolean b) {}

   @Override public void loopStarted() { }
   @Override public void loopEnded(boolean b) { }

   @Override public void pageStarted(Object o) { }
   @Override public void pageEnded(Object o, boolean b) { }

   @Override  public void connectionInitiated(ChannelConnectionHandler cch) { }
   @Override public void connectionOpened(ChannelConnectionHandler cch) { }
   @Override public void connectionClosed(ChannelConnectionHandler cch, com.aldelix.util.Error error) { }
   @Override public void requestStarted(HttpTransaction ht, ChannelConnectionHandler cch) { }
   @Override public void responseStarted(HttpTransaction ht, ChannelConnectionHandler cch) { }
   @Override public void responseCompleted(HttpTransaction ht, ChannelConnectionHandler cch) { }
   /**
    * The only lifecycle callback with state: it feeds the counter read in requestCompleted.
    */
   @Override
   public void transactionRestartedForCAN(HttpTransaction ht, ChannelConnectionHandler cch)
      {
      _can_stage_counter.count(ht);
      }

   @Override
   public void transactionFailure(HttpTransaction ht, ChannelConnectionHandler cch, com.aldelix.util.Error error)
      {
      if (DEBUG_ERRORS) Debug.log.out("VUResponseSource - transaction failure on "+ht.getRequest().getFullURL(ht.isSecure())+" : "+error, error.getException());
      }

   private List<PendingRequest> _pending_requests = new ArrayList<PendingRequest>();
   private List<ResponseHolder> _ready_responses = new ArrayList<ResponseHolder>();
   /**
    * Holds restart counts per transaction; nothing here ever clears entries.
    */
   private final Counter<HttpTransaction> _can_stage_counter = new Counter<HttpTransaction>();

   public static boolean DEBUG_PROGRESS = false; // report all the interactions
   public static boolean DEBUG_ERRORS = true; // report errors
   }
