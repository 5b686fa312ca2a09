package com.dalvinia.trainer.playback;

import com.aldelix.model.CompositeTools;
import com.aldelix.net.WebPage;
import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.trainer.model.tcloops.LoopForTestDurationCondition;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

/**
 * Per-virtual-user playback state for one testcase: the current page, per-transaction slots, page
 * and loop timing and byte totals, and success flags. It receives VU events and passes timings and
 * errors to the VUMetricsAccumulator.
 */
public final class BCState implements VUEventListener
{
    /**
     * Construct the per-user state object.
     */
    public BCState(ProfileEntryMetricSetDefinition set_def, ReplayContext replay_context,
                   VUMetricsAccumulator accumulator)
    {
        _set_def = set_def;
        _replay_context = replay_context;

        _testcase = (HTTPTestCase) set_def.getProfileEntry().getITestcase();
        _accumulator = accumulator;

        // One UrlState per transaction slot, reused for every page through resetUrls. Slots are
        // indexed by a page's transaction index, so the length must cover the largest page.
        // Otherwise isPageComplete and the handler lookups index out of bounds.
        final int num_pages = CompositeTools.getMaximumChildCount(_testcase, 1, false);
        _url_status = new UrlState[num_pages];
        for (int i = 0; i < _url_status.length; i++)
        {
            _url_status[i] = new UrlState();
        }
        // Initializes progress flags and the page position. The loop fields below are final and
        // are not touched by reset.
        reset();

        // calculate "page loop" properties for the testcase
        _looping_configured = _testcase.isOverrideRestartPage() || _testcase.isOverrideRuntoPage();

        int start = 0;
        // Clamped at 0 so an empty testcase still gives Utils.bind a valid range.
        int end = Math.max(0, _testcase.getCompositeSize() - 1);

        if (_testcase.isOverrideRestartPage())
        {
            // Restart and run-to indices are clamped into 0..end independently; with 5 pages, a
            // restart index of 7 becomes 4.
            start = Utils.bind(0, _testcase.getRestartPageIndex(), end);
        }
        if (_testcase.isOverrideRuntoPage())
        {
            end = Utils.bind(0, _testcase.getRuntoPageIndex(), end);
        }
        _first_loop_page_index = start;
        _last_loop_page_index = end;

        if (_looping_configured)
        {
            _loop_exit_condition = _testcase.getLoopExitCondition();
        }
        else
        {
            // Without restart or run-to pages, the loop runs for the test duration.
            // hasSelfTerminatingLoopConfigured relies on this exact instance being assigned.
            _loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
        }
    }


    /**
     * Reset BC state.
     */
    public void reset()
    {
        _bc_in_progress = false;
        resetLoopFromPage(0);
    }


    /**
     * Loop return from start.
     * <p/>
     * <p>Reset the state, preparing for a new loop starting at the given page index.  This function
     * resets state information about loops and page's progress without affecting the recorded history
     * of previously status transitions.  Initial page index is usually 0, but may refer to a different
     * "loop returns to" page if one is configured for this testcase.</p>
     *
     * @param page_index page to start at. Usually 0, but can be different if restart page configured.
     */
    public void resetLoopFromPage(final int page_index)
    {
        _loop_in_progress = false;
        _loop_start_time = UNRECORDED;
        _loop_bytes = 0;
        _bc_success = true;

        _current_page = page_index;
        // -1 means no page has ended in this loop, so isPageEnded is false even on the start page.
        // _loop_iterations_ended is not cleared here; only bcStarted resets it.
        _last_ended_page = -1;
        resetPage();
    }


    /**
     * reset page.
     */
    public void resetPage()
    {
        _current_page_start_time = UNRECORDED;
        _current_page_bytes = 0;
        _page_success = true;

        resetUrls();
    }


    /**
     * restart page.
     */
    public void restartPage()
    {
        resetPage();
        // Marks the previous page as last ended so the restarted page reads as not ended;
        // restarting page 3 leaves lastEndedPage() at 2.
        _last_ended_page = _current_page - 1;
    }


    /**
     * reset urls.
     */
    public void resetUrls()
    {
        for (int i = 0; i < _url_status.length; i++)
        {
            _url_status[i].reset();
        }
    }


