/*
 * Runs one browser-driven virtual user on its own thread, replaying a SteppedTestcase step by step
 * through a SteppedTestcaseExecutor. The constructor wires up the browser provider and resource
 * manager, registers with the VUGroup and starts the thread. run() then loops, on each pass
 * starting the testcase, executing the next step, finishing it, or pausing. Other threads steer it
 * through play(), requestStop(), abortThinkTime() and setCurrentStep(), which reach the loop
 * through the volatile _keep_running and _pause_requested flags and this object's monitor. In
 * interactive replay mode, failures and breakpoints pause the user; otherwise failures stop it or
 * end the iteration, and PlayMode.FOREVER restarts the testcase after the iteration delay.
 */
package com.dalvinia.realbrowsers.model;

import com.aldelix.browser.Browser;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.SafelySerializableException;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.BrowserProvider;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutor;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEVtoPPadapter;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.PrintWriter;

import org.openqa.selenium.WebDriverException;

/**
 * Implements Runnable so the thread created in the constructor runs run() on this instance.
 */
public class SteppedBrowserVirtualUser implements Runnable, IVirtualUser
{

	/**
	 * Kept as a field so finalize() can unregister the same listener instance from the browser
	 * provider.
	 */
	private final BrowserInstanceCloseListener _browser_instance_close_listener;
	
	/**
	 * Throws IllegalArgumentException before any thread exists if the profile entry's testcase is
	 * not a SteppedTestcase or the specified browser cannot be found. The thread is started as the
	 * very last step, after every field the constructor sets has been assigned, and is placed in
	 * the VUGroup's thread group.
	 */
	public SteppedBrowserVirtualUser(VUGroup virtual_users, ProfileEntryMetricSetDefinition set_def,
			BrowserSpecification browser_specification, UserContext user_context, 
			ParameterProvider param_provider,
			VUMetricsAccumulator vu_accumulator)
	{
		if (!(set_def.getProfileEntry().getITestcase() instanceof SteppedTestcase))
			throw new IllegalArgumentException(
					"SteppedBrowserVirtualUser can only run a SteppedTestcase");
		_testcase = (SteppedTestcase)set_def.getProfileEntry().getITestcase();
		
		_set_def = set_def;
		_state = new UserState();
		_state.setParameterProvider(param_provider);
		_context = user_context;
		BrowserContext browser_context = new BrowserContext();

		browser_context.setReplayMode(_context.getReplayMode());
		_browser_resource_manager = BrowserResourceManager.create(browser_specification, browser_context);
		
		_accumulator = vu_accumulator;
		// This call works here because field initializers, including _listener_manger, run before
		// the constructor body.
		addVUEventListener(new VUEVtoPPadapter(param_provider));

		Browser browser_instance = browser_specification.findSpecifiedBrowser();
		if (browser_instance == null)
			throw new IllegalArgumentException(
					"Specified browser is not available on this system: " +
						browser_specification.getDescription());
		
		_browser_provider = new BrowserProvider(browser_instance, browser_context,
				_testcase.isUseNewBrowserForEachRepeat());
		// A browser closed by the user stops the whole VU; a close reported with stoppedByUser
		// false is ignored here.
		_browser_instance_close_listener = new BrowserInstanceCloseListener()
		{
			@Override
			public void browserClosed(boolean stoppedByUser)
			{
				if (stoppedByUser)
					requestStop();
			}
		};
		_browser_provider.addBrowserInstanceCloseListener(_browser_instance_close_listener);
		
		virtual_users.addVU(this);
		_thread = new Thread(
				virtual_users._threads, this, "SteppedBrowserVirtualUser");
		_thread.start();
	}
	
	public BrowserTestcaseReplay getReplay()
	{
		return _execution_context.getReplay();
	}
	
	public SteppedTestcaseExecutionContext getExecutionContext()
	{
		return _execution_context;
	}
	
