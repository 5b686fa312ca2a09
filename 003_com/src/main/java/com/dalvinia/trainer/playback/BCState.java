package com.dalvinia.trainer.playback;

import com.aldelix.model.CompositeTools;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

/**
 * A BCState object represents the state of a business case.  In particular,
 * it tracks the start and completion of URLs and manages associations between
 * server connection handlers and URLs managed by this state.
 */
public final class BCState implements VUEventListener {

    /**
     * Initializes this state to indicate nothing has happened.
     */
    public BCState(
        ProfileEntryMetricSetDefinition set_def,
        ReplayContext replay_context, VUMetricsAccumulator stats_collector
    ) {
        _set_def = set_def;
        _replay_context = replay_context;
        _testcase = set_def.getProfileEntry().getTestcase();
        _accumulator = stats_collector;
        // We will create all the status objects up front, based on the
        // maximum number of URLs which might exist across the entire composite.
        _url_status = new UrlState[CompositeTools.getMaximumChildCount(_testcase, 1, false)];
        for(int i = 0; i < _url_status.length; i++) {
            _url_status[i] = new UrlState();
        }
        // Puts the state at page 0 with no page ended and no BC in progress.
        reset();

        // Remember the loop limits, if any:
        _looping_configured = _testcase.isOverrideRestartPage() || _testcase.isOverrideRuntoPage();
        // The limit starts as the last page index, or 0 for an empty composite. The run-to
        // override is bound against that limit.
        int start = 0, limit = Math.max(0, _testcase.getCompositeSize() - 1);
        if(_testcase.isOverrideRestartPage()) start = Utils.bind(0, _testcase.getRestartPageIndex(), limit);
        if(_testcase.isOverrideRuntoPage()) limit = Utils.bind(0, _testcase.getRuntoPageIndex(), limit);
        _first_loop_page_index = start;
        _last_loop_page_index = limit;
    }

    /**
     * Initializes this state to indicate nothing has happened.
     */
    public void reset() {
        _bc_in_progress = false;
        resetLoopFromPage(0);
    }

    /**
     * Resets the loop state and sets the page index to the given page.  This
     * should be called when the state is initialized, or the BC loop is restarting.
     * The loop and page times are reset to unrecorded.
     */
    public void resetLoopFromPage(int start_page_index) {
        _loop_in_progress = false;
        _loop_start_time = UNRECORDED;
        _loop_bytes = 0;
        _bc_success = true;

        // Disallow progress until the first page is explicitly released.
        _current_page = start_page_index;
        // -1 means no page has ended yet, so isPageEnded() is false even on page 0.
        _last_ended_page = -1;
        resetPage();
    }

    /**
     * Called when beginning a page or to reset for a new page attempt.  Marks
     * the page's start time as unrecorded and resets the page's URLs.
     */
    public void resetPage() {
        _current_page_start_time = UNRECORDED;
        _current_page_bytes = 0;
        _page_success = true;
        resetUrls();
    }

    /**
     * Resets the current page and marks it as not yet ended, so that it can be
     * started again.
     */
    public void restartPage() {
        resetPage();
        // Setting the last ended page to the previous index makes isPageEnded() false, so
        // pageEnded() can record the current page again.
        _last_ended_page = _current_page - 1;
    }

    /**
     * Resets the status of URLs in this state.  Does not reset the status of
     * the page, so if you just call this it may be un-advanced but not unstarted.
     */
    public void resetUrls() {
        for(int i = 0; i < _url_status.length; i++) {
            _url_status[i].reset();
        }
    }

    /**
     * Advances to the next page, if any, and returns it.  Returns null if there
     * is no next page, meaning the BC is complete.
     */
    public WebPage nextPage() {
        // When there is no next page, nothing changes and the current page index stays on the last
        // page.
        if(_current_page + 1 >= _testcase.getCompositeSize()) {
            return null;
        }
        gotoPage(_current_page + 1);
        return (WebPage) _testcase.childAt(_current_page);
    }

    /**
     * Queries whether the current page has started.  That is, if the timer on
     * the page has been set, but it may not be complete yet.  This is to
     * distinguish a page having been advanced to and the absolute start time
     * having been set.
     */
    public boolean isPageStarted() {
        return _current_page_start_time != UNRECORDED;
    }

