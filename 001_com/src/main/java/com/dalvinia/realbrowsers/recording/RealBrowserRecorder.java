/*
 * Runs a real-browser recording session as a process-wide singleton. Starting makes a new testcase
 * builder, turns recording on, opens the set browser at the start url with the recording extension
 * and notifies listeners. Browser events come in as BrowserEvent messages, and the inner receiver
 * parses each one and passes it to the builder while recording is on. Stopping makes the builder
 * finish, then closes the browser and notifies listeners. Closing clears the browser, so
 * setBrowser must be called again before each start.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.browser.Browser;
import com.aldelix.browser.Chrome;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.RecordingHealth;
import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.aldelix.trainer.recorder.iRecorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;

public class RealBrowserRecorder implements iRecorder
{
	private boolean _is_recording = false;
	private Browser _browser;
	private BrowserInstance _instance;
	private BrowserInstanceCloseMonitor _browser_monitor;
	private String _start_url; //the url opened in the browser when recording starts
	private Repository _repository;
	private RealBrowserTestcaseBuilder _testcase_builder;
	private String _recording_url;
	private iConnectionMonitor _recording_activity_monitor;
	/**
	 * The receiver sets ANY_TRAFFIC_RECORDED here on the first message, even when parsing fails or
	 * recording is off.
	 */
	private RecordingHealth _recording_health = new RecordingHealth();
	
	private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(RealBrowserRecorderListener.class);
    /**
     * Calls on this proxy are passed by the dispatcher to the listeners registered through
     * addListener.
     */
    private final RealBrowserRecorderListener _listener = (RealBrowserRecorderListener)MethodDispatcher.getImplementation(_listener_manager);
    protected static boolean _debug_events = DebugProperties.getDebugState("RealBrowserRecorder.events");
    protected static boolean _debug_recorder_without_ui = DebugProperties.getDebugState("RealBrowserRecorder.debug_without_ui");

    private static RealBrowserRecorder INSTANCE;
    
    /**
     * Creates the instance on first use; with the debug_without_ui debug property on, recording
     * starts at once.
     */
    public static synchronized RealBrowserRecorder getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new RealBrowserRecorder();
            if (_debug_recorder_without_ui )
            {
                INSTANCE.start();
            }
        }
        return INSTANCE;
    }
    
	public RealBrowserRecorder() 
	{
		_recording_activity_monitor = new RealBrowserConnectionMonitor();
		// The activity monitor and this receiver both subscribe to BrowserEvent messages, so one
		// message counts as activity and is also offered to the builder.
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.BrowserEvent, new BrowserEventReceiver());
	}

	@Override
	public iConnectionMonitor getMonitor()
	{
		return _recording_activity_monitor;
	}

	protected void start()
	{
		// A new builder for each start, so getTestcase afterwards returns only this session's
		// testcase.
		_testcase_builder = new RealBrowserTestcaseBuilder();
		_is_recording = true;
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_RECORD_RB);
		launchBrowser();
		_listener.started();
	}

    private void launchBrowser()
    {
        // With no browser set, start still turns recording on and notifies listeners; only the
        // launch is skipped.
        if (_browser == null) return;
		BrowserContext context = new BrowserContext();
		context.setReplayMode(ReplayMode.UNATTENDED);
		context.setRecordingExtensionPath(Chrome.getBrowserExtensionLocation());
		_instance = _browser.getBrowserInstance(context);
		try
		{
			// If the start url fails to load, the new instance is closed and recording is turned
			// off before the failure is rethrown unchecked, so start skips the listener
			// notification.
			_instance.getDriver().get(_start_url);
		}
		catch (TestcaseFailure e)
		{
			_instance.close();
			_instance = null;
			_is_recording = false;
			throw new RuntimeException("Unable to launch the browser for recording.", e);
		}
		// The close monitor is attached only when the system property allows it, and its listener
		// stops recording only on a startup failure, not on a normal close.
		if(SystemProperties.getInstance().isRBBrowserMonitorEnabled())
		{
			_browser_monitor = _instance.getCloseMonitor();
			_browser_monitor.addBrowserInstanceCloseListener(new BrowserInstanceCloseListener()
			{
				@Override
				public void browserClosed (boolean startup_failure)
				{
					if (startup_failure)
					{
						RealBrowserRecorder.this.stop();
					}
				}
			});
		}
    }
	
	protected void stop()
	{
		// Shares its lock with processEvent, so once finishRecording runs and the flag drops, no
		// further event reaches the builder.
		synchronized (this)
		{
			if (_is_recording)
			{
				_testcase_builder.finishRecording();
			}
			_is_recording = false;
		}
		closeBrowser();
	}
	
	private void closeBrowser()
	{
		if (_browser_monitor != null)
		{
			_browser_monitor.closingInternally();
			_browser_monitor = null;
		}
		// Cleared here, so the next start launches nothing until setBrowser is called again.
		_browser = null;
		if (_instance != null)
		{
			_instance.close();
			_instance = null;
		}
		_listener.stopped();
	}

	
	@Override
	public boolean getRecording()
	{
		return _is_recording;
	}

	@Override
	public RecordingHealth getRecordingHealthInfo()
	{
		return _recording_health;
	}

	@Override
	public Browser getBrowser()
	{
		return _browser;
	}

	@Override
	public void setBrowser(Browser browser)
	{
		_browser = browser;
	}
    public void setRecordingStartUrl(String start_url)
    {
        _start_url = start_url;
    }
	@Override
	public void setRecording(boolean recording)
	{
		// Starting twice throws; stopping when already stopped still closes the browser and
		// notifies listeners.
		if (recording)
		{
			if (_is_recording)
			{
				throw new IllegalStateException("Recorder is already started");
			}
			start();
		}
		else
		{
			stop();
		}
	}

	public SteppedTestcase getTestcase()
	{
		// Null before the first start.
		if (_testcase_builder == null) return null;
		return _testcase_builder.getTestcase();
	}

	@Override
	public void setRepository(Repository repository)
	{
		_repository = repository;
	}

	@Override
	public Repository getRepository()
	{
		return _repository;
	}

	public String getRecorderURL()
	{
		return _recording_url;
	}

	public void setRecorderURL(String recorder_url)
	{
		_recording_url = recorder_url;
	}

	class BrowserEventReceiver implements RealBrowserMessageHandler
	{
		@Override
		public RBIMessageResponse processEvent(String request_string, String payload)
		{
		    if (_debug_events)
		    {
		        Debug.log.out("BrowserEventReceiver.processEvent():\n" + payload);
		    }
			if (!_recording_health.getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED))
			{
				_recording_health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
			}
			RecordedBrowserEvent browser_event;
			try
			{
				 // An unparsable payload answers FAIL; otherwise OK is returned whether or not
				 // recording used the event.
				 browser_event = RecordedBrowserEvent.parseEvent(payload);
			}
			catch (IOException e)
			{
				Debug.log.out("BrowserEventReceiver.processEvent() cannot parse the event: \n" + payload +"\n", e);
				return new RBIMessageResponse("FAIL");
			}

			if (_is_recording)
			{ 
	            RealBrowserRecorder.this.processEvent(browser_event);
			}
			return new RBIMessageResponse("OK");
		}
	}
    /**
     * Synchronized with stop, so the builder is never fed an event after finishRecording.
     */
    public synchronized void processEvent(RecordedBrowserEvent browser_event)
    {
        if (_is_recording) _testcase_builder.processEvent(browser_event);
    }
	public void addListener(RealBrowserRecorderListener listener)
	{
		_listener_manager.addTarget(listener);		
	}
}