	/**
	 * Because _pause_requested starts true, the first pass skips the inner loop and blocks in
	 * executePause() until play() is called. Each inner pass then picks one action: finish or
	 * re-pause when the executor has no steps left, start a testcase when none is started,
	 * otherwise run one step. However the loop ends, including by exception, stop() runs in
	 * finally.
	 */
	public void run()
	{
		try
		{
			startupDelay();
			startVU();
			
			while (keepRunning())
			{
				while (!isPausedRequested() && keepRunning())
				{
					if (noMoreStepsToRun())
					{
						// A testcase already finished under step control waits again for play().
						if (_testcase_executor.isFinished())
							requestPause();
						else
							finishTestcase(true);
					}
					else if (!hasTestcaseStarted())
						startTestcase();
					else
						executeNextStep();
				}
				if (isPausedRequested())
					executePause();
			}
		}
		catch (InterruptedException exc)
		{
			// no action required, the work below will stop
		}
		catch (Throwable exc)
		{
			// Only clears _keep_running; the browser and resource cleanup is left to stop() in
			// finally.
			handleVUExceptions(exc);
		}
		finally
		{
			stop();
		}
	}

	private boolean isReplayMode(ReplayMode mode)
	{
		return _context.getReplayMode().equals(mode);
	}

	/**
	 * Sleeps once, before any resources are set up, for the delay given through setStartupDelay();
	 * zero or a negative value means no delay.
	 */
	private void startupDelay() throws InterruptedException
	{
		if (_startup_delay > 0L)
			Thread.sleep(_startup_delay);
	}
	
	private void startVU() throws IOException
	{
		_keep_running = true;
		_accumulator.userStarted(_set_def.getSetId());
	    _browser_resource_manager.initializeVUResources();
	    
	    // Log echo is on in interactive mode or when the system property enables it; the logger is
	    // created on the VU thread itself.
	    _logger = Debug.createThreadLocalLogger(
	    		isReplayMode(ReplayMode.INTERACTIVE) || 
	    			SystemProperties.getInstance().isVULogEchoEnabled());
	}
	
	private boolean keepRunning()
	{
		return _keep_running;
	}

	/**
	 * A stop overrides a pending pause, so the outer loop in run() exits instead of waiting in
	 * executePause().
	 */
	private boolean isPausedRequested()
	{
		return _keep_running? _pause_requested : false;
	}
	
	/**
	 * Unlike requestStop(), this does not interrupt the thread; it is called only from
	 * finishTestcase() on the VU thread itself.
	 */
	private void internalRequestStop()
	{
		_keep_running = false;
	}
	
	private void requestPause()
	{
		_pause_requested = true;
	}
	
	/**
	 * Waits on this object's monitor until play() clears the flag and notifies; the while loop
	 * rechecks the flag after every wakeup, so a spurious wakeup sends paused() again and waits
	 * again. requestStop() interrupts the thread, making wait() throw InterruptedException, which
	 * ends run().
	 */
	private void executePause() throws InterruptedException
	{
		synchronized (this)
		{
			while (_pause_requested)
			{
				_listener.paused();
				wait();	
			}
			_listener.started();
		}
	}

	/**
	 * Creates a fresh execution context and executor for each testcase run and subscribes the
	 * executor to testcase changes. started() and bcStarted() are sent even when the executor's
	 * startTestcase() failed.
	 */
	private void startTestcase() throws TestcaseFailure
	{
		if (_testcase_executor != null)
			throw new IllegalStateException(
					"Cannot start testcase when it is already started.");
		
		_execution_context = new SteppedTestcaseExecutionContext(
				this, _logger, _browser_provider, _accumulator, _set_def);
		_browser_provider.setExecutionContext(_execution_context);
		_testcase_executor = new SteppedTestcaseExecutor(_execution_context, _listener);
		
		_testcase.addSteppedTestcaseChangeListener(_testcase_executor);

		try
		{
			_testcase_executor.startTestcase();
		}
		catch (TestcaseFailure failure)
		{
			if (isReplayMode(ReplayMode.INTERACTIVE))
			{
				// The unstarted executor is dropped so that resuming starts the testcase again.
				_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
				_testcase_executor = null;
				requestPause();
			}
			else
				requestStop();
		}
		_listener.started();
		_listener.bcStarted();
	}
	
