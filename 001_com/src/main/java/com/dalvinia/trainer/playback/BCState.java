/*
 * Tracks one virtual user's progress through a multi-page HTTP test case: the current page, the
 * inclusive loop page range, and one UrlState slot per URL position, reused from page to page.
 * assignHandler tags each connection handler with a HandlerId holding the page and URL index, and
 * every later request, response and failure callback finds its slot and metric set id through that
 * tag. Start and finish times are nanoTime stamps that are passed to the VUMetricsAccumulator
 * together with ids from the set definition's page and page-transaction maps. Page bytes roll up
 * into loop bytes at pageEnded, and a non-warning error clears both the page and business-cycle
 * success flags. Navigation (gotoPage, nextPage, restartPage) resets page and slot state, so
 * pageStarted must follow before times and bytes mean anything.
 */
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
* Maintains state of a Business Cycle & page, support for looping and page resets.
*
*/
public final class BCState implements VUEventListener
{
	/**
	 * Builds the URL slots and fixes the loop page range once; none of these settings change after
	 * construction.
	 */
	public BCState(ProfileEntryMetricSetDefinition set_def, ReplayContext replay_context, VUMetricsAccumulator accumulator)
	{
		_set_def = set_def;
		_replay_context = replay_context;
		_testcase = (HTTPTestCase) set_def.getProfileEntry().getITestcase();
		_accumulator = accumulator;

		// One array, sized from the test case's maximum child count, is shared by every page, so
		// isPageComplete can index any page's URLs into the same slots.
		_url_status = new UrlState[CompositeTools.getMaximumChildCount(_testcase, 1, false)];
		for (int i = 0; i < _url_status.length; i++)
			_url_status[i] = new UrlState();
		reset();

		_looping_configured = _testcase.isOverrideRestartPage() || _testcase.isOverrideRuntoPage();
		// Using max keeps end at 0 or more: an empty test case gives max(0, -1) = 0, so the loop
		// range is still page 0 to page 0.
		int start = 0, end = Math.max(0, _testcase.getCompositeSize()-1); //make sure you always have at least page 0
		if (_testcase.isOverrideRestartPage())
			start = Utils.bind(0, _testcase.getRestartPageIndex(), end);
		if (_testcase.isOverrideRuntoPage())
			end = Utils.bind(0, _testcase.getRuntoPageIndex(), end);
		_first_loop_page_index = start;
		_last_loop_page_index = end;

		// hasSelfTerminatingLoopConfigured compares the field by identity against this shared
		// instance, so only a configured override can count as self-terminating.
		if (_looping_configured)
			_loop_exit_condition = _testcase.getLoopExitCondition();
		else
			_loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
	}



	//-------------------------------------
	//Public - special conditions/state 

	public void reset()
	{
		// The loop iteration count is left alone here; bcStarted is where it is set back to zero.
		_bc_in_progress = false;
		resetLoopFromPage(0);
	}

	/** Reset current loop & page time, change the page to 'index', requires calling restartPage before use */
	public void resetLoopFromPage(int index)
	{
		_loop_in_progress = false;
		_loop_start_time = UNRECORDED;
		_loop_bytes = 0;
		
		_bc_success = true;
		_current_page = index;
		// -1 never equals a page index, so isPageEnded stays false until pageEnded runs on the new
		// page.
		_last_ended_page = -1;
		resetPage();
	}

	/** Reset the current page time & state, requires calling restartPage before use */
	public void resetPage()
	{
		_current_page_start_time = UNRECORDED;
		_current_page_bytes = 0;
		_page_success = true;
		resetUrls();
	}

	public void restartPage()
	{
		resetPage();
		// Makes the page before this one look like the last one ended; for example, restarting
		// page 3 sets it to 2, and restarting page 0 sets it to -1.
		_last_ended_page = _current_page - 1;
	}
	
