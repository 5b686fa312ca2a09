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
 * A Virtual User plays back a SteppedTestcase in a real browser on its own
 * thread, alongside other instances.  It also sends its events to the
 * registered VUEventListeners.
 *
 */
public class SteppedBrowserVirtualUser implements Runnable, IVirtualUser {

	/**
	 * <p>
	 * Create a VirtualUser that will play the testcase of the
	 * profile entry for the specified group.  This will add this
	 * VirtualUser to the specified group automatically.
	 * </p>
	 * @param group - The group to run with
	 * @param set_def - The metric set definition holding the testcase to play back
	 * @param browser_spec - The specifications for the browser to run.
	 * @param user_context - The context of this user
	 * @param param_provider - The parameter provider of this user
	 * @param accumulator - The accumulator of this user's metrics
	 */
	public SteppedBrowserVirtualUser( 
			VUGroup group,
			ProfileEntryMetricSetDefinition set_def,			
			BrowserSpecification browser_spec, 
			UserContext user_context,
			ParameterProvider param_provider,
			VUMetricsAccumulator accumulator) {

		// Enforces this class.
		if (!(set_def.getProfileEntry().getITestcase() instanceof SteppedTestcase))
			throw new IllegalArgumentException("SteppedBrowserVirtualUser can only run a SteppedTestcase");

		// The VU joins the group only after every field is set, just before the thread starts.
		_testcase = (SteppedTestcase)set_def.getProfileEntry().getITestcase();			

		_set_def = set_def;
		_state = new UserState();
		_state.setParameterProvider(param_provider);
		_context = user_context;

		BrowserContext browser_context = new BrowserContext();
		browser_context.setReplayMode(_context.getReplayMode());
		_browser_resource_manager = BrowserResourceManager.create( browser_spec, browser_context );

		_accumulator = accumulator;
		addVUEventListener(new VUEVtoPPadapter(param_provider));

		Browser browser_config = browser_spec.findSpecifiedBrowser();
		if (browser_config == null) {
			throw new IllegalArgumentException("Specified browser is not available on this system: " +
					browser_spec.getDescription());
		}
		_browser_provider = new BrowserProvider(browser_config, browser_context, _testcase.isUseNewBrowserForEachRepeat());

		// A browser closed outside the VU stops it, except while finishTestcase closes the browser
		// between FOREVER iterations.
		_browser_instance_close_listener = new BrowserInstanceCloseListener() {
			public void browserClosed(boolean externally) {
				if (externally && !_closing_browser_for_iteration) {
					SteppedBrowserVirtualUser.this.requestStop();
				}
			}
		};
		_browser_provider.addBrowserInstanceCloseListener(_browser_instance_close_listener);

		// Now finally it's safe to start the execution.
		group.addVU(this);
		_thread = new Thread(group._threads, this, "SteppedBrowserVirtualUser");
		_thread.start();
	}

	public BrowserTestcaseReplay getReplay() {
		return _execution_context.getReplay();
	}
	
	/**
	 * The execution context of the current testcase; null until a
	 * testcase has been started.
	 */
	public SteppedTestcaseExecutionContext getExecutionContext() {
		return _execution_context;
	}

	// ===========================
	// Interface Methods
	public void run() {
		try {
			startupDelay();

			startVU();

			// Each pass does one thing: finish a testcase with no steps left, start one, or run a
			// step. Stop, then pause, is rechecked between passes.
			while (keepRunning()) {
				try {

					while(!isPausedRequested() && keepRunning()) {

						if (noMoreStepsToRun()) {
							// A testcase already finished under step control waits again for play().
							if (_testcase_executor.isFinished())
								requestPause();
							else
								finishTestcase(true);
							continue;
						}

						// Start a testcase, if you haven't yet.
						if (!hasTestcaseStarted()) {
							startTestcase();
							continue;
						}

						executeNextStep();
					}

					if (isPausedRequested()) {
						executePause();
						continue;
					}
				} catch ( InterruptedException e ) {
					// requestStop clears the run flag before interrupting, so an interrupt while
					// stopping ends run. Any other interrupt, such as abortThinkTime, is cleared
					// and play goes on.
					if ( !keepRunning() )
						return;
					// make sure that this interruption is cleared!
					Thread.interrupted();
				}
			}			
		} catch ( Throwable t ) {
			// Reached also when an interrupt lands during startupDelay, which is outside the inner
			// catch.
			handleVUExceptions(t);
		} finally {
			stop();
		}
	}

	// ===========================
	// Helper Methods
	private boolean isReplayMode(ReplayMode r_mode) {
		return _context.getReplayMode().equals(r_mode);	
	}

