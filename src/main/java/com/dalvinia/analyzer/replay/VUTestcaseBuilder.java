/*
 * Rebuilds a new testcase from the traffic a virtual user actually sends during replay. Each
 * completed or failed transaction becomes a fresh HttpTransaction made from the captured request
 * and the response held by the server connection. It goes into the current page at the slot its
 * replayed transaction occupies in the matching page of the original testcase. Page boundaries
 * come from pageStarted and pageEnded, and every page, replacement, addition and page transaction
 * is handed to a TestcaseUpdater. started must arrive before page and transaction events, because
 * it captures the original testcase that all slot lookups read; stop closes any open page and
 * detaches the listener.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * This class listens for virtual user events and builds up a testcase with those events.
 * It makes a very basic assumption that each page is sequential, as is the case
 * for single-browser-window/single-tab replay.
 */
public class VUTestcaseBuilder implements VUEventListener {
    private VirtualUser _user;
    private HTTPTestCase _original_testcase;
    private HTTPTestCase _new_testcase;
    private final TestcaseUpdater       _updater;
    /**
     * Shared with the caller, not copied: createTransaction maps every new transaction it builds
     * to the replayed transaction it came from, even if that transaction is later replaced.
     */
    private HashMap<HttpTransaction,HttpTransaction> _transaction_map;
    
    /**
     * The listener is registered last, after the updater has been created with the user's worker
     * thread and started, so any event that arrives finds the updater ready.
     */
    public VUTestcaseBuilder(VirtualUser user, HTTPTestCase httptc, HashMap<HttpTransaction,HttpTransaction> transactionMap) {
        _user = user;
        _new_testcase = httptc;
        _transaction_map = transactionMap;
        _updater = new TestcaseUpdater(_new_testcase, _user.getWorkerThread());
        _updater.start();
        _user.addVUEventListener(this);
    }

    
    
    @Override
    public void paused() {
    }

    @Override
    public void thinking(boolean beginThinking) {
    }

    @Override
    public void bcStarted() {
    }

    @Override
    public void loopStarted() {
        
    }

    @Override
    public void loopEnded(boolean successful) {
        
    }

    @Override
    public void bcEnded(boolean successful) {
        
    }

    /**
     * Clearing _stopped lets events be recorded again. All times in this class are milliseconds on
     * the System.nanoTime base, not wall-clock time, so only their differences, such as page
     * delays, carry meaning.
     */
    @Override
    public void started() {
        _stopped = false;
        _original_testcase = _user.getTestCase();
        _new_testcase.setStartTime(System.nanoTime()/1000/1000);
    }

    @Override
    public void errorRecorded(com.aldelix.util.Error error) {}

    /**
     * Setting _stopped first makes any event that arrives afterwards return early. An open page is
     * finished so that its page transaction is still handed to the updater.
     */
    @Override
    public void stop() {
        _stopped = true;
        if ( _current_page != null ) {
            finishPage();
        }
        _new_testcase.setStopTime(System.nanoTime()/1000/1000);
        
         _user.removeVUEventListener(this);
    }

    @Override
    public void pageStarted(Object previousPageIndex) {
        if ( _stopped ) {
            return;
        }
        
        // One slot per transaction of the original page, indexed the same way as findTransaction
        // and findPageTransaction on that page.
        _current_txns = new HttpTransaction[lookupActiveOriginalPage().getCompositeSize()];
        _page_start_time = System.nanoTime()/1000/1000;
        // The gap between pages is stored on the previous page: if it stopped at 5000 ms and this
        // page starts at 5300 ms, its delay becomes 300.
        if ( _last_page != null ) {
            long pagedelay = _page_start_time - _last_page.getStopTime();
            _last_page.setTimeDelay(pagedelay);
        }
    }
    
    private WebPage lookupActiveOriginalPage() {
        int pageIndex = _user.getBCState().getCurrentPageIndex();
        return _original_testcase.getPage(pageIndex);
    }
    
    @Override
    public void pageEnded(Object previousPageIndex, boolean successful) {
        if ( _stopped ) {
            return;
        }
        
        if ( _current_page != null ) {
            finishPage();
            _current_page = null;
        }
    }
    
    /**
     * The page transaction is taken from the same slot as the original page's page transaction, so
     * it is whatever new transaction was recorded there, or null if none was.
     */
    private void finishPage() {
        _current_page.setStopTime(System.nanoTime()/1000/1000);
        WebPage orig_page = lookupActiveOriginalPage();
        int pt_index = orig_page.findPageTransaction();
        HttpTransaction page_txn = _current_txns[pt_index];
        _updater.setPageTransaction(_current_page, page_txn);
        _last_page = _current_page;
        _current_page = null;
    }

    @Override
    public void connectionInitiated(ChannelConnectionHandler cch) {
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler cch) {
    }
    

    @Override
    public void connectionClosed(ChannelConnectionHandler cch, com.aldelix.util.Error err) {
    }