    /**
     * Queries whether the page has completed.
     */
    public boolean isPageComplete() {
        // Only the current page's URL count is checked, not the whole slot array. A page with no
        // URLs counts as complete.
        for(int i = _testcase.childAt(_current_page).getCompositeSize() - 1; i >= 0; i--) {
            if(!isUrlComplete(i)) return false;
        }
        return true;
    }

    /**
     * Queries which page (if any) was last recorded by pageEnded().  May
     * be one less than the current page if someone is working on the current
     * page but it isn't over yet.
     */
    public int lastEndedPage() {
        return _last_ended_page;
    }

    /**
     * Queries whether the current page has ended, i.e. whether it was the
     * last page recorded by pageEnded().
     */
    public boolean isPageEnded() {
        return _last_ended_page == _current_page;
    }

    /**
     * Queries whether the current page is also the last one.
     */
    public boolean isLastPage() {
        return _current_page >= _testcase.getCompositeSize() - 1;
    }

    /**
     * Queries whether a business case is in progress.
     */
    public boolean isBcInProgress() {
        return _bc_in_progress;
    }

    /**
     * Queries whether a business case loop is in progress.
     */
    public boolean isBcLoopInProgress() {
        return _loop_in_progress;
    }

    /**
     * Called after finishing a loop to see if we are allowed to do any more loops.
     */
    public boolean canEnterBcLoop() {
        // -1 means unlimited, because bcStarted() maps a configured limit of 0 to -1. Only
        // reaching exactly 0 stops looping.
        return _loop_iterations_remaining != 0;
    }

    /**
     * Retrieves the index of the current page in the test case, starting at 0.
     * Will not be limited by the upper limit of the composite size.
     */
    public int getCurrentPageIndex() {
        return _current_page;
    }

    /**
     * Indicates whether the test case is configured for looping through only
     * a subset of its pages.  If so, then there is a defined start and stop
     * page index and the test case will keep going back to the start page
     * when the stop page is completed.
     */
    public boolean isLoopingConfigured() {
        return _looping_configured;
    }

    /**
     * Retrieves the index of the page which should formulate the first page in
     * the loop.  This is only valid if loops are possible as determined by
     * isLoopingConfigured().  The page specified by this method may be before
     * the page which has been actually designated to run up to; that situation
     * does not qualify as a loop situation.
     */
    public int getFirstPageInLoopIndex() {
        return _first_loop_page_index;
    }

    /**
     * Retrieves the index of the page which should be used as the last page in
     * the loop, before progressing back to the first page in the loop.  This is
     * not necessarily the same as the page designated to run up to in case only
     * specific pages have been selected.
     */
    public int getLastPageInLoopIndex() {
        return _last_loop_page_index;
    }

    /**
     * Advances the BC to the indexed page, resetting all statistics on the new
     * page and even its containing children.
     */
    public void gotoPage(int page_index) {
        _current_page = page_index;
        resetPage();
        if(_debug_progress) Debug.log.out("BCState.gotoPage() - advanced to page " + _current_page);
    }

    /**
     * Queries the status of a particular URL in the composite, by index.
     */
    public boolean isUrlStarted(int uri_index) {
        UrlState status = _url_status[uri_index];
        // A URL counts as started once it has a handler, a recorded start time, or a completion.
        // An assigned handler alone is enough, even before any bytes are sent.
        return status._handler != null || status.isStarted() || status._completed;
    }

    /**
     * Queries whether the indexed URL has completed.
     */
    public boolean isUrlComplete(int uri_index) {
        return _url_status[uri_index]._completed;
    }

    /**
     * Obtains the number of URLs that have completed.
     */
    public int getCompletedUrlCount() {
        int count = 0;
        for(int i = 0; i < _url_status.length; i++) {
            if(isUrlComplete(i)) count++;
        }
        return count;
    }

    /**
     * Sets whether the URL with the given index is marked as completed.
     */
    public void markCompleted(int uri_index, boolean started) {
        // The parameter value is stored as the completion flag. An out-of-range index is only
        // logged and otherwise ignored.
        try {
            _url_status[uri_index]._completed = started;
        } catch(ArrayIndexOutOfBoundsException e) {
            Debug.log.out("BCState.markCompleted() - trying to complete an illegal index: " + uri_index);
        }
    }