	public boolean hasTestcaseStarted()
	{
		return _testcase_executor != null && _testcase_executor.isStarted();
	}
	
	/**
	 * False when no executor exists, so before the first start run() falls through to the
	 * startTestcase() branch.
	 */
	private boolean noMoreStepsToRun()
	{
		return _testcase_executor != null && !_testcase_executor.hasMoreSteps();
	}
	
	/**
	 * Runs one step and maps its outcome. An interrupt of the thread, such as abortThinkTime()
	 * sends, becomes a pause in interactive mode and leaves failure null; in other modes it
	 * propagates and ends run(). In interactive mode any failure pauses; otherwise setup and fatal
	 * failures stop the VU, a communication failure only closes the browser and the loop goes on,
	 * and any other failure finishes the testcase.
	 */
	private void executeNextStep() throws InterruptedException, IOException
	{
		TestcaseFailure failure = null;
		try
		{
			failure = _testcase_executor.executeNextStep();
		}
		catch (InterruptedException exc)
		{
			if (isReplayMode(ReplayMode.INTERACTIVE))
				requestPause();
			else
				throw exc;
		}
		if (failure == null)
		{
			if (isReplayMode(ReplayMode.INTERACTIVE))
			{
				// After a successful step, step control pauses after every step, and a breakpoint
				// on the executor's current step pauses too.
				if (_context.getPlayMode().isStepControl() ||
					(_testcase_executor.getCurrentStep() != null &&
						_testcase_executor.getCurrentStep().isBreakpoint()))
				{
					requestPause();
				}
			}
		}
		else if (isReplayMode(ReplayMode.INTERACTIVE))
		{
			requestPause();
		}
		else if (failure instanceof BrowserSetupFailure)
		{
			handleBrowserSetupFailure(failure);
			stopRunning();
		}
		else if (failure instanceof FatalBVUFailure)
		{
			stopRunning();
		}
		else if (failure instanceof BrowserCommunicationFailure)
		{
			_browser_provider.closeBrowser();
		}
		else
			finishTestcase(false);
	}
	
	/**
	 * Returns at once if the executor has already finished. In FOREVER mode the executor is
	 * discarded so that the next pass of run() starts the testcase again; the other
	 * non-interactive modes, and interactive mode without step control, end the loop.
	 */
	private void finishTestcase(boolean ended_by_user) throws IOException, InterruptedException
	{
		if (_testcase_executor.isFinished())
			return;

		_testcase_executor.finishTestcase(ended_by_user);
		_listener.bcEnded(ended_by_user);
		
		if (isReplayMode(ReplayMode.INTERACTIVE))
		{
			if (_context.getPlayMode().isStepControl())
				requestPause();
			else
				internalRequestStop();
		}
		else
		{
			if (_context.getPlayMode() == PlayMode.FOREVER)
			{
				// the time spent cleaning up counts against the iteration delay
				long start_time = System.currentTimeMillis();

				_browser_provider.testcaseFinished();
			    _browser_resource_manager.cleanupTestcaseResources();

				_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
				_testcase_executor = null;

				long elapsed_time = System.currentTimeMillis() - start_time;
				// With an iteration delay of 5000 ms and 1200 ms of cleanup this sleeps 3800 ms;
				// 6000 ms of cleanup gives max(0, -1000) = 0 and no sleep.
				long additional_pause = Math.max(0L, 
						_set_def.getProfileEntry().getIterationDelayMs() - elapsed_time);

				if (additional_pause > 0L)
					Thread.sleep(additional_pause); 
			}
			else
				internalRequestStop();
		}
		_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
	}
	