    /**
     * return WebPage to play, or NULL if there are no more pages available
     *
     * @return next WebPage
     */
    public WebPage nextPage()
    {
        // verify a next page exists.
        if ((_current_page + 1) >= _testcase.getCompositeSize())
        {
            return null;
        }
        // Advances from the current index, so after resetLoopFromPage(n) the first call returns
        // page n + 1. At the last page, null is returned and the index is left unchanged.
        gotoPage(_current_page + 1);
        return (WebPage) _testcase.childAt(_current_page);
    }


    /**
     * Test a page for start completion.
     *
     * @return true if started, else false
     */
    public boolean isPageStarted()
    {
        if (_current_page_start_time != UNRECORDED)
        {
            return true;
        }
        return false;
    }


    /**
     * Test current page for completion.
     * This might be optimized with active transaction state kept separately, but for
     * now this should be OK.
     *
     * @return true if page finished, else false
     */
    public boolean isPageComplete()
    {
        // Checks only the current page's slots; a page with no transactions counts as complete.
        for (int i = _testcase.childAt(_current_page).getCompositeSize() - 1; i >= 0; i--)
        {
            if (!isUrlComplete(i))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Get last ended page.
     *
     * @return Index of last ended page or a negative value if no page has ended yet.
     */
    public int lastEndedPage()
    {
        return _last_ended_page;
    }


    /**
     * Returns true only if the current page has recently ended.
     *
     * @return Whether the current page has recently ended.
     */
    public boolean isPageEnded()
    {
        return _last_ended_page == _current_page;
    }


    /**
     * Test for last page.
     *
     * @return true if on last page, else false
     */
    public boolean isLastPage()
    {
        // Note: this test is true only while playing the LAST page, not AFTER the last page.
        return (_current_page >= _testcase.getCompositeSize() - 1);
    }


    /**
     * Test for BC in progress.
     * <p/>
     * <p/>Returns true from the start of a BC until the end of its last iteration.</p>
     *
     * @return Whether a BC is active and in progress.
     */
    public boolean isBcInProgress()
    {
        return _bc_in_progress;
    }


    /**
     * Test for BC iteration active.
     * <p/>
     * <p/>Returns true from the start of a BC loop iteration until the end of it.</p>
     *
     * @return Whether a BC is active and in progress.
     */
    public boolean isBcLoopInProgress()
    {
        return _loop_in_progress;
    }


    /**
     * Check if the BC loop should be entered.
     *
     * @param user vu user information
     * @return Whether the BC loop should be performed or bypassed.
     */
    public boolean canEnterBcLoop(final UserState user)
    {
        try
        {
            // The count passed in covers loop iterations ended since bcStarted.
            return _loop_exit_condition.shouldEnterLoop(user, _loop_iterations_ended);
        }
        catch (OutOfDataError oode)
        {
            // An error evaluating BC exit condition.
            // Log an error record and terminate the iteration.
            final int metric_set_id = _set_def.getPageToMetricSetIdMap()[getCurrentPageIndex()];
            final long time = _accumulator.getElapsedTime();
            VUOutOfDataError vuoode = new VUOutOfDataError(time,
                    TextFactory.getText("BCState.err_loop", new Object[]{ExceptionUtils.getMessageForUser(oode)}),
                    oode, metric_set_id);
            // Returning false bypasses the loop rather than letting the data error reach the
            // caller.
            _accumulator.recordError(vuoode);

            return false;
        }
    }


    /**
     * Tests if the current page is within the BC loop body.
     */
    public boolean isPageWithinBcLoop()
    {
        // true if page index is between first and last index
        return ((_first_loop_page_index <= _current_page) && (_current_page <= _last_loop_page_index));
    }


    /**
     * Gets the current page index.
     */
    public int getCurrentPageIndex()
    {
        return _current_page;
    }


    /**
     * Are Loop Pages Configured.
     *
     * @return Looping configured.
     */
    public boolean isLoopingConfigured()
    {
        return _looping_configured;
    }


    /**
     * Return true if looping BC configuration has alternate loop exit conditions.
     *
     * @return self-terminating loop property
     */
    public boolean hasSelfTerminatingLoopConfigured()
    {
        return ( (_loop_exit_condition != LoopForTestDurationCondition.INSTANCE));
    }


    /**
     * Gets the first loop page index.
     */
    public int getFirstPageInLoopIndex()
    {
        return _first_loop_page_index;
    }


    /**
     * Gets the last loop page index.
     */
    public int getLastPageInLoopIndex()
    {
        return _last_loop_page_index;
    }


    /**
     * Advance to a particular page.  Resets sub-elements (sub-transactions, etc.).
     *
     * @param index page to play
     */
    public void gotoPage(final int index)
    {
        _current_page = index;
        resetPage();
        if (_debug_progress)
        {
            Debug.log.out("BCState.gotoPage() - advanced to page " + _current_page);
        }
    }


    /**
     * Test URL for start completion.
     *
     * @param index offset to transaction
     * @return true if started, else false
     */
    public boolean isUrlStarted(final int index)
    {
        final UrlState status = _url_status[index];
        // An assigned handler, a started state or the completed flag each count as started, so a
        // slot stays started after its handler is cleared.
        if ((status._handler != null) || status.isStarted() || status._completed)
        {
            return true;
        }
        return false;
    }


    /**
     * Test URL for completion.
     *
     * @param index offset to transaction
     * @return true if complete, else false
     */
    public boolean isUrlComplete(final int index)
    {
        return _url_status[index]._completed;
    }


    /**
     * Get count of completed URLs.
     *
     * @return Number of completed URLs.
     */
    public int getCompletedUrlCount()
    {
        int count = 0;
        for (int i = 0; i < _url_status.length; i++)
        {
            if (isUrlComplete(i))
            {
                count++;
            }
        }
        return count;
    }


    /**
     * Mark URL completed.
     *
     * @param index offset to transaction
     */
    public void markCompleted(final int index, final boolean completed)
    {
        try
        {
            final UrlState status = _url_status[index];
            status._completed = completed;
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            // An out-of-range index is only logged and no state changes.
            Debug.log.out("BCState.markCompleted() - trying to complete an illegal index: " + index);
        }
    }


    /**
     * Get status object for corresponding client request.
     *
     * @param handler client connection that received the request
     * @return request status object
     */
    public UrlState getUrlState(final ChannelConnectionHandler handler)
    {
        // The handler must be a ServerConnectionHandler whose id was set by assignHandler;
        // anything else fails in the casts or the lookup.
        final int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        return _url_status[index];
    }


    /**
     * Get the testcase.
     *
     * @return Testcase of the profile entry provided to the constructor.
     */
    public HTTPTestCase getTestCase()
    {
        return _testcase;
    }


    /**
     * Generate a diagnosis string of all active transactions.
     *
     * @param message a message describing the diagnostic
     * @param tabs    tabs indent for printout
     * @return a diagnostic description string of all active transactions or null if none exist.
     */
    public String diagnoseActiveUrls(final String message, final int tabs)
    {
        StringWriter sw = null;
        PrintWriter out = null;
        // The buffer is created at the first active slot only, so null is returned when no slot
        // has a handler or is incomplete.
        for (int u = 0; u < _url_status.length; u++)
        {
            final UrlState url = _url_status[u];
            if ((url._handler != null) || url.isIncomplete())
            {
                if (sw == null)
                {
                    // First transaction; prime the buffer.
                    sw = new StringWriter(512);
                    out = new PrintWriter(sw);
                    out.println(message);
                    ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), tabs, out);
                }
                // With detailed diagnostics off, the marker is printed once and the scan stops at
                // the first active slot.
                if (VirtualUser._debug_detail_diagnostics == false)
                {
                    BaseLogger.tabOut(tabs + 1, out);
                    out.println("Detailed diagnostics disabled");
                    break;
                }
                url.dumpState(out, tabs);
            }
        }
        String result = null;
        if (sw != null)
        {
            // Found active transactions.
            out.close();
            result = sw.toString();
        }
        return result;
    }