    @Override
    public void requestStarted(HttpTransaction httptxn, ChannelConnectionHandler cch) {
    }

    @Override
    public void requestCompleted(HttpTransaction httptxn, ChannelConnectionHandler cch) {
    }

    @Override
    public void responseStarted(HttpTransaction httptxn, ChannelConnectionHandler cch) {
    }
    
    @Override
    public void transactionRestartedForCAN(HttpTransaction httptxn, ChannelConnectionHandler cch) {
    }

    @Override
    public void responseCompleted(HttpTransaction httptxn, ChannelConnectionHandler cch) {
        if ( _stopped ) {
            return;
        }
        
        HttpTransaction new_txn = createTransaction(httptxn, cch, null);
        if ( new_txn != null ) {
            recordTransaction(new_txn, httptxn);
        }
    }
    
    /**
     * Prefers the request at baseIndex, then the nearest non-null request before it, then the
     * first non-null one after it. For example, [A, null, null, D] with base 2 yields A, and
     * [null, null, C] with base 0 yields C. The result is null only when every entry is null.
     */
    private static HttpRequest getBaseRequest(List<HttpRequest> requests, int baseIndex) {
        HttpRequest bmsg = requests.get(baseIndex);
        if ( bmsg != null ) {
            return bmsg;
        }
        
        ListIterator<HttpRequest> li = requests.listIterator(baseIndex);
        while( li.hasPrevious() ) {
            HttpRequest request = li.previous();
            if ( request != null ) {
                return request;
            }
        }
        
        li = requests.listIterator(baseIndex);
        while( li.hasNext() ) {
            HttpRequest request = li.next();
            if ( request != null ) {
                return request;
            }
        }
        
        return null;
    }
    
    @Override
    public void transactionFailure(HttpTransaction httptxn, ChannelConnectionHandler cch, com.aldelix.util.Error err) {
        if ( _stopped ) {
            return;
        }
        
        // The error is normalised before createTransaction copies it into the new transaction.
        if ( err != null ) {
            // This is a client-side failure, but we don't differentiate between client or server
            // errors at this level of the event framework, so the failure time may need to be 
            // translated from nanoTime base to relative base if it was provided in NanoTime base.
            // Certain error providers (bad urls, script run failures) will provide their time-
            // based information in relative time base and we can't assume times are clean across
            // the whole spectrum.
            
            _user.getAccumulator().makeErrorTimeRelative(err);
        }
        HttpTransaction new_txn = createTransaction(httptxn, cch, err);
        if ( new_txn != null ) {
            recordTransaction(new_txn, httptxn);
        }
    }


    /**
     * Copies every message the assembler still holds, so the intercepted transactions can be
     * paired with them by index.
     */
    private HttpTransaction createTransaction(HttpTransaction httptxn, ChannelConnectionHandler cch, com.aldelix.util.Error err) {
        ServerConnectionHandler sch = (ServerConnectionHandler)cch;
        HttpAssembler assembler = sch.getAssembler();
        int msg_count = assembler.countHeldMessages();
        List<HttpRequest> messages = new ArrayList<HttpRequest>(msg_count);
        for(int i=0; i<msg_count; i++) {
            HttpRequest hm = (HttpRequest)assembler.captureWrittenMessage(i);
            messages.add(hm);
        }
        // We need to determine which message was the "base message", which is the one that any out-of-sequence messages
        // followed.  Unfortunately, from here, the fact that a conversation consisted only of a sequence of out of sequence
        // messages is fairly transparent, unless if was a pure sequence of out-of-sequence messages (all messages out-of-sequence)
        int baseIndex = assembler.captureIndexOfBaseMessage();
        HttpRequest origRequest = getBaseRequest(messages, baseIndex);
        // A null result makes both callers skip recording, so no slot or page changes for this
        // event.
        if ( origRequest == null ) {
            // No captured request to base the new transaction on.
            return null;
        }
        HttpRequest baseRequest = origRequest;
        
        HttpTransaction newTxn = new HttpTransaction();
        // The mapping is added before any response is attached, so every transaction returned from
        // here has an entry.
        _transaction_map.put(newTxn,httptxn);
        
        newTxn.setSecure(httptxn.isSecure());
        newTxn.setTestId(httptxn.getTestId());
        newTxn.setPerformanceGoal(httptxn.getPerformanceGoal());
        newTxn.setParserPreferences(new ParserPreferences(httptxn.getParserPreferences()));
        newTxn.setRequest(baseRequest);
        HttpResponse httpResp;
        // Without an error, or with an extraction or validation error, the response the connection
        // holds is cloned. Any other error replaces it with a response built from the error and
        // its description.
        if ( err == null || err instanceof ExtractionError || err instanceof ValidationError ) {
            httpResp = HttpResponseFactory.cloneResponse(sch.peekResponse());
        } else {
            httpResp = HttpResponseFactory.createErrorResponse(err,0,err.getDescription());
        }
        newTxn.setResponse(httpResp);
        
        List<HttpResponse> ir_list = sch.peekInterceptedResponses();
        if ( ir_list != null && ! ir_list.isEmpty() ) {
            List<HttpResponse> all_responses = new ArrayList(ir_list);
            all_responses.add(httpResp);
            // Pairing by index needs one response per captured message. For example, 2 intercepted
            // responses plus the final one make 3, which must match 3 messages. Otherwise no
            // intercepted transactions are set.
            if ( all_responses.size() == messages.size() ) {
                // only if the final message was accounted for and everything
                // lines up...
                HttpTransaction[] intercepted_links = new HttpTransaction[all_responses.size()];
                for(int i=0; i<intercepted_links.length; i++) {
                    HttpTransaction step_txn = new HttpTransaction();
                    // With baseIndex 1 and a secure transaction, step 0 is marked insecure and
                    // steps 1 and 2 secure.
                    step_txn.setSecure(newTxn.isSecure() && i >= baseIndex);
                    step_txn.setRequest( messages.get(i) );
                    step_txn.setResponse( all_responses.get(i) );
                    
                    intercepted_links[i] = step_txn;
                }
                newTxn.setInterceptedTransactions( intercepted_links );
            }
        }
        newTxn.setError(err);
        

        HttpTransactionMetrics trans_metrics = new HttpTransactionMetrics();
        newTxn.setMetrics(trans_metrics);
        // Each timing is copied only if the URL state reached that stage; otherwise the metrics
        // keep their defaults.
        UrlState urlstate = _user.getBCState().getUrlState(cch);
        if ( urlstate.isRequestCompleted() ) {
            trans_metrics.setRequestDuration(urlstate.getRequestDurationMs());
        }
        if ( urlstate.isResponseStarted() ) {
            trans_metrics.setTimeToFirstByte(urlstate.getTTFBMs());
        }
        if ( urlstate.isResponseCompleted() ) {
            trans_metrics.setResponseDuration(urlstate.getResponseDurationMs());
        }

        trans_metrics.setRequestSize(baseRequest.getLength());  // TODO: THIS IS NOT AN ORIG LENGTH VALUE!!!!
        if ( httpResp != null ) {
            trans_metrics.setResponseSize(httpResp.getLength());    // TODO: NOT AN ORIG LENGTH VALUE!!!
        }
        
        return newTxn;
    }
    