	private void startupDelay() throws InterruptedException {
		if ( _startup_delay > 0 )
			Thread.sleep(_startup_delay);
	}

	private void startVU() throws IOException {
		_keep_running = true;

		_accumulator.userStarted(_set_def.getSetId());

		_browser_resource_manager.initializeVUResources();

		// Interactive replay, or the VU log echo setting, echoes the log of this VU to the console.
		boolean echo_log_to_console =
			isReplayMode(ReplayMode.INTERACTIVE) || SystemProperties.getInstance().isVULogEchoEnabled();

		_logger = Debug.createThreadLocalLogger(echo_log_to_console);
	}

	private boolean keepRunning() {
		return _keep_running;
	}

	/**
	 * A stop request overrides a pause, so a stopping VU never waits in executePause.
	 */
	private boolean isPausedRequested() {
		if ( !_keep_running )
			return false;
		else
			return _pause_requested;
	}

	private void internalRequestStop() {
		_keep_running = false;
	}

	private void requestPause() {
		_pause_requested = true;
	}

	private void executePause() throws InterruptedException {
		synchronized(this) {
			// Loops to absorb wakeups that did not come from play(), which clears the flag before
			// notifying.
			while (_pause_requested) {
				_listener.paused();
				wait(); // wait for play() to notify
			} 
			_listener.started();
		} 
	}

	/**
	 * The executor must be null here; the FOREVER branch of finishTestcase and a failed interactive start reset it.
	 * Listeners get started events even after a failed start.
	 */
	private void startTestcase() throws TestcaseFailure {
		// Safe guards
		if (_testcase_executor != null)
			throw new IllegalStateException("Cannot start testcase when it is already started.");

		_execution_context = new SteppedTestcaseExecutionContext(this, _logger, _browser_provider,
				_accumulator, _set_def);

		_browser_provider.setExecutionContext(_execution_context);
		_testcase_executor = new SteppedTestcaseExecutor(_execution_context, _listener);
		_testcase.addSteppedTestcaseChangeListener(_testcase_executor);

		try {
			_testcase_executor.startTestcase();
		} catch (TestcaseFailure tfe) {
			// Interactive replay pauses on a failed start; otherwise the VU stops.
			if (isReplayMode(ReplayMode.INTERACTIVE)) {
				// The unstarted executor is dropped so that resuming starts the testcase again.
				_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
				_testcase_executor = null;
				requestPause();
			} else 
				requestStop();
		}

		//PASS THE FOLLOWING EVENTS TO THE LOCAL LISTENER MANAGER
		_listener.started();
		_listener.bcStarted();
	}

	public boolean hasTestcaseStarted() {
		if ( _testcase_executor != null && _testcase_executor.isStarted())
			return true;
		else 
			return false;
	}

	private boolean noMoreStepsToRun() {
		if ( _testcase_executor != null && !_testcase_executor.hasMoreSteps())
			return true;
		else 
			return false;
	}

	/**
	 * Step failures are handled in this order: interactive replay pauses on any failure, a setup
	 * failure ends the testcase, a fatal failure stops the VU, and a communication failure closes
	 * the browser without ending the testcase. Any other failure ends the testcase as failed.
	 */
	private void executeNextStep() throws InterruptedException, IOException {
		TestcaseFailure failure = null;
		try {
			failure = _testcase_executor.executeNextStep();
		} catch (InterruptedException e) {
			// Under interactive replay an interruption pauses the VU;
			// otherwise it is passed on.
			if (isReplayMode(ReplayMode.INTERACTIVE)) {
				requestPause();					
			} else
				throw e;
		}

		if (failure == null) {
			// Interactive step control or a breakpoint pauses after the step.
			if (isReplayMode(ReplayMode.INTERACTIVE) 
					&& (PlayMode.upgradePlayMode(_context.getPlayMode()).isStepControl() 
							|| (_testcase_executor.getCurrentStep() != null && _testcase_executor.getCurrentStep().isBreakpoint())) ) {
				requestPause();
			}
		} 
	
		else if (isReplayMode(ReplayMode.INTERACTIVE))
			requestPause();

		else if (failure instanceof BrowserSetupFailure) {
			handleBrowserSetupFailure( failure );


			if ( isReplayMode(ReplayMode.INTERACTIVE) )
				stopRunning();
			else {

				// recover this VU
				_browser_provider.closeBrowser();

				finishTestcase( false /*success*/ );
			}

		}

		else if (failure instanceof FatalBVUFailure) {
			//unrecoverable exception -> STOP THIS VU
			stopRunning();				
		}

		else if (failure instanceof BrowserCommunicationFailure) {
			// recover the VU by closing the browser
			_browser_provider.closeBrowser();
		}
		else { // Fail and report the execution as success = false.
			finishTestcase( false /*success*/ );
		}
	}