	/**
	 * Uses the exception's own message when it is a BrowserSetupFailure and a localized generic
	 * text otherwise.
	 */
	private void handleBrowserSetupFailure(Throwable exc)
	{
		Debug.log.out("SteppedBrowserVirtualUser.run() - Unable to setup the browser.", exc);
			
		if (exc instanceof BrowserSetupFailure)
		{
			recordError(
					new PlaybackError(System.currentTimeMillis(),
							exc.getMessage(), -1));
		}
		else
		{
			recordError(
					new PlaybackError(System.currentTimeMillis(),
							TextFactory.getText("SteppedBrowserVirtualUser.browser_start_failure"),
							-1));
		}
	}
	
	private void handleVUExceptions(Throwable exc)
	{
		// the execution context only exists once a testcase has been started
		if (_execution_context != null)
			_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.VirtualUserFailed, 
					exc.getMessage()));
		PlaybackError error = new PlaybackError(System.currentTimeMillis(), TextFactory.getText("SoftwareError.unexpected"), 
				_set_def.getSetId());
		
		// wrap WebDriver exceptions so they can be serialized safely
		if (exc instanceof WebDriverException)
			exc = new SafelySerializableException(exc);

		error.setException(exc);
		recordError(error);
		Debug.log.out("SteppedBrowserVirtualUser.run() - unexpected exception has halted the VU:", exc);
		stopRunning();
	}
	
	public void stopRunning()
	{
		_keep_running = false;
	}	
	
	private void recordError(com.aldelix.util.Error error)
	{
		_accumulator.recordError(error);
	}
	
	/**
	 * closes the browser if this VU is discarded
	 */
	@Override
	protected void finalize() throws Throwable
	{
		_browser_provider.closeBrowser();
		_browser_provider.removeBrowserInstanceCloseListener(_browser_instance_close_listener);
		super.finalize();
	}

	public UserContext getUserContext()
	{
		return _context;
	}
	
	public void setUserContext(UserContext context)
	{
		_context = context;	
	}	
	
	/**
	 * Clears the flag before notifying so executePause() sees it false when it rechecks; notify()
	 * must be called while holding the monitor.
	 */
	public void play()
	{
		_pause_requested = false;
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * Does nothing unless setThinking() has set a wakeup time; the resulting interrupt is handled
	 * in executeNextStep().
	 */
	public void abortThinkTime()
	{
		synchronized (this)
		{
			if (isThinking())
				_thread.interrupt();
		}
	}

	public boolean isStopped()
	{
		return !_keep_running;
	}

	public StackTraceElement[] getStackTrace()
	{
		return _thread.getStackTrace();
	}

	public String getCurrentStepDescription()
	{
		try
		{
			Step step = getCurrentTestcaseStep();
			return step == null ? null : step.getDescription();
		}
		catch (IndexOutOfBoundsException exc)
		{
			// no step is current yet
			return null;
		}
	}
	
	/**
	 * Reads the field once into a local because the VU thread can set it to null between a check
	 * and the call.
	 */
	public Step getCurrentTestcaseStep()
	{
		SteppedTestcaseExecutor executor = _testcase_executor;
		if (executor == null)
			return null;
		else
			return executor.getCurrentStep();
	}
	
	/**
	 * Allowed only while a pause is requested and an executor exists, so the step is moved while
	 * the VU thread is parked, or about to park, in executePause().
	 */
	public void setCurrentStep(Step step)
		throws IllegalArgumentException, IllegalStateException
	{
		if (!_pause_requested)
			throw new IllegalStateException(
					"Cannot change the current step unless the VU is paused"); 
		if (_testcase_executor == null)
			throw new IllegalStateException(
					"Cannot change the current step before the testcase has started");
		_testcase_executor.gotoStep(step);
	}

	public UserState getUserState()
	{
		return _state;
	}

	public SteppedTestcase getTestCase()
	{
		return _testcase;
	}

	/**
	 * When not thinking it returns the current time, so a caller subtracting now from it gets
	 * zero.
	 */
	public long getThinkWakeupTime()
	{
		if (_wakeup_time > 0)
			return _wakeup_time;
		else
			return System.currentTimeMillis();
	}
	
	public boolean isThinking()
	{
		return _wakeup_time > 0;
	}
	
	/**
	 * The argument is a duration in milliseconds from now, not an absolute time: called at time
	 * 10000 with 2000, it stores 12000. Zero or a negative value clears thinking and stores -1.
	 */
	public void setThinking(long wakeup_time)
	{
		if (wakeup_time > 0)
		{
			_wakeup_time = System.currentTimeMillis() + wakeup_time;
			_listener.thinking(true);
		}
		else
		{
			_wakeup_time = -1L;
			_listener.thinking(false);
		}
	}

	public void setStartupDelay(long startup_delay)
	{
		_startup_delay = startup_delay;
	}

	public void setArchive(ArchivedVU vu)
	{
		// do nothing
	}

	/**
	 * Interrupts the thread as well as clearing the flag, so a VU blocked in sleep() or wait()
	 * leaves run() through InterruptedException.
	 */
	public void requestStop()
	{
		_keep_running = false;
		getThread().interrupt();
	}
	
	public boolean isStopping()
	{
		return _keep_running == false;
	}
	
	/**
	 * Runs at the end of run() however the loop ended, so a testcase may never have started and
	 * _testcase_executor may still be null here.
	 */
	public void stop()
	{
		_pause_requested = false;
		_keep_running = false;
		if (isReplayMode(ReplayMode.INTERACTIVE))
			_listener.bcEnded(true);
		
		_accumulator.userStopped(_set_def.getSetId());
		_browser_provider.closeBrowser();
	    _browser_resource_manager.cleanupVUResources();
	    
		_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
		_listener.stop();  // it's time to clean up
	}

	public void dumpState(PrintWriter writer, int indent_level)
	{
	}
	
	public Thread getThread()
	{
		return _thread;
	}

	public boolean isLoopingUntilStopped()
	{
		return false;
	}
	
	/**
	 * Each listener is registered twice: with the dispatcher that backs _listener, through which
	 * this class raises its VU events, and with the accumulator for error notifications.
	 */
	public void addVUEventListener(VUEventListener listener)
	{
		_listener_manger.addTarget(listener);
		_accumulator.addVUErrorListener(listener);
	}

	public void removeVUEventListener(VUEventListener listener)
	{
		_listener_manger.removeTarget(listener);
		_accumulator.removeVUErrorListener(listener);
	}
	/**
	 * Initialized at declaration so it exists before the constructor body adds the first listener;
	 * _listener is the object obtained from this dispatcher.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
	private VUEventListener _listener = (VUEventListener)
			MethodDispatcher.getImplementation(_listener_manger);
	
	private ProfileEntryMetricSetDefinition _set_def;
	private UserContext _context;
	private UserState _state;
	private VUMetricsAccumulator _accumulator;
	private SteppedTestcase _testcase;
	private SteppedTestcaseExecutor _testcase_executor = null;
	private SteppedTestcaseExecutionContext _execution_context;
	private Thread _thread;
	private ThreadLocalLogger _logger;
	private BrowserResourceManager _browser_resource_manager = null;
	private BrowserProvider _browser_provider;	
	
	/**
	 * Volatile because play(), requestStop() and the browser close listener set these from other
	 * threads while the VU thread polls them. _pause_requested starts true, so a new VU waits for
	 * play() before starting.
	 */
	private volatile boolean _keep_running = true;
	private volatile boolean _pause_requested = true;
	
	private long _startup_delay = 0L;
	/**
	 * Absolute wakeup time in milliseconds while thinking, -1 otherwise.
	 */
	private long _wakeup_time = -1L;

}