    /**
     * Retrieves state based on a channel connection handler.  Assumes the
     * handler has had setId() invoked to store the URL's information.
     */
    public UrlState getUrlState(ChannelConnectionHandler handler) {
        // The handler must already carry a HandlerId from assignHandler(). Any other id type makes
        // the cast throw, and a null id throws on the field access.
        int url_handle = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        return _url_status[url_handle];
    }

    /**
     * Obtains the current testcase.
     */
    public HTTPTestCase getTestCase() {
        return _testcase;
    }

    /**
     * Lists all active URLs in the testcase, if any.  "Active" means the
     * URL has been assigned a handler or is incomplete.
     * If none, it returns null.
     */
    public String diagnoseActiveUrls(String indent, int tab_depth) {
        StringWriter s_out = null;
        PrintWriter log = null;
        for(int i = 0; i < _url_status.length; i++) {
            UrlState status = _url_status[i];
            // URLs with no handler that are also complete are skipped, so a result is produced
            // only when something is still active.
            if(status._handler == null && !status.isIncomplete()) continue;
            // The header and stack trace are written lazily, once, when the first active URL is
            // found. If none is found, the method returns null.
            if(s_out == null) {
                s_out = new StringWriter(512);
                log = new PrintWriter(s_out);
                log.println(indent);
                ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), tab_depth, log);
            }

            // With detailed diagnostics off, one notice is printed for the first active URL and
            // the scan stops.
            if(!VirtualUser._debug_detail_diagnostics) {
                BaseLogger.tabOut(tab_depth + 1, log);
                log.println("Detailed diagnostics disabled");
                break;
            }