	/**
	 * The isFinished guard makes repeated calls no-ops, so a testcase is reported ended only once.
	 */
	private void finishTestcase(boolean success) throws IOException, InterruptedException {
		if  (_testcase_executor.isFinished()) { // don't double up here!!!
			return;
		}
		_testcase_executor.finishTestcase(success);

		_listener.bcEnded(success);

		if (isReplayMode(ReplayMode.INTERACTIVE))  {
			if (PlayMode.upgradePlayMode(_context.getPlayMode()).isStepControl())
				requestPause();
			else
				internalRequestStop();
		} else

		if (PlayMode.upgradePlayMode(_context.getPlayMode()) == PlayMode.FOREVER) {

			long start_time = System.currentTimeMillis();

			// Masks browser-close events raised by testcaseFinished, so the close listener does
			// not stop the VU.
			_closing_browser_for_iteration = true;

			_browser_provider.testcaseFinished();

			_closing_browser_for_iteration = false;

			// The interrupt is cleared only while still running, so a stop request's interrupt
			// survives.
			if ( _keep_running )
				// clear any interruption raised while the browser was closed
				Thread.interrupted();

			_browser_resource_manager.cleanupTestcaseResources();

			_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);

			// A new executor is created for the next iteration
			_testcase_executor = null;

			// Wait out the rest of the iteration delay.
			long delay = Math.max(0,
					_set_def.getProfileEntry().getIterationDelayMs()
					- (System.currentTimeMillis() - start_time));
			// The delay counts from the start of cleanup. Example: a 5000 ms delay with 1200 ms of
			// cleanup sleeps 3800 ms. Cleanup longer than the delay sleeps not at all.
			if (delay > 0)
				Thread.sleep(delay);
		}

		else {
			internalRequestStop();
		}

