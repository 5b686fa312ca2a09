package com.dalvinia.trainer.playback;

import com.aldelix.net.WebPage;
import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.ServerTestAccessDeniedError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.ProtectionDomainAuthenticationRegistry;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunnerErrorHandler;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.Utils;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.util.WorkerThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ThreadMXBean;
import java.util.Map;

public final class VirtualUser
	implements ConnectionListener, TransactionListener, ScheduledWakeupTarget, IOChannelRunnerErrorHandler, IVirtualUser
{
	
	public VirtualUser(VUGroup user_group, UserContext user_context,
					   ParameterProvider param_provider, ProfileEntryMetricSetDefinition set_def,
					   VUMetricsAccumulator metric_accumulator)						 
	{
		this(user_group, user_context, param_provider, set_def,
			 metric_accumulator,
			 new UserState());
	}
	
	public VirtualUser(VUGroup user_group, UserContext user_context,
					   ParameterProvider param_provider, ProfileEntryMetricSetDefinition set_def,
					   VUMetricsAccumulator metric_accumulator, UserState user_state)						 
	{
		_set_def = set_def;
		_state = user_state;
		_state.setParameterProvider(param_provider);
		// With no context given, one is created from the profile entry.
		if ( user_context == null )
			user_context = set_def.getProfileEntry().createUserContext(null);
		_user_context = user_context;
		_accumulator = metric_accumulator;

		_testcase = set_def.getProfileEntry().getTestcase();
		_user_group = user_group;
		_state.setFileContentProvider(_user_group.getFileContentProvider());
		_io_runner = new UserIORunner(this);
		// Being non-daemon, the runner thread keeps the JVM alive while it runs.
		_io_runner.setDaemon(false);
		_io_runner.setPriority(DEFAULT_VU_PRIORITY);
		_connection_handler_pool = new ServerConnectionHandlerPool(_io_runner,
																   _user_context.getNetworkContext(),
																   this, _state);
		_connection_handler_pool.setTransactionListener(this);
		_connection_handler_pool.setServerAuthenticationRegistry(createServerAuthenticationState());
		_connection_handler_pool.setPublicServerOwnershipValidator(user_group.getPublicServerOwnershipValidator());
		_bc_state = new BCState(_set_def, _user_context.getReplayContext(), metric_accumulator);
		addVUEventListener(_bc_state);
		addVUEventListener(new VUEVtoPPadapter(param_provider));
		reset();
		_io_runner.setErrorHandler(this);
		// The runner starts only after listeners, the error handler and the group registration are
		// in place.
		_user_group.addVU(this);
		_io_runner.start();
	}
	
	/**
	 * This returns null when datasource playback is off or the testcase has no identities.
	 */
	private AuthenticationStateRegistry createServerAuthenticationState()
	{
		final Map identities = _testcase.getIdentities();
		if ( SystemProperties.getInstance().getVirtualUserRunWithDatasources()  &&   ! identities.isEmpty() )
		{
			final IdentitySupplier identity_supplier = new IdentitySupplier(identities);
			if ( _testcase.useSpeculativeAuthentication() )
			{
				// The testcase is marked to use speculative authentication
				return new ProtectionDomainAuthenticationRegistry(identity_supplier);
			}
			else
				return new UncachedAuthenticationStateRegistry(identity_supplier);
		}
		return null;
	}
	
	public HTTPTestCase getTestCase()
	{
		return _testcase;
	}

	public void setUserContext(UserContext user_context)
	{
		_user_context = user_context;
		// A user in a BC repeat delay, with at least one repeat done, is woken at once.
		// wakeupFromBcStartup then resets the user and starts the next BC under the new context.
		if ( _repeats > 0  &&  _startup_delay > 0 )
			_io_runner.scheduleWakeup(System.currentTimeMillis(), this);
	}

	public UserContext getUserContext()
	{
		return _user_context;
	}

	/**
	 * Returns the bc-state.
	 * 
	 * @return BCState
	 */
	public BCState getBCState()
	{
		return _bc_state;
	}

	/**
	 * Returns the user state.
	 * 
	 * @return UserState
	 */
	public UserState getUserState()
	{
		return _state;
	}

	public void setStartupDelay(long delayMs)
	{
		// The startup delay may be set only before first play or after stop().
		if ( !_new_user  )  throw new IllegalStateException("Cannot change startup delay on an active user (delay=" + delayMs + ")");
		_startup_delay = delayMs;
	}

	/**
	 * Plays the loaded test case.
	 */
	public void play()
	{
		if ( _debug_progress )  Debug.log.out("VirtualUser.play()");
		// play() on a user that is neither stopped nor paused does not restart playback; it only
		// cuts short any pending think time.
		if ( ! (_stop | _paused) )
		{
			// Play request from a running BC means abort think time
			abortThinkTime();
			return;
		}
        
		_stop = false;
		_paused = false;
		initializeTraceLogger();
		if ( rescheduleForStartupDelay() )
			return;
        
		// Starting the page is deferred through the I/O runner rather than called here, because
		// startPage checks that it runs on the worker thread.
		_io_runner.scheduleWakeup(System.currentTimeMillis(),
								  new ScheduledWakeupTarget()
								  {
									  public void wakeup()
									  {
										  startPage();
									  }
								  });
	}
    
	// --------------------------------------------------------------------------
	private void initializeTraceLogger()
	{
		if ( _archive == null )
			return;
        
		if ( _trace_logger != null )
			removeVUEventListener(_trace_logger);
		_trace_logger = new VUTraceLogger(this, _archive);
		addVUEventListener(_trace_logger);
	}
    
	public void step()
	{
		if ( _debug_progress )  Debug.log.out("VirtualUser.step()");
        
		_user_context.setPlayMode(2);
		playPage();
	}

	public void pause()
	{
		if ( _debug_progress )  Debug.log.out("VirtualUser.pause()");
        
		_user_context.setPlayMode(3);
	}
    
	public void pauseOnPage()
	{
		if ( _debug_progress )  Debug.log.out("VirtualUser.pauseOnPage()");
        
		_user_context.setPlayMode(2);
	}
	
	public void checkCurrentThread()
	{
		if ( !_has_warned_thread_identity  &&   ! isCurrentThread() )
		{
			Debug.log.out("VirtualUser: Someone called into me from " +
						  "the wrong thread." +
						  "  This warning will only appear once in any " +
						  "running instance of Load Tester. - ",
						  new Exception());
			_has_warned_thread_identity = true;
		}
	}
	
	/** 
	 * Indicates whether or not the calling thread is the correct worker thread for
	 * VirtualUser operation
	 * 
	 * @return true if the current thread is the actual worker thread for this VirtualUser
	 */
	public boolean isCurrentThread()
	{
		return _io_runner.inWorker();
	}
	
	/**
	 * Stops testcase playback.
	 * This method is safe to call while active.
	 */
	public void stop()
	{
		if ( _stop )
			return;
		closeConnections(false);
		// _stop is set before finishTestcase. That way the nested stop() it may make returns at
		// once, and no BC repeat delay is scheduled.
		_stop = true;
		if ( _bc_state.isBcInProgress() )
			finishTestcase(false);
		
		_event_listener.stop();
		// If the VU was stopped before ever starting, no need to record a
		// userstopped event
		if ( _accumulator != null  &&  ! _new_user )
			_accumulator.userStopped(_set_def.getSetId());
		if ( _debug_progress )  Debug.log.out("VirtualUser.stop()");
		reset();
		// After a stop, the next start reports userStarted again, and the startup delay may be
		// changed again.
		_new_user = true;
    }
	public boolean DEBUGisStopped() { return _stop; }

	@Override
	public boolean isStopped() { return _stop; }

	@Override
	public Thread getThread()
	{
		return _io_runner.getWorkerThread();
	}

	@Override
	public StackTraceElement[] getStackTrace()
	{
		return _io_runner.getStackTrace();
	}

	/**
	 * The page being played is the current step of an HTTP testcase.
	 */
	@Override
	public ITestcaseStep getCurrentTestcaseStep()
	{
		return getCurrentPage();
	}
	
	/**
	 * Resets the VirtualUser to the state required to start a new testcase.
	 * Unless the testcase keeps user state after the testcase, this resets the
	 * UserState, the HTTP connections and the authentication state.  The BCState
	 * is always reset.
	 */
	public void reset()
	{
		resetResources(! _testcase.isKeepUserStateAfterTestcase());
		_bc_state.reset();
	}
    
	private void resetForNextLoop()
	{
		resetResources(! _testcase.isKeepUserStateAfterLoop());
		_bc_state.resetLoopFromPage(_bc_state.getFirstPageInLoopIndex());
	}

	private void resetResources(final boolean resetState)
	{
		if ( _debug_progress )  Debug.log.out("VirtualUser.reset()");
		if ( resetState )
		{
			_state.reset();
			closeConnections(SERVER_CONNECTION_HANDLER_CACHING);
			_connection_handler_pool.resetAuthenticationState();
		}
		_page_delay_in_progress = false;
	}
    
	// --------------------------------------------------------------------------
	private void closeConnections(boolean force_pgc_cache)
	{
		if ( _connection_handler_pool == null ) return;
		// closeAll can lead back here through listener callbacks. The flag turns such a nested
		// call into a logged state dump instead of a second close. The finally clears it even if
		// closeAll throws.
		if ( _in_reset )
		{
			dumpState(new IllegalStateException("VirtualUser.closeConnections()"
				+ " - already performing reset"));
			return;
		}

		try
		{
			_in_reset = true;
			_connection_handler_pool.closeAll(force_pgc_cache);
		}
		finally
		{
			_in_reset = false;
		}
		// After closing, any transactions still active are logged for diagnosis.
		final String active_transactions
			= _bc_state.diagnoseActiveUrls("VirtualUser.closeConnections()"
					   + " - returning with active transactions",
					   1);
		if ( active_transactions != null )  Debug.log.out(active_transactions);
	}

	public void refreshCurrentTransaction(HttpTransaction txn, 
										  ServerConnectionHandler handler, 
										  int delay, Duration.Unit units,
										  boolean block_remaining_urls, boolean reload_all_urls)
	{
		// The index is captured before completeTransaction, while the handler is still looked up
		// against this transaction.
		final int txn_index = _bc_state.lookupTransactionIndex(handler);
		_bc_state.completeTransaction(txn, handler, TransactionTerminationState.SUCCESS);
		// Play mode 3 retries the transaction at once. Other modes wait the requested delay first.
		if ( _user_context.getPlayMode() == 3 )
		{
			_bc_state.retryTransaction(txn_index);
		}
		else
		{
			// For example, a delay of 5 with a unit of 1000 ms gives a wakeup 5000 ms from now.
			final long start_time = delay * units.getMilliSeconds();
	        // VirtualUser will not attempt to restart this transaction as long as the
	        // transaction is marked complete.  Leave that status until the wakeup, and
	        // make sure that wakeupFromPageRefresh() does the work of clearing the status.
			_bc_state.markCompleted(txn_index, false);
	        assert( _bc_state.isUrlStarted(txn_index) );
			_page_restart_parameters = new PageRefreshCommand(txn, block_remaining_urls, reload_all_urls);
			_io_runner.scheduleWakeup(System.currentTimeMillis() + start_time, this);
		}
	}
    
	private void startPage()
	{
		checkCurrentThread();
		// Any startup or repeat delay must already be consumed before a page starts.
		assert( _startup_delay <= 0 );

		checkUserStartNotified();
		if ( _stop )
			return;
        
		if ( continuePageInProgress() )
			return;

		if ( ! _bc_state.isBcInProgress() )
			_event_listener.bcStarted();
        
		final int page_index = _bc_state.getCurrentPageIndex();
		// loopStarted fires on entering the loop's page range while no loop is already in
		// progress.
		if ( Utils.checkBoundries(_bc_state.getFirstPageInLoopIndex(), page_index,
								  _bc_state.getLastPageInLoopIndex())
			 &&   ! _bc_state.isBcLoopInProgress()  )
			_event_listener.loopStarted();
		_event_listener.pageStarted(page_index);

		final WebPage page = _testcase.getPage(page_index);
		// The page's main transaction index drives the parallel-play checks for the rest of this
		// page.
		_page_url_index = page.findPageTransaction();
		_play_parallel = false;
		try
		{
			playURL(page, 0);
		}
		catch ( PlayUrlException ex )
		{
			// ignore. playURL() has already
			// performed correct error handling.
		}
	}
	
	private boolean continuePageInProgress()
	{
		// If a page is already ended, then instead
		// of restarting the page on the same piece of
		// data, move to the next page.
		if ( _bc_state.isPageEnded() )
		{
			startNextPage();
			return true;
		}
        
		// If the page is still in progress (e.g. first URL complete, but
		// requests for some parallel requests still pending), then continue with
		// those outstanding pages
		if ( _bc_state.isPageStarted() )
		{
			playPage();
			return true;
		}
		
		return false;
	}
	
	private boolean rescheduleForStartupDelay()
	{
        if ( _startup_delay <= 0 )
            return false;
        _io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay, this);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.rescheduleForStartupDelay()"
						  + " - waiting " + _startup_delay + "ms for startup delay");
        return true;
	}

	private void checkUserStartNotified()
	{
		if ( _new_user )
		{
			if ( _accumulator != null )
				_accumulator.userStarted(_set_def.getSetId());
			_new_user = false;

			_event_listener.started();
		}
	}
    
	private void startNextPage()
	{
		if ( _stop )
			return;

		_play_parallel = false;

		// A loop restart resets resources as configured for loops and counts as one repeat.
		if ( shouldRestartAtFirstPageInLoop() )
		{
			resetForNextLoop();
			++_repeats;
		}
		else
		{
			final int next_page_index = _bc_state.getCurrentPageIndex() + 1;
			// Past the last page, play mode 4 resets the BC and keeps playing; any other mode
			// stops the user.
			if ( next_page_index < _testcase.getCompositeSize() )
                _bc_state.gotoPage(next_page_index);
			else if ( _user_context.getPlayMode() == 4 )
                _bc_state.reset();
			else
			{
				stop();
				return;
			}
		}
		startPage();
	}
    
	private boolean shouldRestartAtFirstPageInLoop()
	{
        return ( _bc_state.isLoopingConfigured()
				 &&   _user_context.getPlayMode() == 4
				 &&   _bc_state.getCurrentPageIndex() == _bc_state.getLastPageInLoopIndex()  
				 &&   _bc_state.canEnterBcLoop(_state) );
	}
    
	private void playPage()
	{
		if ( (_stop | _in_reset) )
			return;
		checkCurrentThread();
        
		if ( _bc_state.isPageComplete() )
		{
			// A -1 delay uses the default think time. The next page starts here only when that
			// delay is 100 ms or less; otherwise a wakeup continues play later.
			if ( pageCompleted(-1) )
				startNextPage();
			return;
		}
        
		checkEnableParallelPlay(_user_context.getParallelMode());
        
		int ok = 0;
		final WebPage page = getCurrentPage();
		// The loop ends as soon as checkPause sets _paused. URLs that are already started are
		// skipped, and a false from playURL (for example, unmet prerequisites) moves on to the
		// next URL.
		for ( int i = 0;
			  i < page.getCompositeSize()
				  &&   !_paused;
			  ++i )
		{
			if ( _bc_state.isUrlStarted(i) )
				continue;

			// A false return indicates that this request musn't be made
			// yet.  Keep searching, as the parallel request mode might
			// allow later requests to go out.
			try
			{
				if ( playURL(page, i) )
				{
					++ok;

					// Only allow one URL to start if parallel is off
					if ( !_play_parallel )
						break;
                    
					// With play mode 3, the user pauses after each URL started in parallel, and
					// the loop condition then ends the loop.
					checkPause(3);
				}
			}
			catch ( PlayUrlException ex )
			{
				// ignore.  playURL() has already
				// performed correct failure handling
				break;
			}
		}
		if ( _debug_progress )
			Debug.log.out("VirtualUser.playPage() - started " + ok + " urls");
	}
	
	/**
	 * This returns true only on the call that switches parallel play on, so each caller starts the
	 * remaining URLs once. Parallel mode 1 needs the page's main transaction complete. Parallel
	 * mode 2 needs it only started. Play mode 3 never enables it.
	 */
	private boolean checkEnableParallelPlay(int parallel_mode)
	{
		// Go no further if we've already enabled parallel URL play,
		// the requested parallel mode isn't the user's parallel mode, or
		// the play mode is 3 (parallel not allowed there)
		if ( _play_parallel  ||
			 parallel_mode != _user_context.getParallelMode() ||
			 _user_context.getPlayMode() == 3)
			return false;
                
		switch(parallel_mode)
		{
			case 1:
				if ( _bc_state.isUrlComplete(_page_url_index) )
					_play_parallel = true;
				break;
			case 2:
				if ( _bc_state.isUrlStarted(_page_url_index) )
					_play_parallel = true;
				break; 
			default:
				break;
		}
		return _play_parallel;
	}
    
	/**
	 * Called after page play has completed.
	 * 
	 * @param nextPageDelay time in ms to wait until playing next page.  Pass -1 to
	 * use the user's normal think time (or the BC repeat delay after the last page).
	 * 
	 * @return true if play should continue with the next page immediately, false if
	 * the testcase finished, play is paused or think time has been scheduled
	 */
	private boolean pageCompleted(int nextPageDelay)
	{
		checkCurrentThread();
		final int page_index = _bc_state.getCurrentPageIndex();
		_event_listener.pageEnded(page_index, true);

		if ( page_index == _bc_state.getLastPageInLoopIndex() )
			_event_listener.loopEnded(true);
        
		if ( _bc_state.isLastPage() )
		{
			// If the last page is completing and normally we would roll over to
			// a new loop, we haven't completed playing at all.
			if ( !shouldRestartAtFirstPageInLoop() )
			{
				finishTestcase(true);
				return false;
			}
			// On the last page, when play rolls over into another loop, the default think time is
			// replaced by the BC repeat delay. That delay is at least 1000 ms.
			if ( nextPageDelay == PAGE_DELAY_USE_DEFAULT_THINK_TIME )
				nextPageDelay = getNextBcRepeatDelayMs();
		}
        
		checkPause(2);
		if ( _paused )
			return false;

		return performPageThinkTime(nextPageDelay);
	}
    
	private boolean performPageThinkTime(int nextPageDelay)
	{
		// If think time is already pending, no second wakeup is scheduled, and the caller must not
		// continue yet.
		if ( ! _page_delay_in_progress )
		{
			final long delay;
			if ( nextPageDelay == PAGE_DELAY_USE_DEFAULT_THINK_TIME )
			   delay = _user_context.getThinkTime(getCurrentPage());
			else
				delay = nextPageDelay;
			// Very short delays are not worth a wakeup
			if ( delay <= 100 )
				return true;

			_page_delay_in_progress = true;
			// The wakeup time is kept for getThinkWakeupTime. It is never cleared, so after think
			// time ends it still holds the last value.
			_page_delay_wakeup_time = System.currentTimeMillis() + delay;
			_io_runner.scheduleWakeup(_page_delay_wakeup_time, this);
			if ( _debug_progress )
				Debug.log.out("VirtualUser.performPageThinkTime()"
							  + " - starting think time of "
							  + delay + "ms");
			_event_listener.thinking(true);
		}

		return false;
	}

	/**
	 * Returns true if the user is currently holding an active think-time wakeup
	 * 
	 * @return <b>true</b> if the user will wait before contacting the server again
	 */
	public boolean isThinking()
	{
		return _page_delay_in_progress;
	}

	/**
	 * Returns the time at which the user will wake up and contact the server again
	 * 
	 * @return the time at which the user will wake up and contact the server again
	 */
	public long getThinkWakeupTime()
	{
		return _page_delay_wakeup_time;
	}

	/**
	 * Immediately cancels active think time of the user.
	 */
	public void abortThinkTime()
	{
		if ( _debug_progress )
			Debug.log.out("VirtualUser.abortThinkTime() - ");
		_io_runner.cancelWakeup();
		_io_runner.scheduleWakeup(System.currentTimeMillis(), this);
	}
	
	/**
	 * Returns the number of completed testcase loops.  This method is safe to invoke while the user is actively running, if necessary.
	 * 
	 * @return The number of testcase loops this user has completed.
	 */
	public int getRepeatsCompleted()
	{
		return _repeats;
	}
	
	private void finishTestcase(boolean succeeded)
	{
		// A testcase ended mid-page drops any pending refresh and reports the page as ended
		// unsuccessfully.
		if ( ! _bc_state.isPageEnded() )
		{
			cancelPageRefresh();
			_event_listener.pageEnded(_bc_state.getCurrentPageIndex(), false);
		}
		
		if ( _bc_state.isBcLoopInProgress() )
			_event_listener.loopEnded(false);
        
		// Repeats count every finished testcase, whether it succeeded or failed, as well as every
		// loop restart in startNextPage.
		++_repeats;
		closeConnections(SERVER_CONNECTION_HANDLER_CACHING);
		_event_listener.bcEnded(succeeded);
        
		// Play mode 1 plays one BC only. The repeat delay is scheduled only when the user is still
		// running.
		if ( _user_context.getPlayMode() == 1 )
			stop();
		if ( ! _stop )
			performBCRepeatDelay();
	}

	private void cancelPageRefresh()
	{
		if ( _page_restart_parameters != null )
		{
			// The transaction held back by the refresh is marked with true, the reverse of the
			// false set in refreshCurrentTransaction, and the command is dropped.
			_bc_state.markCompleted(_bc_state.findTransactionIndex(_page_restart_parameters._txn),
									true);
			_page_restart_parameters = null;
		}
	}
	
	private int getNextBcRepeatDelayMs()
	{
		// The configured delay is raised to the minimum. For example, 200 ms becomes 1000 ms, and
		// 2500 ms stays 2500 ms.
		return Math.max(_user_context.getBcRepeatDelay(), MINIMUM_BC_REPEAT_DELAY_MS);
	}
	
	private void performBCRepeatDelay()
	{
		// The repeat delay reuses _startup_delay. Its wakeup therefore goes through
		// wakeupFromBcStartup, and I/O seen during it is reported by diagnoseIoEvent.
		_startup_delay = getNextBcRepeatDelayMs();
		_io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay, this);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.performBCRepeatDelay()"
						  + " - starting post-BC delay of "
						  + _startup_delay + "ms");
	}

	public WebPage getCurrentPage()
	{
		return _testcase.getPage(_bc_state.getCurrentPageIndex());
	}
    
	/**
	 * Returns false if the URL can't be played currently
	 * 
	 * @param page the page that contains the specified transaction (or a clone of such)
	 * @param url_index the index within the page to play
	 * @return true if the URL was started, false otherwise
	 */
	private boolean playURL(WebPage page, int url_index) throws PlayUrlException
	{
		if ( _stop )
			return false;
        
		HttpTransaction txn = null;
		ServerConnectionHandler handler = null;
		try
		{
			txn = page.getTransaction(url_index);
			// If any prerequisite transaction is incomplete, the URL is not started. The caller
			// keeps scanning later URLs.
			int[] pre_reqs = txn.getPrerequisiteTransactionIndicies();
			for ( int i = pre_reqs.length - 1;  i >= 0;  --i )
				if ( ! _bc_state.isUrlComplete(pre_reqs[i]) )
					return false;

			DataSourceAssembler assembler = null;
			try
			{
				final String dest_url;
				if ( SystemProperties.getInstance().getVirtualUserRunWithDatasources() )
				{
					assembler = new DataSourceAssembler(_state, txn);
					runTransactionProcessors(txn, null,
											 assembler, 3);
	                
					dest_url = HttpConstants.makeHostPortExplicit(
										 DataSourceAssembler.getValueAsString(assembler, ((UrlDataSource) txn.getRequestDataSource()
												 .getUrlSource()).getHostAddressSource()),
										 txn.isSecure());
				}
				else
				{
					// Resolve a possibly parameterized host header
					final HeaderValueFilter host_filter
						= txn.getFilters().findHeaderValueFilter(
										txn.getRequest().getHeaders()
										   .findHeaderByID(HeaderID.HOST));
					if ( host_filter == null )
						dest_url = txn.getRequest().getHeaders().getHostPort(txn.isSecure());
					else
					{
						final String host_port;
						// The host header is taken from a dataset parameter first, then from a
						// user variable, and finally from the filter's constant.
						if ( host_filter.getParamID() != null )
							host_port = _state.getParameterProvider().getValue(
									host_filter.getParamID());
						else if ( host_filter.getVariableName() != null )
							host_port = new String(_state.getVariable(
										host_filter.getVariableName()));
						else
							host_port = new String(host_filter.getConstant());
						dest_url = HttpConstants.makeHostPortExplicit(host_port,
											  							 txn.isSecure());
					}
				}
				handler = _connection_handler_pool.getHandlerDirect(
										 dest_url,
										 txn.getRequest().getFullURL(
												  txn.isSecure()), 
										 txn.isSecure(), assembler);
			}
			catch(OutOfDataError ex)
			{
				final int metric_txn_index
					= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_index];
				final VUOutOfDataError analyzed_error
					= new VUOutOfDataError(_accumulator.getElapsedTime(), ex, metric_txn_index);
				_accumulator.recordError(analyzed_error);
				throw ex;
			}
			// No handler is available now, so the URL stays unstarted and is tried again on a
			// later pass.
			if ( handler == null )
				return false;

			_bc_state.assignHandler(url_index, txn, handler);

			if ( _debug_progress )
				Debug.log.out("VirtualUser.playURL() - starting URL: "
							  + txn.getRequest().getRequestLine().toString()
							  + ", handler=" + handler.toString());

			try
			{
				final HttpAssembler http_assembler = handler.getAssembler();
				http_assembler.setMessage(txn.getRequest(), txn);
				if ( http_assembler instanceof FilterAssembler )
				{
					final FilterAssembler filter_assembler = (FilterAssembler) http_assembler;
					filter_assembler.setFilterMap(txn.getFilterMap());
					filter_assembler.setContext(_state, _user_context.getNetworkContext());
				}
				http_assembler.init();
            }
			catch(OutOfDataError ex)
			{
				final int metric_txn_index
					= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_index];
				final VUOutOfDataError analyzed_error
					= new VUOutOfDataError(_accumulator.getElapsedTime(), ex, metric_txn_index);
				_event_listener.transactionFailure(txn, handler, analyzed_error);
				
				recycleHandler(handler);
				throw ex;
			}
			handler.sendRequest(txn);
			return true;
		}
		catch(DatasetExhaustedError ex)
		{
			// Stop without recording an error.
			stop();
		}
		catch(OutOfDataError ex)
		{
			finishTestcase(false);
			throw new PlayUrlException(ex);
		}
		catch(ServerAccessDeniedException ex)
		{
			final int metric_txn_index
				= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_index];
			final ServerTestAccessDeniedError analyzed_error
				= new ServerTestAccessDeniedError(_accumulator.getElapsedTime(),
												  ex, metric_txn_index);
			_accumulator.recordError(analyzed_error);
			stop();
		}
		
		catch(Throwable unhandled)
		{
			// Get a thorough error message back into the logs and, if possible, assign it
			// to the transaction that triggered it.  Call stop() to prevent future action
			final String ERROR_TEXT = TextFactory.getText("VirtualUser.internal_error");
			Debug.log.out(ERROR_TEXT, unhandled);
			
			if ( txn != null && handler != null )
			{
				// Report a failed transaction and discard the handler.
				_event_listener.transactionFailure(txn, handler,
												   new SoftwareError(_accumulator.getElapsedTime(),
																	 ERROR_TEXT, unhandled));
				_connection_handler_pool.discardHandler(handler);
				handler.removeTransactionListener(this);
				handler.removeConnectionListener(this);
				handler.close();
			}
			else
			{
				com.aldelix.util.Error analyzed_error;
				if ( txn != null )
				{
					final int metric_txn_index
						= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_index];
					final PlaybackError playback_error =
						new PlaybackError(_accumulator.getElapsedTime(), 
										  ERROR_TEXT, metric_txn_index);
					playback_error.setException(unhandled);
					analyzed_error = playback_error;
                   }
				else
					analyzed_error =
						new SoftwareError(_accumulator.getElapsedTime(), 
										  ERROR_TEXT, unhandled);
				_accumulator.recordError(analyzed_error);
			}
			stop();
            
			if ( unhandled instanceof ThreadDeath )
				throw (ThreadDeath) unhandled;
		}
		return false;
	}
    
	public void dispose()
	{
		if ( _io_runner != null )
			_io_runner.dispose();
	}

	public void setArchive(ArchivedVU archive)
	{
		_archive = archive;
	}

	/**
	 * ScheduledWakeupTarget method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void wakeup()
	{
		// The wakeup paths are tried in order: BC startup or repeat delay, then think time, then a
		// pending page refresh. Only the first match runs.
		if ( _stop )
			return;

		if ( ! wakeupFromBcStartup() )
			if ( ! wakeupFromPageDelay() )
				wakeupFromPageRefresh();
	}
	
	private boolean wakeupFromBcStartup()
	{
        if ( _startup_delay <= 0 )
            return false;
        
        _startup_delay = 0;
        // Play mode 1 ends the user here instead of starting a BC.
        if ( _user_context.getPlayMode() == 1 )
        	stop();
        else
        {
        	reset();
        	startPage();
        }
        return true;
	}
	
	private boolean wakeupFromPageDelay()
	{
		if ( ! _page_delay_in_progress )
			return false;

		_page_delay_in_progress = false;
		_event_listener.thinking(false);
		startNextPage();
		return true;
	}

    private boolean wakeupFromPageRefresh()
	{
		// The command is cleared before acting, so a wakeup during the replay cannot apply it
		// twice.
		final PageRefreshCommand page_refresh_parms = _page_restart_parameters;
		if ( page_refresh_parms == null )
			return false;
		
		_page_restart_parameters = null;
		if ( page_refresh_parms._reload_all_urls )
		{
			_connection_handler_pool.closeActiveHandlers(true);
			_bc_state.resetUrls();
		}
		else	// retry only the specified txn
        {
            _bc_state.retryTransaction(_bc_state.findTransactionIndex(page_refresh_parms._txn));
        }
		playPage();
		return true;
	}

	/**
	 * TransactionListener method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void requestStarted(HttpTransaction request_info,
							   ChannelConnectionHandler con_handler)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_STARTED, request_info, con_handler);
		if ( _stop )
			return;

		_event_listener.requestStarted(request_info, con_handler);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.requestStarted() - "
						  + request_info.getRequest().getRequestLine().toString()
						  + ", handler=" + con_handler.toString());
	}
	
	/**
	 * TransactionListener method.  This method should not block until the
	 * VirtualUser has finished processing or for any I/O to complete.
	 */
	public void requestCompleted(HttpTransaction request_info,
								 ChannelConnectionHandler con_handler)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_COMPLETED, request_info, con_handler);
		if ( _stop )
			return;

		_event_listener.requestCompleted(request_info, con_handler);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.requestCompleted() - "
						  + request_info.getRequest().getRequestLine().toString()
						  + ", handler=" + con_handler.toString());
	}
	
	/**
	 * TransactionListener method.  This method should not block until the
	 * VirtualUser has finished processing or for any I/O to complete.
	 */
	public void responseStarted(HttpTransaction response_info,
								ChannelConnectionHandler con_handler)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_RS_STARTED, response_info, con_handler);
		if ( _stop )
			return;

		_event_listener.responseStarted(response_info, con_handler);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.responseStarted() - "
						  + response_info.getRequest().getRequestLine().toString()
						  + ", handler=" + con_handler.toString());
		// Passing 2 means only a user in parallel mode 2 can have its remaining URLs started from
		// here, once the main URL is under way.
		if ( checkEnableParallelPlay(2) )
			playPage();
	}
	
	private boolean diagnoseIoEvent(int callback_id, HttpTransaction txn, ChannelConnectionHandler con_handler)
	{
		final String error_message;
		// The branch order decides which message is logged. Any I/O callback during a BC repeat
		// delay, think time or connection reset (except a transaction failure during reset) is
		// unexpected. It dumps state and returns false.
		if (_startup_delay > 0) {
			error_message = "during a BC repeat delay";
		} else if (_page_delay_in_progress) {
			error_message = "during page think-time";
		} else if (_in_reset  &&  callback_id != DIAG_IO_EVENT_TX_FAILED) {
			error_message = "during connection reset";
		} else {
			return true;
		}
		dumpState(new IllegalStateException("VirtualUser.diagnoseIoEvent("
											+ con_handler + ") - "
											+ error_message));
		return false;
	}
		

	/**
	 * TransactionListener method.  This method should not block until the
	 * VirtualUser has finished processing or for any I/O to complete.
	 */
	public void responseCompleted(HttpTransaction response_info,
								  ChannelConnectionHandler con_handler)
	{
		// The result is kept so that, when this callback was already dumped as unexpected, a later
		// runtime exception does not dump the state a second time.
		final boolean event_ok = diagnoseIoEvent(DIAG_IO_EVENT_RS_COMPLETED,
												 response_info, con_handler); 
		try
		{
			processCompletedTransaction(response_info,
										(ServerConnectionHandler) con_handler);
		}
		catch(RuntimeException ex)
		{
			if ( event_ok )  dumpState(ex);
			// While the pool is closing handlers, the testcase is not finished from inside the
			// close. finishTestcase would call closeConnections again, and that call would be
			// refused.
			if ( ! _in_reset )
			{
				finishTestcase(false);
			}
		}
		catch(Error ex)
		{
			Debug.log.out("VirtualUser.responseCompleted()", ex);
			stop();
		}
	}

	/**
	 * Listener method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void transactionRestartedForCAN(HttpTransaction request_info,
										   ChannelConnectionHandler con_handler)
	{
		_event_listener.transactionRestartedForCAN(request_info, con_handler);
	}

	/**
	 * Convenience method to that will return the DataSourceAssembler
	 * contained in a handler assuming
	 * 1) That the handler's assembler is an HttpAssemblerAdapter.
	 * 2) That the adapter's delegate is a DataSourceAssembler.
	 * 
	 * @param handler the handler containing the assembler
	 * @return the relevant data source
	 */
	private static DataSourceAssembler getDataSourceAssembler(ServerConnectionHandler handler)
	{
		// This returns null when the handler's assembler is not an HttpAssemblerAdapter.
		DataSourceAssembler result = null;
		final HttpAssembler assembler = handler.getAssembler();
		if ( assembler instanceof HttpAssemblerAdapter )
			result = ((HttpAssemblerAdapter) assembler).getAssembler();
		return result;
	}
	
	/**
	 * Does the heavyweight processing of a completed transaction, including
	 * validation and extraction.
	 * 
	 * @param response_info the completed transaction
	 * @param con_handler the handler that handled the transaction
	 */
	private void processCompletedTransaction(HttpTransaction response_info,
											 ServerConnectionHandler con_handler)
	{
		checkCurrentThread();
		if ( _stop )
			return;

		if ( _debug_progress )
			Debug.log.out("VirtualUser.responseCompleted() - "
						  + response_info.getRequest().getRequestLine().toString()
						  + ", handler=" + con_handler.toString());
		_event_listener.responseCompleted(response_info, con_handler);
		
		PlaybackError error_recorded = null;
        final DataSourceAssembler assembler = getDataSourceAssembler(con_handler);
        boolean performing_context_reset = false;
		// A true result from any priority-0 processor means that processor has already handled the
		// transaction's state, so validation, extraction, the priority-2 processors and
		// completeTransaction are all skipped. The handler is still recycled and urlCompleted
		// still runs.
		if ( ! runTransactionProcessors(response_info, con_handler,
										assembler, 0) )
		// Note that if a transaction processor returned true, we now trust that code to
		// have dealt with the complete state of the transaction here.  Possibly a transaction
		// context reset from 401 authentication handling, for example.  So "true" means to
		// stop processing the response here.
		{
			TransactionTerminationState txn_termination_state = TransactionTerminationState.SUCCESS;

			// Perform response validation
			final HttpValidatorList validators = response_info.getValidators();
			if ( validators != null )
				for ( int i = 0;  i < validators.size();  ++i )
				{
					final HttpValidator validator = validators.getValidator(i);
					if ( validator == null )
						continue;
                
					final String validator_error_msg = 
								 validator.validate( response_info, _state,
													 con_handler.peekResponse() );
					if ( validator_error_msg != null )
					{
						final int metric_txn_index
							= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()]
																	   [_bc_state.findTransactionIndex(response_info)];
						// The first validator that returns a message fails the transaction, and no
						// further validators run.
						error_recorded
							= new ValidationError(_accumulator.getElapsedTime(),
											   	  validator_error_msg, metric_txn_index);
						if ( _user_context.getReplayContext().isErrorPageSavingEnabled() )
							con_handler.captureContent(error_recorded);

						if ( _debug_progress )
							Debug.log.out("VirtualUser.responseCompleted()"
										  + ' ' + con_handler
										  + " - validation failed: "
										  + error_recorded);
						_bc_state.recordError(con_handler, error_recorded);

						txn_termination_state = TransactionTerminationState.FAILURE;
						break;
					}
				}
                
			// Perform data extraction
			StringBuilder extractor_failures = null;
			// Extraction runs even after a validation failure. The break above leaves only the
			// validator loop.
			for ( HttpExtractor extractor : response_info.getExtractors().getActiveExtractors() )
            {
                try
                {
					extractor.extractData(response_info.getRequest(),
										  con_handler.peekResponse(),
										  _state, assembler);
					continue;
                }
                // A 100% failure on extraction, which might be a validation failure as well.
                catch(ExtractorSourceNotFoundException ex)
                {
					// Source-not-found failures are collected into one ExtractionError that names
					// every failing variable, joined by ", ". For example, failures in a and b
					// give the message text followed by "a, b".
					if ( extractor_failures == null )
					{
						extractor_failures
							= new StringBuilder(500).append(TextFactory.getText("VirtualUser.extractor.message"));
					}
					else	// separate extractor variable names with commas
						extractor_failures.append(", ");
					extractor_failures.append(extractor.getVariableName());
				}
				catch(Exception ex)
				{
					// Record the exception, but don't necessarily exit the loop.
					// That lets other extractors report to see if any other problems show up.
					final int metric_txn_index
						= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()]
                                                                   [_bc_state.findTransactionIndex(response_info)];
					final String exception_detail
						= TextFactory.getText("VirtualUser.extractor.message2",
											  extractor.getVariableName(),
											  ex.getLocalizedMessage());
					final com.aldelix.trainer.model.PlaybackError extractor_error
						= new com.aldelix.trainer.model.PlaybackError(_accumulator.getElapsedTime(),
                                                                                               			 exception_detail,
                                                                                               			 metric_txn_index);
					extractor_error.setException(ex);
					// Only the first recorded error captures the response content. Later errors
					// for the same transaction copy its request, response and transaction chain
					// instead of capturing again.
					if ( error_recorded != null )
						copyCapturedContent(error_recorded,
                                            extractor_error);
					else
					{
						con_handler.captureContent(extractor_error);
						error_recorded = extractor_error;
					}
					_bc_state.recordError(con_handler, extractor_error);
				}
				// Any extraction failure fails the transaction
				txn_termination_state = TransactionTerminationState.FAILURE;
				// This point is reached only when an extractor threw, because a successful
				// extraction hits the continue. The loop stops at the first failure only when the
				// reset property is set. Otherwise the remaining extractors still run, so every
				// failing variable gets reported.
				performing_context_reset = true;
				if ( SystemProperties.getInstance().isPlaybackResetOnExtractorFailure() )
					break;
            }
            if ( extractor_failures != null )
            {
				final int metric_txn_index
					= _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()]
                                                               [_bc_state.findTransactionIndex(response_info)];
                final ExtractionError extractor_error
					= new ExtractionError(_accumulator.getElapsedTime(),
                                                               extractor_failures.toString(),
                                                               metric_txn_index);
				if ( error_recorded != null )
					copyCapturedContent(error_recorded, extractor_error);
				else
				{
					con_handler.captureContent(extractor_error);
					error_recorded = extractor_error;
				}
				if ( _debug_progress )
					Debug.log.out("VirtualUser.responseCompleted()"
								  + ' ' + con_handler
								  + " - extraction failed: " + extractor_error);
				_bc_state.recordError(con_handler, extractor_error);
            }
        
            runTransactionProcessors(response_info, con_handler,
									 assembler, 2);
			
			// Record completed transaction and proceed with processing
			_bc_state.completeTransaction(response_info, con_handler, txn_termination_state);
		}
		
		recycleHandler(con_handler);
		assert( _page_restart_parameters == null  ||  ! _bc_state.isPageComplete() );
		// The context is reset, finishing the testcase as failed, only when an extractor threw and
		// the reset-on-extractor-failure property is on. Otherwise playback carries on with the
		// page, with the transaction already marked as failed.
		urlCompleted(performing_context_reset
					   && SystemProperties.getInstance().isPlaybackResetOnExtractorFailure());
	}

    private static void copyCapturedContent(final PlaybackError src_error,
											final PlaybackError dst_error)
	    {
			dst_error.setRequest(src_error.getRequest());
			dst_error.setResponse(src_error.getResponse());
			dst_error.setTransactionChain(src_error.getTransactionChain());
	    }

	/**
	 * @param reset_user_context true if this will cause a context reset
	 */
	private void urlCompleted(boolean reset_user_context)
	{
		// A pause in play mode 3 takes effect before more URLs start, because playPage's loop
		// stops once _paused is set.
		checkPause(3);
        
		if (reset_user_context)
			finishTestcase(false);
		else
		{
			// Don't play remaining URLs if the pending refresh command
			// indicates they should be blocked.
			if ( _page_restart_parameters != null
					  &&  _page_restart_parameters._block_remaining_urls )
			{
	            return;
			}

			playPage();
		}
	}

	/**
	 * Executes the processors of the given priority class in a transaction.
	 * 
	 * @param txn the transaction.
	 * 
	 * @return true if any processor called returned true.
	 */
	private boolean runTransactionProcessors(HttpTransaction txn,
											 ServerConnectionHandler handler,
											 DataSourceAssembler dest_assembler, 
											 int priority_class)
	{
		final TransactionProcessorList processors = txn.getPostProcessors();
		final int num_processors = processors.size();
		boolean result = false;
		// With no handler, for example before the request in playURL, processors get a null
		// response.
		final HttpResponse http_rs = (handler == null ? null : handler.peekResponse());
		for (int i = 0; i < num_processors; ++i)
		{
			final TransactionProcessor processor = processors.getProcessor(i);
			if (processor.getPriorityClass() == priority_class)
			{
				// Every processor of the class runs; a true from one does not skip the rest.
				result |= processor.processTransaction(txn, http_rs, _state,
													   handler, this, dest_assembler);
			}
		}
		return result;
	}
	
	private void recycleHandler(ServerConnectionHandler handler)
	{
		// Byte counters are cleared before the handler goes back to the pool, so the next
		// transaction does not inherit them.
		handler.resetBytesRead();
		handler.resetBytesWritten();
		_connection_handler_pool.returnHandler(handler);
	}

	/**
	 * TransactionListener method.  This method should not block until the
	 * VirtualUser has finished processing or for any I/O to complete.
	 */
	public void transactionFailure(HttpTransaction txn,
								   ChannelConnectionHandler con_handler,
								   com.aldelix.util.Error error)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_TX_FAILED, txn, con_handler);
		if ( _stop )
			return;

		_event_listener.transactionFailure(txn, con_handler, error);
		recycleHandler((ServerConnectionHandler) con_handler);

		if ( _debug_progress )
			Debug.log.out("VirtualUser.transactionfailure() - " 
						  + txn.getRequest().getRequestLine().toString());
		// During a connection reset, a failed transaction does not continue the page.
		if ( ! _in_reset )
			urlCompleted(false);
	}
	
	/**
	 * @return true if the user has been paused.
	 */
	private boolean checkPause(final int mode_check)
	{
		// checkPause only ever sets _paused. play() is what clears it.
		if ( _user_context.getPlayMode() != mode_check )
		{
			return false;
		}
		_event_listener.paused();
		if ( _debug_progress )
			Debug.log.out("VirtualUser.checkPause(" + mode_check + ")"
						  + " - pausing");
		_paused = true;
		return true;
	}

	// ---------------------------------------------------------------------------
	//
	// ConnectionListener interface
	//
	// ---------------------------------------------------------------------------
	/**
	 * ConnectionListener method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void connectionInitiated(ChannelConnectionHandler con_handler)
	{
		if ( _stop )
			return;
		if ( _accumulator != null && con_handler instanceof ServerConnectionHandler )
			_accumulator.registerNewConnection(con_handler);
		_event_listener.connectionInitiated(con_handler);
		if ( _debug_progress )
			Debug.log.out("VirtualUser.connectionInitiated() - "
						  + con_handler.toString());
	}
	
	/**
	 * ConnectionListener method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void connectionOpened(ChannelConnectionHandler con_handler)
	{
		if ( _stop )
			return;
		_event_listener.connectionOpened(con_handler);
	}

	/**
	 * ConnectionListener method.  This method should not block
	 * until the VU has finished processing or for any I/O to complete.
	 */
	public void connectionClosed(ChannelConnectionHandler con_handler,
								 com.aldelix.util.Error error)
	{
		if ( _stop )
			return;
		_event_listener.connectionClosed(con_handler, error);

		boolean discarded = false;
		// Closed connections are discarded from the pool only when handler caching is off and no
		// reset is running.
		if (   ! SERVER_CONNECTION_HANDLER_CACHING   &&   ! _in_reset )
			discarded = _connection_handler_pool.discardIfInactive(con_handler);

		if ( _debug_progress )
			Debug.log.out("VirtualUser.connectionClosed() - "
						  + con_handler + ", discarded=" + discarded);
	}

	final long estimateTimeConsumed(final ThreadMXBean thread_management_bean)
    {
        // CPU time of the user's I/O thread, in nanoseconds (-1 if not measured)
        return thread_management_bean.getThreadCpuTime(_io_runner.getWorkerThread().getId());
    }
	
	/**
	 * Get a reference to this VU's IO thread
	 * @return a WorkerThread
	 */
	public WorkerThread getWorkerThread()
	{
		return _io_runner;
	}

	public void handleError(final Throwable error, final IOChannelHandler handler)
	{
		try
		{
			// If recording through the BC state throws, the error is recorded directly on the
			// accumulator as a fallback.
			_bc_state.recordError(handler,
								  new SoftwareError(_accumulator.getElapsedTime(),
													error));
			stop();
		}
		catch(Exception ex)
		{
			// Maybe it's not safe to call into the transaction controller.
			// Anyway, report what we for sure know about the failure
			_accumulator.recordError(new SoftwareError(_accumulator.getElapsedTime(),
													   error));
			stop();
		}
	}

	public VUMetricsAccumulator getAccumulator()
	{
		return _accumulator;
	}


    public void addVUEventListener(final VUEventListener listener)
    {
		_event_listener_manger.addTarget(listener);
	}
    
    public void removeVUEventListener(final VUEventListener listener)
    {
		_event_listener_manger.removeTarget(listener);
	}

    private final MethodDispatcher _event_listener_manger
		= new MethodDispatcher(VUEventListener.class);

	/**
	 * Calls on this one listener are passed through _event_listener_manger to the listeners added
	 * with addVUEventListener.
	 */
	protected final VUEventListener _event_listener
		= (VUEventListener) MethodDispatcher.getImplementation(_event_listener_manger);

    /**
	 * Writes a diagnostic summary of this user's state.
	 */
	public void dumpState(PrintWriter pw, int nestLevel)
	{
		BaseLogger.tabOut(nestLevel, pw);
		pw.println("---- Virtual User ----");
		BaseLogger.tabOut(nestLevel, pw);
		// Each flag prints uppercase when set. A fresh, never-played user prints "[NtrPlcs]": new
		// and paused set, everything else clear.
		pw.print("Flags: ");	pw.print('[');
		pw.print(_new_user ? 'N' : 'n');
		pw.print(_page_delay_in_progress ? 'T' : 't');
		pw.print(_page_restart_parameters != null ? 'R' : 'r');
		pw.print(_paused ? 'P' : 'p');
		pw.print(_play_parallel ? 'L' : 'l');
		pw.print(_in_reset ? 'C' : 'c');
		pw.print(_stop ? 'S' : 's');
		pw.print("], repeats=");
		pw.print(_repeats);
		pw.print(", Startup in ");
		pw.print(_startup_delay);	pw.println("ms");
		if ( _debug_detail_diagnostics )
			_bc_state.dumpState(pw, nestLevel +1);
		BaseLogger.tabOut(nestLevel, pw);
		pw.println("---- ------------ ----");
	}					      
	
	@Override public String toString() { return toString(null); }
	public String toString(Throwable optional_initiating_exception)
	{
		final StringWriter sw = new StringWriter(1024);
		final PrintWriter pw = new PrintWriter(sw);
		if ( optional_initiating_exception != null )
			optional_initiating_exception.printStackTrace(pw);
		dumpState(pw, 0);
		pw.close();
		return sw.toString();
	}
	
	public void dumpState(Throwable optional_initiating_exception)
	{
		Debug.log.out(toString(optional_initiating_exception));
    }
	
	private boolean _stop = false;
	private final ProfileEntryMetricSetDefinition _set_def;
	private final HTTPTestCase _testcase;
	private final VUMetricsAccumulator _accumulator;
    private final BCState _bc_state;
    private UserState _state = null;
    /**
     * A new user starts paused, so the first play() gets past its running check.
     */
    private boolean _paused = true;
    private UserContext _user_context = null;
    final UserIORunner _io_runner;    
    private final ServerConnectionHandlerPool _connection_handler_pool;
    private boolean _page_delay_in_progress = false;
    private long _page_delay_wakeup_time;
	
    private PageRefreshCommand _page_restart_parameters = null;
    
    /** 
     * True until the user has started playing
     */
    private boolean _new_user = true;

    private int _page_url_index;
	private int _repeats = 0;
	private boolean _in_reset = false;
	private boolean _play_parallel = false;
	private ArchivedVU _archive = null;
	private VUEventListener _trace_logger = new BaseVUListener();
	
    /**
     * This holds both the initial startup delay and the BC repeat delay; any positive value routes
     * the next wakeup to wakeupFromBcStartup.
     */
    private long _startup_delay = 0;
	
	/**
	 * This is read once when the class loads; later property changes have no effect.
	 */
	private static final boolean SERVER_CONNECTION_HANDLER_CACHING
		= SystemProperties.getInstance().getVUServerConnectionHandlerCaching();
	
	/**
	 * Minimum delay between testcase repeats, preventing VUs from going
	 * into continuous page loops.
	 */
	public static final int MINIMUM_BC_REPEAT_DELAY_MS = 1000;

	/** 
	 * Constant indicating that the user's normal think time should be used.
	 */
	private static final int PAGE_DELAY_USE_DEFAULT_THINK_TIME = -1;

	final VUGroup _user_group;

	private static final int DEFAULT_VU_PRIORITY = 7;
	
	/**
	 * This holds a refresh requested by a transaction processor until its wakeup. The refreshed
	 * transaction stays marked complete until then.
	 */
	static class PageRefreshCommand
	{
        final HttpTransaction _txn;
        final boolean _block_remaining_urls;
        final boolean _reload_all_urls;

        public PageRefreshCommand(final HttpTransaction txn,
                                  boolean block_remaining_urls, boolean reload_all_urls)
        {
            super();
            _txn = txn;
            _block_remaining_urls = block_remaining_urls;
            _reload_all_urls = reload_all_urls;
        }
	}

	/**
	 * Only the transaction-failure id changes diagnoseIoEvent's behaviour: it is not treated as
	 * unexpected during a reset.
	 */
	private static final int DIAG_IO_EVENT_RQ_STARTED = 1;
	private static final int DIAG_IO_EVENT_RQ_COMPLETED = 2;
	private static final int DIAG_IO_EVENT_RS_STARTED = 3;
	private static final int DIAG_IO_EVENT_RS_COMPLETED = 4;
	private static final int DIAG_IO_EVENT_TX_FAILED = 5;
    
    // ---------------------------------------------------------------------------
	//
	// Diagnotic support
	//
	// ---------------------------------------------------------------------------
	public static boolean _debug_progress
		= DebugProperties.getDebugState("VirtualUser.progress");
	public static boolean _debug_detail_diagnostics
		= DebugProperties.getDebugState("VirtualUser.detail_diagnostics");
	
	/**
	 * The flag is static, so the wrong-thread warning appears once for all users together.
	 */
	public static volatile boolean _has_warned_thread_identity = false;


}