    private void recordTransaction(HttpTransaction new_txn, HttpTransaction httptxn) {
        long now = System.nanoTime()/1000/1000;
        // A transaction can arrive before any pageStarted. A zero start time marks that case, so
        // the page clock and slot array are set up here instead.
        if ( _current_page == null && _page_start_time == 0 ) {
            // failed transaction whose error was an extraction error on the first page,
            // but was never flagged as a pageStarted event??
            _page_start_time = now;
            _current_txns = new HttpTransaction[lookupActiveOriginalPage().getCompositeSize()];
        }
        
        WebPage orig_page = lookupActiveOriginalPage();
        
        int txn_index = orig_page.findTransaction(httptxn);
        // If the slot is already filled, the new transaction replaces the earlier one in place.
        // For example, a transaction replayed twice on the same page keeps only the latest copy.
        HttpTransaction prev_txn = _current_txns[txn_index];
        _current_txns[txn_index] = new_txn;
        
        // The first recorded transaction opens the page and carries over the original page's
        // performance goal and user-defined title.
        if ( _current_page == null ) {
            _current_page = new WebPage(new_txn);
            _current_page.setStartTime(_page_start_time);
            _current_page.setPerformanceGoal(orig_page.getPerformanceGoal());
            _current_page.setUserDefinedTitle(orig_page.getUserDefinedTitle());
            _updater.addPage(_current_page);
        } else if ( prev_txn != null ) {
            _updater.replaceTransaction(_current_page, new_txn, prev_txn);
        } else {
            // Finding the previous transaction to attach to has to take in the possibility of an out-of-sequence messaging problem
            int idx = txn_index-1;
            // Attaches after the nearest earlier filled slot. With slots [T0, null, T2] and a new
            // transaction at index 3, prev_txn becomes T2; if no earlier slot is filled, null is
            // passed.
            while( idx >= 0 && prev_txn == null ) {
                prev_txn = _current_txns[idx];
                --idx;
            }
            _updater.addTransaction(_current_page, new_txn, prev_txn);
        }
        
        
        if ( _current_page != null ) {
            _current_page.setStopTime(now);
        }
        // Page and testcase stop times advance with every recorded transaction, so they end at the
        // last one seen.
        _new_testcase.setStopTime(now);
    }
    
    // PACKAGE-ONLY ACCESSOR
    TestcaseUpdater getUpdater() {
        return _updater;
    }

    /**
     * Zero means no page has started yet; recordTransaction relies on that value.
     */
    private long        _page_start_time = 0;
    private WebPage     _current_page = null;
    private HttpTransaction[] _current_txns = null;
    private boolean     _stopped;
    private WebPage     _last_page = null;
}