            status.dumpState(log, tab_depth);

        }

        String result = null;
        if(s_out != null) {
            log.close();
            result = s_out.toString();
        }
        return result;
    }

    /**
     * Assigns a channel connection handler to a particular URL.
     */
    public void assignHandler(int uri_index, HttpTransaction txn, ServerConnectionHandler handler) {
        UrlState status = _url_status[uri_index];
        // Runs only with assertions enabled. The same transaction may be reassigned, for example
        // on retry, but a different one may not take the slot until it is reset.
        assert status._txn == null || status._txn == txn
            : "Attempted to assign " + debugForm(txn) + " over " + debugForm(status._txn)
                + ":\n" + status.dumpState(2);

        status._handler = handler;
        status._txn = txn;
        // The id freezes the page index current at assignment. Later metric and error lookups use
        // that page, even after the current page moves on.
        handler.setId(new HandlerId(_current_page, uri_index));
    }

    /**
     * Obtains a string form for a transaction, for debug messages.
     */
    private static Object debugForm(final HttpTransaction txn) {
        if(txn == null) return null;
        final HttpRequest req = txn.getRequest();
        if(req == null) return txn;
        return req.getRequestLine() + " [0x"
            + Integer.toHexString(System.identityHashCode(txn)) + ']';
    }

    /**
     * An event indicating the client-side processing is about to start for a
     * transaction.
     */
    @Override
    public void requestStarted(HttpTransaction txn,
        ChannelConnectionHandler handler)
    {
        int txn_id = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        if(_debug_progress) Debug.log.out("BCState.requestStarted() - starting txn# "
                + txn_id + " with handler " + handler.toString());

        // A missing page start is tolerated by stamping it now. The page's duration then starts at
        // the first request.
        if(_current_page_start_time == UNRECORDED) {
            Debug.log.out("BCState.requestStarted before pageStarted - bad?");
            _current_page_start_time = System.nanoTime();
        }

        notifyUrlStarted((ServerConnectionHandler) handler);
    }

    /**
     * Records the start time of the handler's URL, if not already recorded,
     * and starts the transaction in the accumulator.
     */
    private void notifyUrlStarted(ServerConnectionHandler handler) {
        final HandlerId id = (HandlerId) handler.getId();
        UrlState us = _url_status[id._url_id];

        // Only the first start is recorded.
        if(us._start_time != UNRECORDED) {
            return;
        }
        us._start_time = System.nanoTime();

        final int metric_set_id = getMetricSetId(id);
        _accumulator.startTransaction(metric_set_id, us._start_time);
    }

    private int getMetricSetId(final HandlerId id) {
        // The map is indexed first by page, then by URL index within that page.
        return _set_def.getPageTransactionToMetricSetIdMap()[id._page_id][id._url_id];
    }

    /**
     * An event indicating the request of a transaction has been completed.
     */
    @Override
    public void requestCompleted(HttpTransaction txn,
        ChannelConnectionHandler handler)
    {
        int txn_id = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        if(_debug_progress) Debug.log.out("BCState.requestCompleted() - finished request for txn# "
            + txn_id + " with handler " + handler.toString());

        // The request completion time is kept from the first completion. It is only overwritten
        // once a CAN restart has recorded its last update time.
        if(_url_status[txn_id]._req_completion_time == UNRECORDED
            || _url_status[txn_id]._can_last_update_time != UNRECORDED)
        {
            _url_status[txn_id]._req_completion_time = System.nanoTime();
        }
    }

    /**
     * An event indicating the first byte of the response has arrived.
     */
    @Override
    public void responseStarted(HttpTransaction txn,
        ChannelConnectionHandler handler)
    {
        int txn_id = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        // Overwritten on every response start. The debug TTFB is in nanoseconds.
        _url_status[txn_id]._first_byte_time = System.nanoTime();
        if(_debug_progress) {
            Debug.log.out("BCState.responseStarted() - got first byte for txn# "
                + txn_id + ", handler=" + handler.toString()
                + ", ttfb = " + (_url_status[txn_id]._first_byte_time - _url_status[txn_id]._start_time));
        }
    }

    /**
     * An event indicating the response of a transaction has been completed.
     */
    @Override
    public void responseCompleted(HttpTransaction txn,
        ChannelConnectionHandler handler)
    {
        recordTransactionDuration((ServerConnectionHandler) handler, true);
    }

    /**
     * An event indicating the server is shutting down the connection.
     */
    @Override
    public void transactionRestartedForCAN(HttpTransaction txn,
        ChannelConnectionHandler handler)
    {
        int txn_id = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        _url_status[txn_id].transactionRestartedForCAN();
    }

    /**
     * Closes out this transaction, recording it as having succeeded or failed
     * as specified.
     */
    public void completeTransaction(HttpTransaction txn,
        ServerConnectionHandler handler, TransactionTerminationState result)
    {
        // Pull out the handler's associated metric set ID and measurement.
        final HandlerId id = (HandlerId) handler.getId();
        final UrlState urlstatus = _url_status[id._url_id];
        // _bytes is filled by recordTransactionDuration(), which responseCompleted() calls.
        // Completing before that adds whatever the status currently holds.
        _accumulator.finishTransaction(getMetricSetId(id), urlstatus, result);

        // Add the transaction's bytes to the page total.
        _current_page_bytes += urlstatus._bytes;
        // Clearing the handler stops recordError(IOChannelHandler, ...) from matching this URL. A
        // completed URL then also drops out of diagnoseActiveUrls().
        urlstatus._handler = null;

        if(_debug_progress) {
            int txn_id = id._url_id;
            Debug.log.out("BCState.responseCompleted() - completed txn# " + txn_id
                + ", handler=" + handler.toString() + ", duration = "
                + _url_status[txn_id].getResponseDurationMs());
        }
    }

    /**
     * Retrieves the URL index assigned to the given handler.
     */
    public int lookupTransactionIndex(ServerConnectionHandler handler) {
        return ((HandlerId) handler.getId())._url_id;
    }

    /**
     * Records the completion time, completion flag and byte count of the
     * handler's URL.
     */
    private void recordTransactionDuration(ServerConnectionHandler handler, boolean successful) {
        final HandlerId id = (HandlerId) handler.getId();
        UrlState status = _url_status[id._url_id];
        status._completion_time = System.nanoTime();
        status._completed = successful;

        // Sets the number of bytes for the URL to the sum of the uploaded and
        // downloaded bytes for the URL.
        status._bytes = handler.getBytesRead() + handler.getBytesWritten();
    }

    /**
     * An event indicating a transaction has failed for some reason.  "Failed"
     * does <b>not</b> mean an HTTP response code indicating failure -- those are
     * normal events.
     */
    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler base_handler,
        com.aldelix.util.Error error) {
        ServerConnectionHandler handler = (ServerConnectionHandler) base_handler;
        HandlerId id = (HandlerId) handler.getId();
        UrlState status = _url_status[id._url_id];
        // The counter is raised before the limit check. With a limit of 2, the first failure
        // retries and the second gives up.
        status._attempts++;

        // Only an attempt that sent startTransaction is finished, so each accumulator start is
        // paired with at most one finish.
        if(status.isStarted()) {
            // Record that this attempt was a failure
            recordTransactionDuration(handler, false);
            final int metric_set_id = getMetricSetId(id);
            _accumulator.finishTransaction(metric_set_id, status,
                TransactionTerminationState.classify(error));
        }

        boolean retry = true;
        // These error types are never retried, whatever the attempt count.
        if(status._attempts >= MAX_URL_RETRY_ATTEMPTS) retry = false;
        else if(error instanceof SoftwareError) retry = false;
        else if(error instanceof VUOutOfDataError) retry = false;
        else if(error instanceof ClientConnectionAbandonedError) retry = false;

        if(retry) {
            status.resetForNextAttempt();
            if(_debug_progress) {
                Debug.log.out("BCState.transactionFailure() - txn# "
                    + id._url_id + " failed, handler=" + handler.toString()
                    + ".  Will retry.");
                Debug.log.out("  " + error.toString());
            }
        } else {
            // A failure that will not be retried is marked complete anyway, so isPageComplete()
            // can still become true and the page can end.
            status._completed = true;
            // The status.reset method would normally null the handler, but that
            // doesn't happen in this case....
            status._handler = null;

            // We weren't able to successfully read all the data or send all the
            // data to complete this transaction, so let's grab the numbers
            // now.
            _current_page_bytes += status._bytes;

            // Log the errors:
            recordError(handler, id._url_id, error);
            if(_debug_progress) {
                Debug.log.out("BCState.transactionFailure() - txn# "
                    + id._url_id + " failed, handler=" + handler.toString());
                Debug.log.out("  " + error.toString());
            }
        }
    }

    /**
     * Marks the indexed transaction for retry.  In this version, it simply
     * invokes the UrlState reset() method giving it both another try and
     * wiping its stats cleanly.
     */
    public void retryTransaction(int uri_index) {
        _url_status[uri_index].reset();
    }

    /**
     * Invoked when an error occurs and processing on the page stops.
     */
    public void recordError(final IOChannelHandler handler, SoftwareError error) {

        // To figure out which URL has the error, try matching up txn indices.
        for(int i = 0; i < _url_status.length; i++) {
            // The owning URL is found through the underlying channel handler of each assigned
            // handler. Only URLs that currently hold a handler can match.
            if(_url_status[i]._handler != null
                && _url_status[i]._handler.getUnderlyingChannelHandler() == handler) {
                recordError(_url_status[i]._handler, i, error);
                return;
            }
        }

        // Thrown when no URL holds a handler on that channel.
        throw new IllegalArgumentException();
    }

    /**
     * Invoked when an error occurs and processing on the page stops.
     */
    public void recordError(ServerConnectionHandler handler, com.aldelix.util.Error error) {
        int urlindex = ((HandlerId) handler.getId())._url_id;
        recordError(handler, urlindex, error);
    }

    /**
     * Invoked when an error occurs and processing on the page stops.
     */
    private void recordError(ServerConnectionHandler handler, int urlindex, com.aldelix.util.Error error) {
        // Abandoned connections return before the success flags are touched, so they never fail
        // the page or the loop.
        if(error instanceof ClientConnectionAbandonedError) {
            // Abandoned connections are not recorded as errors here.
            return;
        }

        // There are some different exceptions which give more details, and we
        // can add more info.  Start with configuration issues:
        Throwable exc = error.getException();
        if(exc != null) {
            if(exc instanceof BindException) {
                error.setLongDescription(TextFactory.getText("BCState.conn_port"));
            } else if(exc instanceof ConnectException) {
                long elapsed_ms = handler.getUnderlyingChannelHandler()
                    .getTimeSinceChannelInitiation(TimeUnit.MILLISECONDS);
                error.setLongDescription(TextFactory.getText(
                    "BCState.conn_timeout", error.getDescription(), elapsed_ms));
            }
        }

        PlaybackError pbe = null;
        if(error instanceof PlaybackError) {
            pbe = (PlaybackError) error;
            // A metric set id of -1 means unset. It is filled from the page saved in the handler
            // id, not from the current page.
            if(pbe.getMetricSetId() == -1) {
                int pageid = ((HandlerId) handler.getId())._page_id;
                pbe.setMetricSetId(_set_def.getPageTransactionToMetricSetIdMap()[pageid][urlindex]);
            }
        } else {
            if(_url_status[urlindex]._txn == null) {
                Debug.log.out("BCState.recordError() - no transaction for error, at index " + urlindex);
            }
            int pageid = ((HandlerId) handler.getId())._page_id;
            int metricsetid = _set_def.getPageTransactionToMetricSetIdMap()[pageid][urlindex];
            pbe = new PlaybackError(error.getTime(), error.getDescription(), metricsetid);
            pbe.setLongDescription(error.toString());
            // Response content and the exception are attached only when error-page saving is
            // enabled. Otherwise only the text description is kept.
            if(_replay_context.isErrorPageSavingEnabled()) {
                handler.captureContent(pbe);
                pbe.setException(error.getException());
            }
        }

        _accumulator.recordError(pbe);

        // Any recorded error fails both the page and the loop. The flags are set back to true only
        // by resetPage() and resetLoopFromPage().
        _bc_success = false;
        _page_success = false;
    }

    /**
     * Writes a diagnostic dump of this object to the given print writer.
     */
    public void dumpState(PrintWriter msg, int tab_depth) {
        BaseLogger.tabOut(tab_depth, msg);
        msg.println("---- BCState ----");

        BaseLogger.tabOut(tab_depth, msg);
        msg.print("Testcase: ");
        msg.print(_testcase.getName());
        msg.print(", active[");
        msg.print(_bc_in_progress ? 'X' : ' ');
        msg.print("], last ended page=");
        msg.println(_last_ended_page);
        ++tab_depth;

        BaseLogger.tabOut(tab_depth, msg);
        msg.print("Loop - active[");
        if(_loop_in_progress) {
            long loop_elapsed = System.nanoTime() - _loop_start_time;
            DateUtil.writeMeasuredNanoTime(loop_elapsed, msg);
        } else {
            msg.print("------");
        }
        msg.print("] iteration limit=");
        msg.print(_loop_iterations_remaining);
        msg.print(", size=");
        msg.println(NumberUtil.formatBytes(_loop_bytes));
        ++tab_depth;

        // Show page level info:
        BaseLogger.tabOut(tab_depth, msg);
        msg.print("Page ");
        msg.print(_current_page);
        msg.print(" (");
        // A failure to look up the page title is printed in place of the title, so the dump still
        // completes.
        try {
            msg.print(_testcase.getTitle(_testcase.getPage(_current_page)));
        } catch(RuntimeException e) {
            msg.print(e);
        }
        msg.print(") started=");
        if(_current_page_start_time != UNRECORDED) {
            long page_elapsed = System.nanoTime() - _current_page_start_time;
            DateUtil.writeMeasuredNanoTime(page_elapsed, msg);
        } else {
            msg.print("------");
        }
        msg.print(" ago, size=");
        msg.print(NumberUtil.formatBytes(_current_page_bytes));
        msg.print(", success=[");
        msg.print(_page_success ? 'X' : ' ');
        msg.println(']');
        ++tab_depth;

        for(int i = 0; i < _url_status.length; i++) {
            _url_status[i].dumpState(msg, tab_depth);
        }
        // Undoes the three indent increments above, so the footer lines up with the header.
        tab_depth -= 3;
        BaseLogger.tabOut(tab_depth, msg);
        msg.println("---- ------- ----");
    }

    /**
     * An event indicating the VUThread has started running.
     */
    @Override
    public void started() {}

    /**
     * An event indicating the VUThread has paused.
     */
    @Override
    public void paused() {}

    /**
     * An event indicating the VUThread has stopped.
     */
    @Override
    public void stopped() {}

    /**
     * An event indicating the VU is or is no longer thinking.
     */
    @Override
    public void thinking(boolean isThinking) {}

    /**
     * An event indicating that a BC is about to start.
     */
    @Override
    public void bcStarted() {
        _bc_in_progress = true;
        if(_looping_configured) {
            _loop_iterations_remaining = _testcase.getLoopIterationLimit();
            // A configured limit of 0 means unlimited and is stored as -1, which canEnterBcLoop()
            // never treats as exhausted.
            if(_loop_iterations_remaining == 0) _loop_iterations_remaining = -1;
        }
    }

    /**
     * An event indicating that a loop of the BC is starting.
     */
    @Override
    public void loopStarted() {
        _loop_start_time = System.nanoTime();
        _loop_in_progress = true;
        _accumulator.startTestcase(_set_def.getSetId(), _loop_start_time);
    }

    /**
     * An event indicating that a BC ended.
     */
    @Override
    public void bcEnded(boolean showing_browser) {
        _bc_in_progress = false;
    }

    /**
     * An event indicating that a loop of the BC ended.
     */
    @Override
    public void loopEnded(boolean showing_browser) {
        final long loop_end = System.nanoTime();
        _loop_in_progress = false;

        // Decrement the positive loop iteration limit.
        if(_loop_iterations_remaining > 0) _loop_iterations_remaining--;

        // Record the BC's time on the stats monitor.
        _accumulator.finishTestcase(_set_def.getSetId(), _loop_start_time, loop_end,
            _loop_bytes, _bc_success, showing_browser);

        if(showing_browser && _debug_progress) {
            Debug.log.out("BCState.finishBC() - completed BC, duration = "
                + (loop_end - _loop_start_time) / 1000000);
        }
    }

    /**
     * An event indicating the client-side processing is about to start for a
     * page.
     */
    @Override
    public void pageStarted(int page_index) {
        // Page stats are cleared before the start time is stamped. Otherwise resetPage() would
        // wipe the new start time.
        resetPage();
        _current_page_start_time = System.nanoTime();
        // The metric set comes from _current_page, not from page_index, so gotoPage() must already
        // have moved to this page.
        _accumulator.startPage(_set_def.getPageToMetricSetIdMap()[_current_page], _current_page_start_time);
    }

    /**
     * An event indicating the processing of a page has ended.
     */
    @Override
    public void pageEnded(int page_index, boolean showing_browser) {
        // Update this first so it doesn't get stuck
        _last_ended_page = _current_page;

        // Log the completion time for the page.
        final long page_end = System.nanoTime();
        if(_debug_progress) {
            Debug.log.out("BCState.pageEnded() - completed page# " + _current_page
                + ", duration = " + (page_end - _current_page_start_time) / 1000000);
        }

        // Finally, relate the page's completion numbers to the stats monitor.
        _accumulator.finishPage(_set_def.getSetId(), _set_def.getPageToMetricSetIdMap()[_current_page],
            _current_page_start_time, page_end,
            _current_page_bytes, _page_success, showing_browser);

        // Page bytes are added to the loop total only while a loop is in progress. Pages ended
        // outside a loop are not counted.
        if(isBcLoopInProgress()) _loop_bytes += _current_page_bytes;
    }

    // Publicly, we don't care when this happens.
    @Override
    public void connectionOpened(ChannelConnectionHandler handler) { }
    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) { }
    @Override
    public void connectionInitiated(ChannelConnectionHandler handler) {
        notifyUrlStarted((ServerConnectionHandler) handler);
    }

    /**
     * Returns -1 when no slot holds this exact transaction object. The comparison is by identity.
     */
    public int findTransactionIndex(HttpTransaction txn) {
        for(int i = 0; i < _url_status.length; i++) {
            if(_url_status[i]._txn == txn) return i;
        }
        return -1;
    }

    private final ProfileEntryMetricSetDefinition _set_def;
    private final ReplayContext _replay_context;
    private final HTTPTestCase _testcase;
    private final VUMetricsAccumulator _accumulator;
    private long _current_page_start_time = UNRECORDED, _current_page_bytes = 0;
    private int _last_ended_page;
    private boolean _page_success;
    private long _loop_start_time = UNRECORDED, _loop_bytes = 0;
    private boolean _loop_in_progress, _bc_in_progress, _bc_success;
    private int _current_page;
    /**
     * -1 means no loop limit, so canEnterBcLoop() is true before bcStarted() runs.
     */
    private int _loop_iterations_remaining = -1;
    private final boolean _looping_configured;
    private final int _last_loop_page_index, _first_loop_page_index;
    private final UrlState[] _url_status;

    /**
     * The total number of attempts per URL, counting the first.
     */
    private static final int MAX_URL_RETRY_ATTEMPTS = 2;

    /** Indicates whether debug messages reflecting business case progress should be printed. */
    public static boolean _debug_progress = DebugProperties.getDebugState("BCState.progress");

    // Sentinel for times not yet recorded; a value just below the time at class load.
    public static final long UNRECORDED = System.nanoTime() - 20000000;

}