    /**
     * Assign response handler to corresponding request.
     *
     * @param url_num Number assigned to the URL on first use.
     * @param txn     HTTP transaction
     * @param handler server connection handler
     */
    public void assignHandler(final int url_num, final HttpTransaction txn, final ServerConnectionHandler handler)
    {
        final UrlState urlstate = _url_status[url_num];
        // Reassigning the same transaction, for example with a new handler, is allowed. Assigning
        // a different transaction over an occupied slot fails the assertion when assertions are
        // enabled.
        assert (urlstate._txn == null) || (urlstate._txn == txn) :
                "Attempted to assign " + BCState.debugForm(txn) + " over " + BCState.debugForm(urlstate._txn) +
                        ":\n" + urlstate.dumpState(2);
        urlstate._handler = handler;
        urlstate._txn = txn;

        // The HandlerId fixes the page index at assignment time. All later metric set lookups for
        // this handler use that page, even after _current_page moves on.
        final HandlerId id = new HandlerId(_current_page, url_num);
        handler.setId(id);
    }


    private static Object debugForm(final HttpTransaction txn)
    {
        if (txn == null)
        {
            return null;
        }
        HttpRequest request = txn.getRequest();
        if (request == null)
        {
            return txn;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(request.getRequestLine());
        sb.append(" [0x");
        // The identity hash distinguishes transactions that share a request line.
        sb.append(Integer.toHexString(System.identityHashCode(txn)));
        sb.append(']');

        return sb.toString();
    }


    /*
    * VUEventListener methods
    */

    /**
     * Handle "requestStarted" event.
     *
     * @param handler server connection
     */
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        // We are starting playback on a transaction.
        // Record the time.
        final int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;

        if (_debug_progress)
        {
            Debug.log.out("BCState.requestStarted() - starting txn# " + index + " with handler " + handler.toString());
        }

        // Logic error - should always have pageStarted called before any transaction handlers
        if (_current_page_start_time == UNRECORDED)
        {
            // Backfills the page start so page timing runs from here rather than from the
            // UNRECORDED sentinel.
            Debug.log.out("BCState.requestStarted before pageStarted - bad?");
            _current_page_start_time = System.nanoTime();
        }

        notifyUrlStarted((ServerConnectionHandler) handler);
    }