	public void resetUrls()
	{
		for (int i = 0; i < _url_status.length; i++)
			_url_status[i].reset();
	}

	//--------------------------------------
	//Public - navigation

	public WebPage nextPage()
	{
		// At the last page this returns null and leaves all state as it was; otherwise it advances
		// one page and clears that page's slots.
		if (_current_page + 1 >= _testcase.getCompositeSize())
			return null;
		gotoPage(_current_page + 1);
		return (WebPage) _testcase.childAt(_current_page);
	}
	
	public boolean isPageStarted()
	{ return _current_page_start_time != UNRECORDED; }

	public boolean isPageComplete()
	{
		// Walks the current page's children from last to first and stops at the first incomplete
		// slot; a page with no children counts as complete.
		for (int i = _testcase.childAt(_current_page).getCompositeSize() - 1; i >= 0; i--)
			if (!isUrlComplete(i))
				return false;
		return true;
	}
	
	/** Only valid between pageStarted and pageEnded */
	public int lastEndedPage()
	{ return _last_ended_page; }

	/** Only valid between pageStarted and pageEnded */
	public boolean isPageEnded()
	{ return _last_ended_page == _current_page; }
	
	public boolean isLastPage()
	{ return _current_page >= _testcase.getCompositeSize() - 1;  }


	//-------------------------------------
	//Public - simple state access

	public boolean isBcInProgress()
	{ return _bc_in_progress;  }

	/** This is true even outside of a page boundary, assuming we're between loops */
	public boolean isBcLoopInProgress()
	{ return _loop_in_progress;  }
	
	/** You're allowed to enter multiple times, as it accumulates state */
	public boolean canEnterBcLoop(UserState state)
	{
		try
		{
			// The condition receives the number of loop iterations already ended in this business
			// cycle, which bcStarted sets back to zero.
			return _loop_exit_condition.shouldEnterLoop(state, _loop_iterations_ended);
		}
		catch (OutOfDataError oode)
		{
			// A data shortage in the exit condition becomes a VUOutOfDataError charged to the
			// current page's metric set, and returning false keeps the user out of the loop.
			int setid = _set_def.getPageToMetricSetIdMap()[getCurrentPageIndex()];
			long time = _accumulator.getElapsedTime();
			VUOutOfDataError vuoode = new VUOutOfDataError(time, TextFactory.getText("BCState.err_loop", new Object[]{ExceptionUtils.getMessageForUser(oode)}), oode, setid);
			_accumulator.recordError(vuoode);
			return false;
		}
	}

	/**
	 * Both ends of the loop range are inclusive.
	 */
	public boolean isPageWithinBcLoop()
	{ return _first_loop_page_index <= _current_page && _current_page <= _last_loop_page_index; }
	
	public int getCurrentPageIndex()
	{ return _current_page;  }

	
	public boolean isLoopingConfigured()
	{ return _looping_configured; }

	public boolean hasSelfTerminatingLoopConfigured()
	{ return _loop_exit_condition !=  LoopForTestDurationCondition.INSTANCE; }
	
	public int getFirstPageInLoopIndex()
	{ return _first_loop_page_index; }

	public int getLastPageInLoopIndex()
	{ return _last_loop_page_index; }

	//----------------------------------
	//Public - page navigation

	/** Notification that the TrainerBrowser has opened the Page, pageStarted could be called after this. This occurs if there are multiple requests for a single page */
	public void gotoPage(int index)
	{
		// The page start time stays UNRECORDED here; only pageStarted stamps it.
		_current_page = index;
		resetPage();
		if (_debug_progress)
			Debug.log.out("BCState.gotoPage() - advanced to page " + _current_page);
	}

		
	//----------------------------------
	//Public - url & Transaction progress

	public boolean isUrlStarted(int index)
	{
		UrlState status = _url_status[index];
		// A slot counts as started once a handler is bound to it, once its UrlState reports
		// started, or once it is completed, so a freed but completed slot still reads as started.
		return status._handler != null || status.isStarted() || status._completed;
	}