		_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
	}

	// Helper Methods
	private void handleBrowserSetupFailure( Throwable t ) {
		Debug.log.out( "SteppedBrowserVirtualUser.run() - Unable to setup the browser.", t );
		if (t instanceof BrowserSetupFailure)
			recordError(
					new PlaybackError(
							System.currentTimeMillis(),
							t.getMessage(),
							-1 /*error_id*/ ));
		else
			recordError(
					new PlaybackError(
							System.currentTimeMillis(),
							TextFactory.getText( "SteppedBrowserVirtualUser.browser_start_failure" ),
							-1 /*error_id*/ ));
	}

	/**
	 * Record this exception as a PlaybackError and stop the VU.
	 * @param t
	 */
	private void handleVUExceptions( Throwable t ) {

		// The context is null if failure came before the first testcase started, e.g. during
		// startupDelay or startVU.
		if ( _execution_context != null )
			_execution_context.recordEvent( 
					new BrowserTestcaseEvent( 
							BrowserTestcaseEventType.VirtualUserFailed,
							t.getMessage() ) );

		PlaybackError error = new PlaybackError( 
				System.currentTimeMillis(), 
				TextFactory.getText( "SoftwareError.unexpected" ),
				_set_def.getSetId() );
		// The error carries a SafelySerializableException wrapper instead of the
		// WebDriverException.
		if ( t instanceof WebDriverException )
			t = new SafelySerializableException( t );
		error.setException( t );
		recordError( error );

		Debug.log.out( "SteppedBrowserVirtualUser.run() - unexpected exception has halted the VU:", t );

		// Set the stop flag and let the finally {} do the rest via stop() 
		stopRunning();

	}

	/**
	 * Only clears the flag; unlike requestStop it does not interrupt a sleep or wait.
	 */
	public void stopRunning() {
		_keep_running = false;
	}

	private void recordError( com.aldelix.util.Error error ) {
		_accumulator.recordError(error);
	}

	/**
	 * @throws java.lang.Throwable
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		_browser_provider.closeBrowser();
		_browser_provider.removeBrowserInstanceCloseListener(_browser_instance_close_listener);
		super.finalize();
	}

	// Interface methods
	public UserContext getUserContext() {
		return _context;
	}

	public void setUserContext(UserContext user_context) {
		_context = user_context;
	}

	public void play() {
		_pause_requested = false;
		synchronized(this) {
			// The flag is cleared before notifying, so the woken executePause loop exits.
			notify();
		}
	}

	public void abortThinkTime() {
		synchronized (this) {
			// Interrupts only while thinking; run clears the interrupt and keeps going.
			if (isThinking())
				_thread.interrupt();
		}
	}

	public boolean isStopped() {
		return !_keep_running;
	}

	public StackTraceElement[] getStackTrace() {
		return _thread.getStackTrace();
	}

	public String getCurrentStepDescription() {
		try {
			// The steps may change while the current step is read.
			Step step = getCurrentTestcaseStep();
			return step == null ? null : step.getDescription();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public Step getCurrentTestcaseStep() {
		SteppedTestcaseExecutor executor = _testcase_executor;
		if ( executor == null )
			return null;
		else
			return executor.getCurrentStep();
	}

	public void setCurrentStep(Step testcase_step) throws IllegalArgumentException, IllegalStateException {
		// Steps may be changed only while a pause is requested.
		if (!_pause_requested)
			throw new IllegalStateException("Cannot change the current step unless the VU is paused");
		if (_testcase_executor == null)
			throw new IllegalStateException("Cannot change the current step before the testcase has started");

		_testcase_executor.gotoStep(testcase_step);
	}

	public UserState getUserState() {
		return _state;
	}

	public SteppedTestcase getTestCase() {
		return _testcase;
	}

	public long getThinkWakeupTime() {
		// Not thinking (-1) reports the current time as the wakeup time.
		if (_wakeup_time > 0)
			return _wakeup_time;
		else
			return System.currentTimeMillis();
	}

	public boolean isThinking() {
		if (_wakeup_time > 0)
			return true;
		else
			return false;
	}

	public void setThinking( long millis ) {
		// Zero or a negative value ends thinking.
		if ( millis > 0 ) {
			_wakeup_time = System.currentTimeMillis() + millis;
			_listener.thinking(true);
		} else {
			_wakeup_time = -1;
			_listener.thinking(false);
		}
	}

	public void setStartupDelay(long milliseconds) {
		_startup_delay = milliseconds;
	}

	public void setArchive(ArchivedVU archive) {
		// do nothing for now.
	}

	public void requestStop() {
		_keep_running = false;
		// The interrupt breaks any sleep or pause wait, so the stop takes effect promptly.
		getThread().interrupt();
	}

	public boolean isStopping() {
		return !_keep_running;
	}

	/**
	 * Stops the VU and releases its browser and resources.
	 */
	public void stop() {
		// Runs from run's finally block. Clearing the pause flag keeps the VU from waiting again.
		_pause_requested = false;
		_keep_running = false;

		// Interactive replay reports the end of the testcase
		if (isReplayMode(ReplayMode.INTERACTIVE))
			_listener.bcEnded(true /*success*/);	

		_accumulator.userStopped(_set_def.getSetId());
		try {
			// A failed close is logged so resource cleanup and listener shutdown still happen.
			_browser_provider.closeBrowser(); // the browser may already be closed, so exceptions are only logged
		} catch (Exception e) {
			Debug.log.out("SteppedBrowserVirtualUser.stop() - error closing browser (may already be closed)", e);
		}
		_browser_resource_manager.cleanupVUResources();

		_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);


		_listener.stop();
	}

	public void dumpState(PrintWriter out, int tabs) 
	{
		// do nothing for now.
	}

	public Thread getThread() {
		return _thread;
	}

	// Is not supported for us.
	public boolean isLoopingUntilStopped() {
		return false;
	}

	/**
	 * @see com.dalvinia.trainer.playback.IVirtualUser#addVUEventListener(com.dalvinia.trainer.playback.VUEventListener)
	 */
	public void addVUEventListener(VUEventListener listener) {
		// Listeners get VU events through the dispatcher and error events through the accumulator.
		_listener_manger.addTarget(listener);
		// Don't forget to furnish the Accumulator with the Target
		_accumulator.addVUErrorListener(listener);
	}

	/**
	 * @see com.dalvinia.trainer.playback.IVirtualUser#removeVUEventListener(com.dalvinia.trainer.playback.VUEventListener)
	 */
	public void removeVUEventListener(VUEventListener listener) {
		_listener_manger.removeTarget(listener);
		// Don't forget to furnish the Accumulator with the Target
		_accumulator.removeVUErrorListener(listener);
	}

	// ===========================
	// Instance Variables
	private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
	/**
	 * Must follow _listener_manger, since field initializers run in declaration order. Each call
	 * on it goes to every added target.
	 */
	private VUEventListener _listener = (VUEventListener)MethodDispatcher.getImplementation(_listener_manger);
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

	private volatile boolean _keep_running = true;
	private volatile boolean _closing_browser_for_iteration = false;
	/**
	 * Starts true, so a new VU waits in executePause for play() before its first testcase.
	 */
	private volatile boolean _pause_requested = true;
	private long _startup_delay = 0;
	/**
	 * -1 means not thinking; a positive value is the wakeup time in epoch milliseconds.
	 */
	private long _wakeup_time = -1;

	private final BrowserInstanceCloseListener _browser_instance_close_listener;
}