    /**
     * Notify that URL was started.
     *
     * @param handler server connection on which request was initiated
     */
    private void notifyUrlStarted(ServerConnectionHandler handler)
    {
        HandlerId hid = (HandlerId) handler.getId();
        UrlState us = _url_status[hid._url_id];

        // Reached from both connectionInitiated and requestStarted. Whichever comes first sets the
        // start time and opens the transaction in the accumulator; later calls are ignored while a
        // start time is recorded.
        if (us._start_time != UNRECORDED)
        {
            // duplicate call
            return;
        }

        us._start_time = System.nanoTime();

        // The accumulator gets the same reading stored in the slot, so both measure from one
        // timestamp.
        _accumulator.startTransaction(getMetricSetId(hid), us._start_time);
    }


    /**
     * Get metric set ID.
     *
     * @param hid page/URL key describing current transaction
     * @return metric set ID
     */
    private int getMetricSetId(HandlerId hid)
    {
        // Indexed [page][transaction]; both indices must lie within the metric set definition's
        // map.
        return _set_def.getPageTransactionToMetricSetIdMap()[hid._page_id][hid._url_id];
    }


    /**
     * Handle "requestCompleted" event.
     *
     * @param handler server connection
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        final int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        if (_debug_progress)
        {
            Debug.log.out("BCState.requestCompleted() - finished request for txn# " + index + " with handler " + handler.toString());
        }
        // The first completion time is kept. Once _can_last_update_time has been recorded, every
        // later call overwrites it instead.
        if ((_url_status[index]._req_completion_time == UNRECORDED) ||
                (_url_status[index]._can_last_update_time != UNRECORDED))
        {
            _url_status[index]._req_completion_time = System.nanoTime();
        }
    }


    /**
     * Handle "responseStarted" event.
     *
     * @param handler server connection
     */
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        final int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
        // Overwritten on every call, so the last response start wins. The debug TTFB is meaningful
        // only if a start time was recorded.
        _url_status[index]._first_byte_time = System.nanoTime();
        if (_debug_progress)
        {
            Debug.log.out("BCState.responseStarted() - got first byte for txn# "
                    + index + ", handler=" + handler.toString()
                    + ", ttfb = " + (_url_status[index]._first_byte_time - _url_status[index]._start_time));
        }
    }


    /**
     * Handle "responseCompleted" event.
     *
     * @param handler server connection
     */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler cch)
    {
        ServerConnectionHandler handler = (ServerConnectionHandler) cch;
        recordTransactionDuration(handler, true);
    }


    /**
     * Store CAN restart state for a URL.
     *
     * @param txn     HTTP transaction to restart
     * @param handler handler associated with transaction
     */
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        HandlerId hid = ((HandlerId) ((ServerConnectionHandler) handler).getId());
        UrlState state = _url_status[hid._url_id];

        state.transactionRestartedForCAN();
    }


    /**
     * Complete transaction for a URL.
     *
     * @param txn         HTTP transaction
     * @param handler     request handler
     * @param termination transaction termination type
     */
    public void completeTransaction(HttpTransaction txn, ServerConnectionHandler handler,
                                    TransactionTerminationState termination)
    {
        HandlerId hid = (HandlerId) handler.getId();
        UrlState state = _url_status[hid._url_id];
        // This does not change _completed; responseCompleted sets it through
        // recordTransactionDuration.
        _accumulator.finishTransaction(getMetricSetId(hid), state, termination);
        _current_page_bytes += state._bytes;
        // Clearing the handler takes the slot out of diagnoseActiveUrls and the channel lookup.
        // The transaction stays in _txn for findTransactionIndex.
        state._handler = null;

        if (_debug_progress)
        {
            final int index = hid._url_id;
            Debug.log.out("BCState.responseCompleted() - completed txn# "
                    + index + ", handler=" + handler.toString()
                    + ", duration = " + _url_status[index].getResponseDurationMs());
        }
    }


    /**
     * Get transaction index for a handler.
     *
     * @param handler server handler for URL
     * @return transaction ID
     */
    public int lookupTransactionIndex(ServerConnectionHandler handler)
    {
        return ((HandlerId) handler.getId())._url_id;
    }


    /**
     * Callback to record completion time.
     *
     * @param handler  server connection handler
     * @param complete true if transaction succeeded, else false
     */
    private void recordTransactionDuration(ServerConnectionHandler handler, boolean complete)
    {
        HandlerId hid = ((HandlerId) handler.getId());
        UrlState state = _url_status[hid._url_id];
        state._completion_time = System.nanoTime();
        state._completed = complete;
        // Counts both directions of the connection. The total is added to the page bytes when the
        // transaction is completed or given up.
        state._bytes = handler.getBytesRead() + handler.getBytesWritten();
    }


    public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler cch, final Error error)
    {
        // Called per failed attempt. It either prepares the slot for another attempt with a
        // warning, or finishes the slot and records the error.
        ServerConnectionHandler handler = (ServerConnectionHandler) cch;
        HandlerId hid = (HandlerId) handler.getId();
        UrlState state = _url_status[hid._url_id];

        // Attempts are counted before the retry test. With MAX_URL_RETRY_ATTEMPTS = 2 the first
        // failure is retried (attempts 1) and the second is final (attempts 2). Software errors,
        // out-of-data errors and abandoned client connections are never retried, whatever the
        // count.
        state._attempts++;

        // Only a transaction whose start was recorded is reported to the accumulator as finished,
        // with _completed false. A failure before the start produces no transaction metrics, only
        // the error or warning.
        if (state.isStarted()) {
            // mark transaction complete
            recordTransactionDuration(handler, false);
            _accumulator.finishTransaction(getMetricSetId(hid), state,
                                           TransactionTerminationState.classify(error));
        }

        // blindly retry, under some conditions
        boolean retry = true;
        if (state._attempts >= MAX_URL_RETRY_ATTEMPTS ||
                (error instanceof SoftwareError) ||
                (error instanceof VUOutOfDataError) ||
                (error instanceof ClientConnectionAbandonedError)) {

            retry = false;
        }

        if (retry) {
            // record a warning describing the retried request
            String reason = TextFactory.getText("unknown");
            if (error != null)
                reason = error.getDescription();
            // Elapsed time is reported in whole seconds by integer division; 2500 ms shows as 2.
            // Being warning-only, it is recorded without clearing _bc_success or _page_success.
            Error retry_warning = new Error(TextFactory.getText("BCState.retried_request",
                    new Object[]{(state.getDurationMs() / 1000L), reason}));
            retry_warning.setWarningOnly(true);

            recordError(handler, hid._url_id, retry_warning);

            // reset the transaction for the next attempt
            state.resetForNextAttempt();

            if (_debug_progress)
            {
                Debug.log.out("BCState.transactionFailure() - txn# "
                        + hid._url_id + " failed, handler=" + handler.toString() + ".  Will retry.");
                Debug.log.out("  " + error.toString());
            }
        } else {
            // mark the transaction as finished and record the error
            state._completed = true;
            state._handler = null;

            // these lines duplicate code in completeTransaction, which we cannot call now
            // because the txn has not really completed.
            _current_page_bytes += state._bytes;

            recordError(handler, hid._url_id, error);

            if (_debug_progress)
            {
                Debug.log.out("BCState.transactionFailure() - txn# "
                        + hid._url_id + " failed, handler=" + handler.toString());
                Debug.log.out("  " + error.toString());
            }
        }
    }


    /**
     * Prepare URL for retry.
     *
     * @param index URL entry offset
     */
    public void retryTransaction(final int index)
    {
        _url_status[index].reset();
    }


    /**
     * Handle error in client request.
     */
    public void recordError(final IOChannelHandler handler, final Error error)
    {
        // Matches on the underlying channel and takes the first slot whose handler wraps it. Slots
        // with no handler (never assigned, completed or given up) cannot match. If no active slot
        // uses this channel, an IllegalArgumentException is thrown.
        for (int index = 0; index < _url_status.length; index++)
        {
            final UrlState state = _url_status[index];
            final ServerConnectionHandler sch = state._handler;
            if (sch == null)
            {
                // skip entries without an assigned handler
                continue;
            }
            if (sch.getUnderlyingChannelHandler() == handler)
            {
                recordError(_url_status[index]._handler, index, error);
                return;
            }
        }

        // transaction mapping lookup failure
        throw new IllegalArgumentException();
    }


    /**
     * Handle error in client request.
     *
     * @param handler server connection handler
     * @param error   error describing failure
     */
    public void recordError(final ServerConnectionHandler handler, final Error error)
    {
        recordError(handler, ((HandlerId) handler.getId())._url_id, error);
    }


    /**
     * Records the error through the accumulator after attaching a connection-specific description
     * and a metric set id.
     */
    private void recordError(final ServerConnectionHandler handler, final int index, Error error)
    {
        // Abandoned client connections are dropped entirely. Nothing reaches the accumulator, and
        // page and BC success are left unchanged.
        if ((error instanceof ClientConnectionAbandonedError) == true)
        {
            // ignore this error
            return;
        }

        final Throwable root_exception = error.getException();
        if (root_exception != null)
        {
            // give connection failures a more specific long description
            if ((root_exception instanceof BindException) == true)
            {
                error.setLongDescription(TextFactory.getText("BCState.conn_port"));
            }
            else if ((root_exception instanceof ConnectException) == true)
            {
                // time elapsed since the underlying channel was initiated
                final long duration = handler.getUnderlyingChannelHandler()
                        .getTimeSinceChannelInitiation(TimeUnit.MILLISECONDS);

                // Replace error description with message specifying connection timeout
                error.setLongDescription(TextFactory.getText("BCState.conn_timeout",
                        new Object[]{error.getDescription(), duration}));
            }
        }

        // Convert the error to a PlaybackError carrying the metric set ID.
        PlaybackError error_entry;
        if (error instanceof PlaybackError)
        {
            // assign a metric set id if none is set
            error_entry = (PlaybackError) error;
            // -1 marks a PlaybackError without a metric set. It is filled from the page captured
            // in the HandlerId at assignment time, not from the current page.
            if (error_entry.getMetricSetId() == -1)
            {
                final int page_index = ((HandlerId) handler.getId())._page_id;
                final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[page_index][index];
                error_entry.setMetricSetId(set_id);
            }
        }
        else
        {
            // Retrieve metric set ID
            // PRE (precondition): handler refers to a valid transaction provided via requestStarted().
            final HttpTransaction txn = _url_status[index]._txn;
            // A missing transaction is only logged. The metric set still comes from the handler's
            // page and this index, so the error is recorded regardless.
            if (txn == null)
            {
                // Log error - invalid index passed in.
                Debug.log.out("BCState.recordError() - no transaction for error, at index " + index);
                // But keep recording the error.
            }

            final int page_index = ((HandlerId) handler.getId())._page_id;
            final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[page_index][index];
            error_entry = new PlaybackError(error.getTime(), error.getDescription(), set_id);
            error_entry.setLongDescription(error.toString());
            error_entry.setWarningOnly(error.isWarningOnly());

            if (_replay_context.isErrorPageSavingEnabled())
            {
                handler.captureContent(error_entry);
                error_entry.setException(error.getException());
            }
        }

        _accumulator.recordError(error_entry);
        // Only non-warning errors fail the page and the BC. The flags stay false until resetPage
        // or resetLoopFromPage sets them true again.
        if (!error.isWarningOnly())
        {
            _bc_success = false;
            _page_success = false;
        }
    }


    /**
     * dump transaction state.
     *
     * @param tabs tabs indent for printout
     */
    public void dumpState(PrintWriter out, int tabs)
    {
        BaseLogger.tabOut(tabs, out);
        out.println("---- BCState ----");
        BaseLogger.tabOut(tabs, out);
        out.print("Testcase: ");
        out.print(_testcase.getName());
        out.print(", active[");
        out.print(_bc_in_progress ? 'X' : ' ');
        out.print("], last ended page=");
        out.println(_last_ended_page);
        tabs++;
        BaseLogger.tabOut(tabs, out);
        out.print("Loop - active[");
        if (_loop_in_progress)
        {
            DateUtil.writeMeasuredNanoTime(System.nanoTime() - _loop_start_time, out);
        }
        else
        {
            out.print("------");
        }
        out.print("] loop iterations=");
        out.print(_loop_iterations_ended);
        out.print(", size=");
        out.println(NumberUtil.formatBytes(_loop_bytes));
        tabs++;
        BaseLogger.tabOut(tabs, out);
        out.print("Page ");
        out.print(_current_page);
        out.print(" (");
        // The title lookup is guarded so a bad page index prints the exception instead of aborting
        // the dump.
        try
        {
            out.print(_testcase.getTitle(_testcase.getPage(_current_page)));
        }
        catch (RuntimeException re)
        {
            out.print(re);
        }
        out.print(") started=");
        if (_current_page_start_time != UNRECORDED)
        {
            DateUtil.writeMeasuredNanoTime(System.nanoTime() - _current_page_start_time, out);
        }
        else
        {
            out.print("------");
        }
        out.print(" ago, size=");
        out.print(NumberUtil.formatBytes(_current_page_bytes));
        out.print(", success=[");
        out.print(_page_success ? 'X' : ' ');
        out.println(']');
        tabs++;
        for (int i = 0; i < _url_status.length; i++)
        {
            _url_status[i].dumpState(out, tabs);
        }
        // tabs was raised three times for the loop, page and URL levels; subtracting 3 closes at
        // the original indent.
        tabs -= 3;
        BaseLogger.tabOut(tabs, out);
        out.println("---- ------- ----");
    }


    /*
    * VUEventListener methods
    */

    /**
     * Virtual User history state change notification.
     */
    public void started()
    {
    }


    /**
     * Virtual User history state change notification.
     */
    public void paused()
    {
    }


    /**
     * Virtual User history state change notification.
     */
    public void stop()
    {
    }


    /**
     * Unused VUEventListener method.
     */
    public void thinking(boolean thinking)
    {
    }


    /**
     * Unused - BC errors are routed directly to the accumulator.
     */
    public void errorRecorded(Error recorded_error)
    {
    }


    /**
     * Virtual User history change notification.
     */
    public void bcStarted()
    {
        // loop counting starts here
        _loop_iterations_ended = 0;
        // The iteration counter is reset only here, so it spans every loop of one BC.
        _bc_in_progress = true;
    }


    /**
     * Virtual User history change notification.
     */
    public void loopStarted()
    {
        // The same reading goes to the accumulator and is kept for the duration computed in
        // loopEnded.
        _loop_start_time = System.nanoTime();
        _loop_in_progress = true;
        _accumulator.startTestcase(_set_def.getSetId(), _loop_start_time);
    }


    /**
     * Virtual User state change notification.
     */
    public void bcEnded(boolean success)
    {
        _bc_in_progress = false;
    }


    /**
     * Virtual User state change notification.
     */
    public void loopEnded(boolean success)
    {
        final long time = System.nanoTime();
        _loop_in_progress = false;
        _loop_iterations_ended++;
        // Two success flags are reported. _bc_success is false once a non-warning error was
        // recorded since the last resetLoopFromPage; success comes from the caller.
        _accumulator.finishTestcase(_set_def.getSetId(), _loop_start_time, time, _loop_bytes, _bc_success, success);
        if (success)
        {
            if (_debug_progress)
            {
                Debug.log.out("BCState.finishBC() - completed BC, duration = "
                        + ((time - _loop_start_time) / 1000000L));
            }
        }
    }


    /**
     * Virtual User state change notification.
     */
    public void pageStarted(final Object id)
    {
        // make sure state is properly initialized.
        resetPage();

        // resetPage must run first because it sets the start time back to UNRECORDED.
        _current_page_start_time = System.nanoTime();

        _accumulator.startPage(_set_def.getPageToMetricSetIdMap()[_current_page], _current_page_start_time);
    }


    /**
     * Virtual User state change notification.
     */
    public void pageEnded(final Object id, final boolean success)
    {
        // From here isPageEnded() is true until the page index changes or the page is restarted.
        _last_ended_page = _current_page;

        final long time = System.nanoTime();

        if (_debug_progress)
        {
            Debug.log.out("BCState.pageEnded() - completed page# "
                    + _current_page + ", duration = "
                    + ((time - _current_page_start_time) / 1000000L));
        }

        _accumulator.finishPage(_set_def.getSetId(), _set_def.getPageToMetricSetIdMap()[_current_page],
                _current_page_start_time, time, _current_page_bytes, _page_success, success);

        // Pages ending outside an active loop iteration add nothing to _loop_bytes.
        if (isBcLoopInProgress())
        {
            // only pages ended while the loop is in progress
            // accumulate bytes in the loop.
            _loop_bytes += _current_page_bytes;
        }
    }


    /**
     * Unused VUEventListener method.
     */
    public void connectionOpened(final ChannelConnectionHandler handler)
    {
    }


    /**
     * Unused VUEventListener method.
     */
    public void connectionClosed(ChannelConnectionHandler handler, Error error)
    {
    }


    /**
     * Handle notification that connection was initiated for an active transaction.
     */
    public void connectionInitiated(final ChannelConnectionHandler handler)
    {
        notifyUrlStarted((ServerConnectionHandler) handler);
    }


    /**
     * Find transaction index associated with an HttpTransaction.
     *
     * @param txn HTTP transaction
     * @return transaction index or -1 if not found
     */
    public int findTransactionIndex(final HttpTransaction txn)
    {
        for (int i = 0; i < _url_status.length; i++)
        {
            // Identity comparison; the first slot holding this transaction wins.
            if (_url_status[i]._txn == txn)
            {
                return i;
            }
        }

        return -1;
    }


    /*
    * Data members.
    */
    private int _current_page;
    private long _current_page_start_time = UNRECORDED;
    private long _current_page_bytes = 0;
    private int _last_ended_page;
    private boolean _page_success;
    private long _loop_start_time = UNRECORDED;
    private long _loop_bytes = 0;
    private boolean _loop_in_progress;
    private boolean _bc_in_progress;
    private boolean _bc_success;
    private int _loop_iterations_ended;
    private final UrlState[] _url_status;

    private final ProfileEntryMetricSetDefinition _set_def;
    private final ReplayContext _replay_context;
    private final HTTPTestCase _testcase;
    private final VUMetricsAccumulator _accumulator;

    private final LoopExitCondition _loop_exit_condition;
    private final boolean _looping_configured;
    private final int _first_loop_page_index;
    private final int _last_loop_page_index;

    /**
     * Number of attempts after which a failed transaction is no longer retried
     * and its error is recorded.
     */
    private static final int MAX_URL_RETRY_ATTEMPTS = 2;


    /**
     * Read once at class initialization. It is public and not final, so other code may change it.
     */
    static public boolean _debug_progress = DebugProperties.getDebugState("BCState.progress");
    /**
     * Sentinel meaning "no time recorded", taken from the nanoTime clock 20 ms before this class
     * initialized. Zero cannot serve because nanoTime has an arbitrary origin and may be zero or
     * negative. Any reading taken after class init is later than this value, so a recorded time
     * never equals it. Every timing test compares against it with !=.
     */
    public static final long UNRECORDED = System.nanoTime() - 20000000L;
}