	public boolean isUrlComplete(int index)
	{ return _url_status[index]._completed; }
	
	public int getCompletedUrlCount()
	{
		int count = 0;
		for (int i = 0; i < _url_status.length; i++)
			if (isUrlComplete(i))
				count++;
		return count;
	}

	/** Cleanly mark a URL as complete manually (HttpRequest/ChannelConnectionHandler is ignored), does not call VUAccumulator */
	public void markCompleted(int index, boolean completed)
	{
		try
		{
			UrlState status = _url_status[index];
			status._completed = completed;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// An index outside the slots is logged and ignored rather than raised to the caller.
			Debug.log.out("BCState.markCompleted() - trying to complete an illegal index: " + index);
		}
	}

	public UrlState getUrlState(ChannelConnectionHandler handler)
	{
		// Depends on the HandlerId that assignHandler attached; a handler that is not a
		// ServerConnectionHandler fails the cast.
		int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
		return _url_status[index];
	}

	public HTTPTestCase getTestCase()
	{ return _testcase;  }

	public String diagnoseActiveUrls(String message, int tabs)
	{
		// The writer is created only when the first active slot is found, so the method returns
		// null if no slot has a handler or is incomplete.
		StringWriter sw = null;
		PrintWriter out = null;
		for (int u = 0; u < _url_status.length; u++)
		{
			UrlState url = _url_status[u];
			if (url._handler != null || url.isIncomplete())
			{
				if (sw == null)
				{
					sw = new StringWriter(512);
					out = new PrintWriter(sw);
					out.println(message);
					ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), tabs, out);
				}
				
				// With detailed diagnostics off, the header and stack are still printed once,
				// followed by a note, and the loop stops at the first active slot.
				if (!VirtualUser._debug_detail_diagnostics)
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
			out.close();
			result = sw.toString();
		}
		return result;
	}

	
	//----------------------------------------
	//Public - Lifecycle

	/** Handles HttpTransaction/Handler correlation, and marks a method or form as "started" if not currently */
	public void assignHandler(int url_num, HttpTransaction txn, ServerConnectionHandler handler)
	{
		UrlState urlstate = _url_status[url_num];

		// Rebinding the same transaction to a new handler is allowed, but putting a different
		// transaction into an occupied slot fails the assertion when assertions are enabled.
		assert urlstate._txn == null || urlstate._txn == txn : "Attempted to assign " + debugForm(txn) + " over " + debugForm(urlstate._txn) + ":\n" + urlstate.dumpState(2);
		urlstate._handler = handler;
		urlstate._txn = txn;
		// The tag records the page at assignment time, so metric set lookups for this handler stay
		// tied to that page even after navigation.
		handler.setId(new HandlerId(_current_page, url_num));
	}

	private static Object debugForm(HttpTransaction txn)
	{
		if (txn == null)
			return null;
		HttpRequest request = txn.getRequest();
		if (request == null)
			return txn;
		// Shows the request line plus the transaction's identity hash in hex, so two transactions
		// with the same request can be told apart in the assertion message.
		return request.getRequestLine() + " [0x" + Integer.toHexString(System.identityHashCode(txn)) + ']';
	}

	
	//----------------------------------------
	//Public - accumulate HttpTransactions

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
		if (_debug_progress)
			Debug.log.out("BCState.requestStarted() - starting txn# " + index + " with handler " + handler.toString());
		
		// If no page start was recorded, the request start time becomes the page start, so page
		// duration still has a base.
		if (_current_page_start_time == UNRECORDED)
		{
			Debug.log.out("BCState.requestStarted before pageStarted - bad?");
			_current_page_start_time = System.nanoTime();
		}
		notifyUrlStarted((ServerConnectionHandler) handler);
	}
	
	/**
	* Record the start of a profileEntry <url>, if not already started.  It may be possible to have multiple VUParams for a single instance, such as a Composite
	* requesting two background objects. We don't care about who's who, so only record it once.
	*/
	private void notifyUrlStarted(ServerConnectionHandler handler)
	{
		HandlerId hid = (HandlerId) handler.getId();
		UrlState us = _url_status[hid._url_id];

		// Only the first start of a slot reaches the accumulator; a connectionInitiated call may
		// get here before requestStarted, and the later call then returns early.
		if (us._start_time != UNRECORDED)
			return;
		us._start_time = System.nanoTime();

		_accumulator.startTransaction(getMetricSetId(hid), us._start_time);
	}
	private int getMetricSetId(HandlerId hid)
	{
		return _set_def.getPageTransactionToMetricSetIdMap()[hid._page_id][hid._url_id];
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;

		if (_debug_progress)
			Debug.log.out("BCState.requestCompleted() - finished request for txn# " + index + " with handler " + handler.toString());
		
		// The completion time is kept from the first request unless _can_last_update_time has been
		// recorded, in which case each completion overwrites it.
		if (_url_status[index]._req_completion_time == UNRECORDED || _url_status[index]._can_last_update_time != UNRECORDED)
			_url_status[index]._req_completion_time = System.nanoTime();
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		int index = ((HandlerId) ((ServerConnectionHandler) handler).getId())._url_id;
		
		// Each call overwrites the first-byte time; the debug figure is that time minus the slot
		// start, in nanoseconds.
		_url_status[index]._first_byte_time = System.nanoTime();
		if (_debug_progress)
			Debug.log.out("BCState.responseStarted() - got first byte for txn# " + index + ", handler=" + handler.toString()
							+ ", ttfb = " + (_url_status[index]._first_byte_time - _url_status[index]._start_time));
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler cch)
	{
		ServerConnectionHandler handler = (ServerConnectionHandler) cch;
		
		// This marks the slot complete and counts its bytes but tells the accumulator nothing;
		// completeTransaction does that step.
		recordTransactionDuration(handler, true);
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		HandlerId hid = (HandlerId) ((ServerConnectionHandler) handler).getId();
		UrlState state = _url_status[hid._url_id];
		state.transactionRestartedForCAN();
	}


	public void completeTransaction(HttpTransaction txn, ServerConnectionHandler handler, TransactionTerminationState termination)
	{ 
		HandlerId hid = (HandlerId) handler.getId();
		UrlState state = _url_status[hid._url_id];
		// The slot's times, bytes and completion flag go to the accumulator under the metric set
		// id taken from the handler's page and URL tag.
		_accumulator.finishTransaction(getMetricSetId(hid), state, termination);

		_current_page_bytes += state._bytes;
		// Freeing the handler removes the slot from the active list in diagnoseActiveUrls and from
		// the channel search in recordError.
		state._handler = null;

		if (_debug_progress)
		{
			int index = hid._url_id;
			Debug.log.out("BCState.responseCompleted() - completed txn# " + index + ", handler=" + handler.toString() + ", duration = " + _url_status[index].getResponseDurationMs());
		}
	}

	public int lookupTransactionIndex(ServerConnectionHandler handler)
	{
		return ((HandlerId) handler.getId())._url_id;
	}
	
	private void recordTransactionDuration(ServerConnectionHandler handler, boolean complete)
	{
		HandlerId hid = (HandlerId) handler.getId();
		UrlState state = _url_status[hid._url_id];

		state._completion_time = System.nanoTime();
		state._completed = complete;
		// Bytes are the handler's read and written totals added together.
		state._bytes = handler.getBytesRead() + handler.getBytesWritten();
	}

	/**
	* Unexpected failure of a request/response.  This call will result in a retry unless we're out of attempts.
	*/
	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler cch, Error error)
	{
		ServerConnectionHandler handler = (ServerConnectionHandler) cch;

		HandlerId hid = (HandlerId) handler.getId();
		UrlState state = _url_status[hid._url_id];
		
		//If the transaction has started, finish it.  This can also end up in completeTransaction if the channel closes
		// (unless the user requested aborting, in which case the connection close side-effects are ignored)
		state._attempts++;
		// Only a transaction that had started is finished with the accumulator, classified by its
		// error, so a failure before the start sends no finish event.
		if (state.isStarted())
		{
			recordTransactionDuration(handler, false); //'Broken' transaction, set completion time
			_accumulator.finishTransaction(getMetricSetId(hid), state, TransactionTerminationState.classify(error));
		}

		//determine if we should retry
		boolean retry = true;
		// These error types are never retried, whatever the attempt count.
		if (state._attempts >= 2 || error instanceof SoftwareError || error instanceof VUOutOfDataError || error instanceof ClientConnectionAbandonedError)
			retry = false;
		
		if (retry)
		{
			state.resetForNextAttempt();
			if (_debug_progress)
			{
				Debug.log.out("BCState.transactionFailure() - txn# " + hid._url_id + " failed, handler=" + handler.toString() + ".  Will retry.");
				Debug.log.out("  " + error.toString());
			}
		}
		else
		{
			// Giving up marks the slot completed, so isPageComplete can still become true, and
			// counts its partial bytes in the page.
			state._completed = true;
			state._handler = null;
			_current_page_bytes += state._bytes;

			recordError(handler, hid._url_id, error);
			if (_debug_progress)
			{
				Debug.log.out("BCState.transactionFailure() - txn# " + hid._url_id + " failed, handler=" + handler.toString());
				Debug.log.out("  " + error.toString());
			}
		}
	}
	
	
	public void retryTransaction(int index)
	{
		_url_status[index].reset();
	}


	/** Record an error that doesn't involve an individual HttpTransaction, including socket errors that result in the Bogus handler transaction state. */
	public void recordError(IOChannelHandler handler, Error error)
	{
		// Finds the first slot whose bound handler wraps this channel; slots whose handler was
		// already freed are never matched.
		for (int index = 0; index < _url_status.length; index++)
		{
			UrlState state = _url_status[index];
			ServerConnectionHandler sch = state._handler;
			if (sch != null && sch.getUnderlyingChannelHandler() == handler)
			{
				recordError(_url_status[index]._handler, index, error);
				return;
			}
		}
		// If no slot matches, the error is not recorded and the caller gets an
		// IllegalArgumentException.
		throw new IllegalArgumentException();
	}

	public void recordError(ServerConnectionHandler handler, Error error)
	{
		recordError(handler, ((HandlerId) handler.getId())._url_id, error);
	}

	private void recordError(ServerConnectionHandler handler, int index, Error error)
	{
		//Skip recording the error for Client abandoned, we knew about it, and the user doesn't want it
		if (error instanceof ClientConnectionAbandonedError)
			return;

		//If this Error has an exception, attempt to add additional descrition information to some exception types
		Throwable root_exception = error.getException();
		if (root_exception != null)
		{
			if (root_exception instanceof BindException)
				error.setLongDescription(TextFactory.getText("BCState.conn_port"));
			else
				if (root_exception instanceof ConnectException)
				{
					// A connect failure's long description gets the original description and the
					// milliseconds since the channel was opened.
					long duration = handler.getUnderlyingChannelHandler().getTimeSinceChannelInitiation(TimeUnit.MILLISECONDS);
					error.setLongDescription(TextFactory.getText("BCState.conn_timeout", new Object[]{error.getDescription(), Long.valueOf(duration)}));
				}
		}
		
		PlaybackError error_entry;

		//If this is a PlaybackError, and it hasn't been assigned a metric set, then assign it the current MetricSet
		if (error instanceof PlaybackError)
		{
			error_entry = (PlaybackError) error;
			// -1 marks a PlaybackError with no metric set; it is filled from the handler's tagged
			// page and this slot index, not from the current page.
			if (error_entry.getMetricSetId() == -1)
			{
				int page_index = ((HandlerId) handler.getId())._page_id;
				int set_id = _set_def.getPageTransactionToMetricSetIdMap()[page_index][index];
				error_entry.setMetricSetId(set_id);
			}
		}
		else
		{
			HttpTransaction txn = _url_status[index]._txn;
			// A missing transaction is only logged; the error is still built and recorded.
			if (txn == null)
				Debug.log.out("BCState.recordError() - no transaction for error, at index " + index);
			int page_index = ((HandlerId) handler.getId())._page_id;
			int set_id = _set_def.getPageTransactionToMetricSetIdMap()[page_index][index];

			error_entry = new PlaybackError(error.getTime(), error.getDescription(), set_id);
			error_entry.setLongDescription(error.toString());
			error_entry.setWarningOnly(error.isWarningOnly());
			
			// Page content and the original exception are attached only when error page saving is
			// enabled.
			if (_replay_context.isErrorPageSavingEnabled())
			{
				handler.captureContent(error_entry);
				error_entry.setException(error.getException());
			}
		}
		
		_accumulator.recordError(error_entry);
		// Warnings are recorded but leave the page and business cycle counted as successful.
		if (!error.isWarningOnly())
		{
			_bc_success = false;
			_page_success = false;
		}
	}

	
	//---------------------------------------------
	//Public - Debug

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
		// Indentation grows one level each for the loop, the page and the slots; the subtraction
		// below goes back to the starting level.
		tabs++;

		BaseLogger.tabOut(tabs, out);
		out.print("Loop - active[");
		if (_loop_in_progress)
			DateUtil.writeMeasuredNanoTime(System.nanoTime() - _loop_start_time, out);
		else
			out.print("------");
		out.print("] loop iterations=");
		out.print(_loop_iterations_ended);
		out.print(", size=");
		out.println(NumberUtil.formatBytes(_loop_bytes));
		
		tabs++;
		BaseLogger.tabOut(tabs, out);
		out.print("Page ");
		out.print(_current_page);
		out.print(" (");
		try
		{
			// The title lookup is guarded so an out-of-range current page prints the exception
			// instead of breaking the dump.
			out.print(_testcase.getTitle(_testcase.getPage(_current_page)));
		}
		catch (RuntimeException re)
		{
			out.print(re);
		}
		out.print(") started=");
		if (_current_page_start_time != UNRECORDED)
			DateUtil.writeMeasuredNanoTime(System.nanoTime() - _current_page_start_time, out);
		else
			out.print("------");
		out.print(" ago, size=");
		out.print(NumberUtil.formatBytes(_current_page_bytes));
		out.print(", success=[");
		out.print(_page_success ? 'X' : ' ');
		out.println(']');
		tabs++;
		
		for (int i = 0; i < _url_status.length; i++)
			_url_status[i].dumpState(out, tabs);
		tabs -= 3; //roll back 3 levels

		BaseLogger.tabOut(tabs, out);
		out.println("---- ------- ----");
	}
	
	
	//-------------------------------------
	//Public - VUEventListener
	
	@Override
	public void started()
	{}

	/**
	 * These lifecycle events need no page or slot bookkeeping here.
	 */
	@Override
	public void paused()
	{}

	@Override
	public void stop()
	{}

	@Override
	public void thinking(boolean thinking)
	{}

	@Override
	public void errorRecorded(Error error)
	{}

	@Override
	public void bcStarted()
	{
		// Starting a business cycle zeroes the iteration count that canEnterBcLoop gives to the
		// exit condition.
		_loop_iterations_ended = 0;
		_bc_in_progress = true;
	}
	
	@Override
	public void loopStarted()
	{
		_loop_start_time = System.nanoTime();
		_loop_in_progress = true;
		// The loop is reported as a testcase metric under the set definition's own id, with the
		// same start stamp kept for loopEnded.
		_accumulator.startTestcase(_set_def.getSetId(), _loop_start_time);
	}
	
	@Override
	public void bcEnded(boolean complete)
	{
		_bc_in_progress = false;
	}

	@Override
	public void loopEnded(boolean complete)
	{
		long time = System.nanoTime();
		_loop_in_progress = false;
		// The count rises before the accumulator call; _bc_success carries every failure since the
		// last resetLoopFromPage.
		_loop_iterations_ended++;
		_accumulator.finishTestcase(_set_def.getSetId(), _loop_start_time, time, _loop_bytes, _bc_success, complete);

		if (complete)
		{
			if (_debug_progress)
				Debug.log.out("BCState.finishBC() - completed BC, duration = " + (time - _loop_start_time)/1000000);
		}
	}

	@Override
	public void pageStarted(Object id)
	{
		// resetPage also clears all URL slots, so per-URL state from a previous page cannot leak
		// into this one.
		resetPage();
		_current_page_start_time = System.nanoTime();
		_accumulator.startPage(_set_def.getPageToMetricSetIdMap()[_current_page], _current_page_start_time);
	}
	
	@Override
	public void pageEnded(Object id, boolean complete)
	{
		// isPageEnded becomes true from this point until navigation changes the current page.
		_last_ended_page = _current_page;
		
		long time = System.nanoTime();
		if (_debug_progress)
			Debug.log.out("BCState.pageEnded() - completed page# " + _current_page + ", duration = " + (time - _current_page_start_time)/1000000);

		_accumulator.finishPage(_set_def.getSetId(), _set_def.getPageToMetricSetIdMap()[_current_page], _current_page_start_time, time, _current_page_bytes, _page_success, complete);
		// Page bytes are added to the loop total only while a loop is in progress, so pages
		// outside the loop add nothing.
		if (isBcLoopInProgress())
			_loop_bytes += _current_page_bytes;
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler)
	{
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, Error error)
	{
	}

	//unusual case where the connection had to be created
	@Override
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		notifyUrlStarted((ServerConnectionHandler) handler);
	}

	public int findTransactionIndex(HttpTransaction txn)
	{
		for (int i = 0; i < _url_status.length; i++)
			if (_url_status[i]._txn == txn)
				return i;
		// Matches by identity, not equals, and returns -1 when no slot holds the transaction.
		return -1;
	}


	//------------------------------------------------
	//Fields

	private final ProfileEntryMetricSetDefinition _set_def;

	private final ReplayContext _replay_context;
	private final HTTPTestCase _testcase;
	private final VUMetricsAccumulator _accumulator;

	private final boolean _looping_configured;
	private final LoopExitCondition _loop_exit_condition;
	
	/**
	 * Inclusive loop bounds, fixed in the constructor and kept within 0 to the last page index.
	 */
	private final int _first_loop_page_index, _last_loop_page_index;
	private int _current_page;
	/**
	 * -1 when no page has ended since the last loop reset.
	 */
	private int _last_ended_page;

	/**
	 * Page bytes grow as transactions complete or are given up on, and pageStarted or navigation
	 * clears them.
	 */
	private long _current_page_start_time = UNRECORDED, _current_page_bytes = 0;
	private boolean _page_success;

	private long _loop_start_time = UNRECORDED;
	private long _loop_bytes = 0;
	private boolean _loop_in_progress, _bc_in_progress, _bc_success;
	private int _loop_iterations_ended;

	/**
	 * Indexed by URL position within the current page and reused for every page.
	 */
	private final UrlState [] _url_status;

	private static final int MAX_URL_RETRY_ATTEMPTS = 2;
	/**
	 * Static and not final, so progress logging can be switched on or off for all instances at
	 * runtime.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("BCState.progress");
	public static final long UNRECORDED = System.nanoTime() - 20*1000000L; //20 ms before class load, so no later measured time matches it
}
