/*
 * Records a real-browser session into a stepped testcase. The recorder is normally used as a
 * single shared instance, and its constructor registers a receiver for browser-event messages.
 * setRecording(true) creates a fresh testcase builder, launches the configured browser at the
 * start URL and notifies listeners. Incoming messages are parsed into events, and while recording
 * is on they are passed, under the recorder's lock, to the builder. setRecording(false), or an
 * external close of the browser when the close monitor is enabled, finishes the recording, closes
 * the browser and notifies listeners. setBrowser must be called before each start, because closing
 * the browser clears it.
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

import java.io.File;
import java.io.IOException;

public class RealBrowserRecorder implements iRecorder
{
   private static RealBrowserRecorder INSTANCE;
   
   /**
    * Creates the instance on first call. With the debug-without-UI property set, it also starts
    * recording at once, before any browser could have been set, so no browser is launched.
    */
   public static synchronized RealBrowserRecorder getInstance()
   {
      if ( INSTANCE == null )
      {
         INSTANCE = new RealBrowserRecorder();
         if ( _debug_recorder_without_ui )
         {
            INSTANCE.start();
         }
      }
      return INSTANCE;
   }
   
   public RealBrowserRecorder()
   {
      _recording_activity_monitor = new RealBrowserConnectionMonitor();
      // Every construction adds another receiver to the integration, so building a recorder
      // outside getInstance leaves two receivers registered.
      RealBrowserIntegration.getInstance().addListener( RBIMessageType.BrowserEvent, new BrowserEventReceiver() );
   }

   @Override
   public iConnectionMonitor getMonitor()
   {
      return _recording_activity_monitor;
   }
   
   protected void start()
   {
      // A new builder on each start gives every recording its own testcase; getTestcase still
      // returns the last one after stop.
      _testcase_builder = new RealBrowserTestcaseBuilder();
      // The flag is set before the launch, so events that arrive while the start page loads are
      // already recorded.
      _is_recording = true;
      UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD_RB );
      // If the launch throws, the recording flag has already been reset and listeners never
      // receive started().
      launchBrowser();
      _listener.started();
   }
   
   private void launchBrowser()
   {
      // With no browser set, recording still starts and accepts events, but nothing is launched.
      if ( _browser == null )
      {
         return;
      }

      BrowserContext context = new BrowserContext();
      context.setReplayMode( ReplayMode.INTERACTIVE );
      context.setRecordingExtensionPath( Chrome.getBrowserExtensionLocation() );
      context.setUserProfileLocation( new File( Chrome.getRecordingProfilePath() ) );
      _instance = _browser.getBrowserInstance( context );
      
      try
      {
         _instance.getDriver().get( _start_url );
      }
      catch ( TestcaseFailure e )
      {
         // pretty unlikely
         _instance.close();
         _instance = null;
         _is_recording = false;
         throw new RuntimeException( "Unable to launch the browser for recording.", e );
      }
      
      if (SystemProperties.getInstance().isRBBrowserMonitorEnabled() )
      {
         _browser_monitor = _instance.getCloseMonitor();
         _browser_monitor.addBrowserInstanceCloseListener( new BrowserInstanceCloseListener()
         {
            @Override
            public void browserClosed( boolean externally )
            {
               // Only external closes end the recording; closeBrowser calls closingInternally
               // first, so the recorder's own close does not re-enter stop.
               if ( externally )
               {
                  stop();
               }
            }
         } );
      }
   }
   
   protected void stop()
   {
      // Holding the same lock as processEvent means no event can reach the builder after
      // finishRecording has run.
      synchronized ( this )
      {
         // A repeated stop finishes the builder only once, but closeBrowser and the stopped()
         // notification still run on every call.
         if ( _is_recording )
         {
            _testcase_builder.finishRecording();
         }
         _is_recording = false;
      }
      closeBrowser();
   }
   
   private void closeBrowser()
   {
      if ( _browser_monitor != null )
      {
         _browser_monitor.closingInternally();
         _browser_monitor = null;
      }
      // Clearing the browser means the next start launches nothing unless setBrowser is called
      // again.
      _browser = null;
      if ( _instance != null )
      {
         try
         {
            _instance.close();
         }
         catch ( Exception e )
         {
            // The error is only logged because the browser may already be gone, for example after
            // the user closed it.
            Debug.log.out( "RealBrowserRecorder.closeBrowser() - error closing browser (may already be closed)", e );
         }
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
   public void setBrowser( Browser browser )
   {
      _browser = browser;
   }
   
   public void setRecordingStartUrl( String start_url )
   {
      _start_url = start_url;
   }

   @Override
   public void setRecording( boolean record )
   {
      if ( record )
      {
         // Starting twice throws, while stopping when nothing is recording is allowed and still
         // closes and notifies.
         if ( _is_recording )
         {
            throw new IllegalStateException( "Recorder is already started" );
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
      if ( _testcase_builder == null )
      {
         return null;
      }
      return _testcase_builder.getTestcase();
   }

   @Override
   public void setRepository( Repository repository )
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
   
   public void setRecorderURL( String url )
   {
      _recording_url = url;
   }
   
   // synchronized because events may arrive on any thread
   public synchronized void processEvent( RecordedBrowserEvent event )
   {
      // The flag is checked again under the lock, because the receiver reads it without locking
      // and stop may run in between.
      if ( _is_recording )
      {
         _testcase_builder.processEvent( event );
      }
   }
   
   public void addListener( RealBrowserRecorderListener listener )
   {
      _listener_manager.addTarget( listener );
   }

   class BrowserEventReceiver implements RealBrowserMessageHandler
   {
      @Override
      public RBIMessageResponse processEvent( String path, String content )
      {
         if ( _debug_events )
         {
            Debug.log.out( "BrowserEventReceiver.processEvent():\n" + content );
         }

         // The flag is set on the first message of any kind, even one that arrives while not
         // recording or fails to parse.
         if ( !_recording_health.getHealthFlags().contains( RecordingHealth.Flags.ANY_TRAFFIC_RECORDED ) )
         {
            _recording_health.getHealthFlags().add( RecordingHealth.Flags.ANY_TRAFFIC_RECORDED );
         }

         RecordedBrowserEvent event;
         try
         {
            event = RecordedBrowserEvent.parseEvent( content );
         }
         catch ( IOException e )
         {
            Debug.log.out( "BrowserEventReceiver.processEvent() cannot parse the event: \n" + content + "\n", e );
            // A parse failure answers FAIL; every parsed message answers OK, even when it is
            // dropped because recording is off.
            return new RBIMessageResponse( "FAIL" );
         }
         
         if ( _is_recording )
         {
            RealBrowserRecorder.this.processEvent( event );
         }
         
         return new RBIMessageResponse( "OK" );
      }
   }

   // instance properties
   private boolean _is_recording = false;
   private Browser _browser;
   private BrowserInstance _instance;
   private BrowserInstanceCloseMonitor _browser_monitor;
   private String _start_url;
   private Repository _repository;
   private String _recording_url;
   private iConnectionMonitor _recording_activity_monitor;
   private RecordingHealth _recording_health = new RecordingHealth();
   private RealBrowserTestcaseBuilder _testcase_builder;
   /**
    * Calls made on _listener are dispatched to every listener added through addListener.
    */
   private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher( RealBrowserRecorderListener.class );
   private final RealBrowserRecorderListener _listener = (RealBrowserRecorderListener) MethodDispatcher.getImplementation( _listener_manager );
   
   // static properties
   protected static boolean _debug_events = DebugProperties.getDebugState( "RealBrowserRecorder.events" );
   protected static boolean _debug_recorder_without_ui = DebugProperties.getDebugState( "RealBrowserRecorder.debug_without_ui" );
}
