package com.dalvinia.plugin.wpicore.browser;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserLaunchContext;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.IEStubProxifier;
import com.aldelix.browser.InternetExplorer;
import com.aldelix.browser.WindowsProxySettings;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.plugin.wpicore.SavedBrowserConfig;
import com.dalvinia.plugin.wpicore.dialogs.DialogUtils;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.inet.WinInetOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

import peltanor.SetProxy;

/**
 * Coordinates browser launches and proxy configuration changes, serializing them
 * so that browser settings are applied and restored one launch at a time.
 */
public class BrowserLaunchSynchronizer {
	
	/**
	 * Launch the given browser proxied through the given recorder.
	 * @param recorder Recorder whose proxy ports the browser will use.
	 * @return the thread doing the work.
	 */
	public static synchronized Thread configureAndLaunchBrowser(Browser browser_config, Recorder recorder) {
		final BrowserProxySettings recording_settings = createSettingsForRecorder(browser_config, recorder);
		final BrowserLauncher launcher;
		// Stubs are used only when the property is on, the browser is Internet Explorer and stubs
		// are supported. Otherwise the browser's own settings are changed.
		if (SystemProperties.getInstance().useProxyStubsForLaunchedBrowsers() && 
			browser_config instanceof InternetExplorer && 
			IEStubProxifier.isSupported()) {
			launcher = new StubBrowserLauncher((InternetExplorer)browser_config, recording_settings, recorder);
		} else {
			launcher = new BrowserLauncher(browser_config, recording_settings, recorder);
		}
		// Only recorder launches are tracked here. Widget proxifiers cannot be cancelled or waited
		// on through this field.
		return _last_browser_launch = startProxifier(launcher, Thread.NORM_PRIORITY);
	}

	/**
	 * Apply configuration settings which make WPI the application's proxy server at startup and 
	 * during the application's operation.  
	 * @return true if IE proxy stubs are applied, false if no action is taken. 
	 * @throws Exception if settings were supported but unable to be applied.
	 */
	public static boolean applySettingsForInProcessBrowser(MultiProtocolServer server) throws Exception {
		final Browser default_browser = BrowserConfigurationManager.getInstance().getSystemDefaultBrowser();
		if ((default_browser instanceof InternetExplorer) && IEStubProxifier.isSupported()) {
			final BrowserProxySettings settings_for_content_view = createSettingsForContentView(server);
			ApplicationStartupProxifier configurator = new ApplicationStartupProxifier((InternetExplorer)default_browser, settings_for_content_view);
			// This is the same lock as the launch threads, so startup proxification does not
			// overlap a launch.
			synchronized (BrowserProxifier.class) {
				configurator.prepareProxySettings();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Apply the system default browser's configuration to an embedded widget.
	 * 
	 * @param embedded_browser Widget being proxified.
	 * @param listener Who needs to know something happened?
	 */
	public static void performDefaultEmbeddedBrowserConfiguration(
			final org.eclipse.swt.browser.Browser embedded_browser, BrowserLaunchListener listener, MultiProtocolServer server) {
		final Browser default_browser = BrowserConfigurationManager.getInstance().getSystemDefaultBrowser();
		final BrowserProxySettings settings_for_content_view = createSettingsForContentView(server);
		performEmbeddedBrowserConfiguration(new WidgetProxifier(default_browser, settings_for_content_view, embedded_browser, listener));
	}
	
	/**
	 * Proxify the widget using IE stubs.
	 * @param embedded_browser Widget being proxified.
	 * @param listener Who needs to know something happened?
	 * @throws ClassCastException if the system default browser is not IE.
	 */
	public static void performEmbeddedBrowserConfiguration(
			final org.eclipse.swt.browser.Browser embedded_browser, BrowserLaunchListener listener, MultiProtocolServer server) {
		// This cast throws ClassCastException when the system default browser is not Internet
		// Explorer.
		final WidgetProxifier widget_proxifier = new WidgetStubConfigurator(
				(InternetExplorer)BrowserConfigurationManager.getInstance().getSystemDefaultBrowser(), 
				createSettingsForContentView(server), 
				embedded_browser, 
				listener);
		performEmbeddedBrowserConfiguration(widget_proxifier);
	}


	/**
	 * Run the configuration of an embedded browser at low priority.
	 * @param widget_proxifier Worker thread configuring some kind of content viewer.
	 */
	private static void performEmbeddedBrowserConfiguration(BrowserProxifier widget_proxifier) {
		// With NORM_PRIORITY at 5, widget configuration runs at priority 2.
		startProxifier(widget_proxifier, Thread.NORM_PRIORITY - 3);
	}
	

	/**
	 * Interrupt the most recently started browser launch, if any.
	 */
	public static synchronized void cancelLastBrowserLaunch() {
		if (_last_browser_launch != null) {
			// A thread that is not yet past the interrupt check leaves settings untouched. A
			// thread waiting on the browser goes to browserForcefullyTerminated.
			_last_browser_launch.interrupt();
			// Cleared so addListenerIfBrowserWindowOpen rejects listeners from this point on.
			_last_browser_launch = null;
		}
	}
	
	/**
	 * Start a thread to run the given proxifier.
	 * @param proxifier Proxification thread.
	 * @param priority Thread priority.
	 * @return the started thread.
	 */
	private static synchronized Thread startProxifier(BrowserProxifier proxifier, int priority) {
		final Thread th = new Thread(_launchers, proxifier, proxifier.getOperationDescription());
		th.setPriority(priority);
		th.start();
		return th;
	}
	
	/**
	 * Create proxy settings pointing at a local proxy.
	 * @param assigned_http_port Port assigned to the local HTTP proxy.
	 * @param assigned_https_port Port assigned to the local HTTPS proxy.
	 * @return New settings to use in proxifying a browser.
	 */
	private static BrowserProxySettings createSettingsForInternalProxy(int assigned_http_port, int assigned_https_port) {
		final BrowserProxySettings result = new BrowserProxySettings();
		result.setProxy("http", "127.0.0.1", assigned_http_port);
		result.setProxy("https", "127.0.0.1", assigned_https_port);
		// With an empty exception list, every host goes through the local proxy.
		result.setProxyExceptions(new ArrayList<String>());
		result.setUserConfigurationScope(true);
		result.setHttpVersion11(true);
		return result;
	}
	
	/**
	 * Create proxy settings for browsers used in the WPI content viewers.
	 * @return Settings pointing at the given server's ports.
	 */
	private static BrowserProxySettings createSettingsForContentView(MultiProtocolServer server) {
		final BrowserProxySettings result = createSettingsForInternalProxy(server.getHttpPort(), server.getHttpsPort());
		result.setProxyHttpVersion11(true);
		result.setPageRefresh(true);
		return result;
	}
	
	/**
	 * Create proxy settings pointing at the {@link Recorder}'s ports, keeping the page refresh
	 * and HTTP version preferences of the browser's original settings.
	 */
	private static BrowserProxySettings createSettingsForRecorder(Browser browser_config, Recorder recorder) {
		final BrowserProxySettings recording_settings = createSettingsForInternalProxy(recorder.getHttpPort(), recorder.getHttpsPort());
		final BrowserProxySettings original_settings = browser_config.getOriginalProxySettings();
		// The page refresh and HTTP version preferences are copied only when originals were read.
		// Otherwise the values from createSettingsForInternalProxy are kept.
		if (original_settings != null) {
			recording_settings.copyPageRefresh(original_settings);
			recording_settings.setProxyHttpVersion11(original_settings.willUseHttpVersion11());
		}
		return recording_settings;
	}

	/**
	 * The application is exiting, so interrupt and wait for any browser launches,
	 * then restore the settings applied at startup.
	 * @throws InterruptedException caused by {@link Thread#join()}
	 */
	public static synchronized void shutDown() throws InterruptedException {
		try {
			// The array is sized from the active count. Threads beyond that count, or started
			// after it was taken, are not joined.
			final int thread_count = _launchers.activeCount();
			if (thread_count > 0) {
				// The interrupt makes threads that are waiting on a browser stop, so the joins
				// below can finish.
				_launchers.interrupt();
				final Thread[] thread_wrapper = new Thread[thread_count];
				for (int x = _launchers.enumerate(thread_wrapper) - 1; x >= 0; --x) {
					thread_wrapper[x].join();
					thread_wrapper[x] = null;
				}
			}
		} finally {
			// After the group is destroyed, starting a launch thread in it fails, so no launch can
			// begin after shutdown.
			_launchers.destroy();
		}
		synchronized (BrowserProxifier.class) {
			if (BrowserProxifier._startup_proxifier != null) {
				try {
					BrowserProxifier._startup_proxifier.restoreProxySettings();
				} catch (Exception ex) {
					Debug.log.out("BrowserLaunchSynchronizer.shutdown() unable to restore proxy settings", ex);
					// On success restoreProxySettings clears the registration itself. On failure
					// it is dropped here so it is not used again.
					BrowserProxifier._startup_proxifier = null;
				}
			}
		}
	}
	
	/**
	 * Stop notification requests.
	 * @param listener Which listener wants to stop being notified of browser progress?
	 */
	public static void removeListener(BrowserWindowListener listener) {
		_browser_window_target.removeTarget(listener);
	}
	
	/**
	 * Request notifications when a browser opens and closes.
	 * @param listener What classes will need to know?
	 */
	public static void addListener(BrowserWindowListener listener) {
		_browser_window_target.addTarget(listener);
	}

	/**
	 * Request notification of browser window events only if the last launched browser
	 * is still being handled.
	 * @param listener Listener to add.
	 * @return true if the listener was added.
	 */
	public static synchronized boolean addListenerIfBrowserWindowOpen(
			BrowserWindowListener listener) {
		// A finished launch thread means the window was already closed, so the listener would
		// never be notified.
		if (_last_browser_launch != null && _last_browser_launch.isAlive()) {
			_browser_window_target.addTarget(listener);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Dispatches browser window notifications to the registered listeners.
	 */
	private static final MethodDispatcher _browser_window_target = new ConcurrentMethodDispatcher(BrowserWindowListener.class);	
	/**
	 * Calling this proxy forwards the call to every listener registered with the dispatcher.
	 */
	final static BrowserWindowListener _browser_listener = (BrowserWindowListener)MethodDispatcher.getImplementation(_browser_window_target);
	
	/**
	 * Thread group holding all launch threads.
	 */
	private final static ThreadGroup _launchers = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "BrowserLaunchers");
	
	/**
	 * Most recent launch thread, kept so it can be cancelled.
	 */
	private static Thread _last_browser_launch = null;

	/**
	 * Maximum time to wait for a browser launch, taken from the configured launch timeout.
	 */
	public static final long MAX_LAUNCH_WAIT_MS = SystemProperties.getInstance().getBrowserLaunchTimeout().toMilliSeconds();
	
	/**
	 * The base flags supported by {@link BrowserProxifier#checkAndRefresh(int)}
	 */
	public final static int SETTINGS_PROXIFIED = 1;
	public final static int SETTINGS_RESTORED = 1 << 1;
	public final static int WINDOW_CLOSED = 1 << 2;
	/**
	 * This must stay the highest base flag. The per-context shift of three bits in checkAndRefresh
	 * assumes every flag fits below 1 << 3.
	 */
	public final static int MAX_SETTING_FLAG = 1 << 2;
	
	/**
	 * Generalizes the task of configuring a browser and waiting for it to return.
	 */
	public static abstract class BrowserProxifier implements Runnable {
		
		/**
		 * Bundle all the ingredients for doing something in a proxy configured environment.
		 * @param browser Target browser.
		 * @param settings Proxy settings to apply.
		 * @param context Context in which the browser is used.
		 */
		protected BrowserProxifier(Browser browser, 
									BrowserProxySettings settings,
									BrowserLaunchContext context) {
			// Any null argument is rejected before a field is assigned.
			if (browser == null | settings == null | context == null) { 
				throw new NullPointerException();
			}
			_browser = browser;
			_recording_settings = settings;
			_launch_context = context;
			// This runs from the base constructor, before subclass fields are initialized.
			// Overrides may only use the fields assigned above or global state.
			_clear_browser_cache = clearBrowserCache();
		}
		
		final protected Browser _browser;
	
		/** 
		 * Browser settings before proxification, restored afterwards.
		 */
		protected BrowserProxySettings _original_settings = null;
		
		/** Master list of the new settings this configurator applies */
		final protected BrowserProxySettings _recording_settings;	
		
		/** 
		 * Backup of the original settings, cleared once they are restored.
		 */
		private SavedBrowserConfig _saved_config = null;
		
		/** Result of {@link #clearBrowserCache()}, determined at construction */
		private final boolean _clear_browser_cache;
		
		final protected BrowserLaunchContext _launch_context;
				
		/**
		 * Hook for subclasses to handle cache cleaning.  
		 * Called in constructor.
		 * @return true if the browser's cache should be cleared before launching.
		 */
		protected abstract boolean clearBrowserCache();
		
		/**
		 * Name the thread according to who it serves.
		 */
		String getOperationDescription() {
			return _browser.getName() + ' ' + getClass().getSimpleName() + " from " + _recording_settings.getProxyProtocols();
		}
		
		/** Logs unexpected errors while launching browsers. */
		@Override
		public final void run() {
			// Failures end the thread and are only logged. Callers get no error back.
			try {
				proxifyBrowser();
			} catch (Exception throwable_from_jobs) {
				Debug.log.out("BrowserLaunchSynchronizer: failed launching browser - ", throwable_from_jobs);
			}
		}
		
		/**
		 * Manage synchronization and ensure settings are restored back out.
		 */
		protected void proxifyBrowser() throws Exception {
			// This lock serializes every apply/restore cycle. applySettingsForInProcessBrowser and
			// shutDown take the same lock, so settings from two proxifiers never overlap.
			synchronized (BrowserProxifier.class) {
				// This also clears the interrupt flag. A launch cancelled before it got the lock
				// returns without touching any settings.
				if (Thread.interrupted()) {
					return;				// Launch was cancelled.
				}
				prepareForLaunch();
				try {
					pushBrowser();
				} finally {
					// Settings are restored even when the launch throws. If prepareForLaunch
					// throws, prepareProxySettings has already backed itself out.
					restoreProxySettings();
				}
			}
		}	
		
		/**
		 * Determine the original settings and back them up.  If the startup proxifier already
		 * configured this browser, its settings are treated as the originals.
		 */
		private void setAndSaveOriginalProxySettings() throws Exception {
			// When the startup proxifier already configured this browser, its recording settings
			// count as the originals. Restoring then puts the startup proxification back, and no
			// backup file is written.
			_app_proxifier_pending = _startup_proxifier != null && _startup_proxifier._browser.equals(_browser);
			if (_app_proxifier_pending) {
				_original_settings = _startup_proxifier._recording_settings;
			} else {
				_browser.reinitializeOriginalProxySettings();
				_original_settings = _browser.getOriginalProxySettings();
				_saved_config = new SavedBrowserConfig();
				_saved_config.setBrowser(_browser.getName(), _original_settings);
				try {
					// The backup on disk is best effort. A write failure is only logged, and the
					// launch still goes ahead.
					_saved_config.save();
				} catch (IOException io_failure) {
					Debug.log.out("BrowserLaunchSynchronizer: failed backing up browser proxy settings", io_failure);
				}
			}
		}
		
		protected void prepareProxySettings() throws Exception {
			setAndSaveOriginalProxySettings();
			if (_debug_progress) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - Original settings are:\n" +
						_original_settings);
			}
			_browser.setProxySettings(_recording_settings);
			try {
				// If saving or refreshing fails, the changed settings are backed out before the
				// original exception is rethrown. A failure during that back-out is only logged.
				saveApplicableSettings();
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - New settings should be:\n" +
							_recording_settings);
				}
				checkAndRefresh(SETTINGS_PROXIFIED);
			} catch (Exception ex) {
				try {
					restoreProxySettings();
				} catch (Exception inner_ex) {
					Debug.log.out("BrowserLaunchSynchronizer: failure while backing out proxification", inner_ex);
				}
				throw ex;
			}
		}
		
		/**
		 * Hook for overriders to use to save settings which they configure outside the
		 * scope of BrowserProxySettings.
		 */
		protected void saveApplicableSettings() throws Exception {
			_browser.setCurrentProxySettings(_launch_context);
		}
		
		/** Setup for the launch operation */
		protected void prepareForLaunch() throws Exception {
			prepareProxySettings();
			clearCache();
		}
		
		/**
		 * Clear the browser cache if requested.
		 */
		protected void clearCache() {
			if (_clear_browser_cache) {
				_browser.clearCache();
			}
		}
		
		/**
		 * Guts of the launch operation
		 */
		protected abstract void pushBrowser() throws Exception;
		
		/**
		 * Reset the browser settings.
		 */ 
		protected void restoreProxySettings() throws Exception {
			_browser.setProxySettings(_original_settings);
			saveApplicableSettings();
			if (_debug_progress) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.restoreProxySettings() - restoring original settings.");
			}
			if (_saved_config != null) {
				try {
					// The backup is emptied only after the originals were applied and saved again.
					_saved_config.saveEmpty();
				} catch (IOException e) {
					Debug.log.out("BrowserLaunchSynchronizer: error cleaning up saved browser config", e);
				}
			}
			checkAndRefresh(SETTINGS_RESTORED);
		}
		
		/**
		 * Notify Internet Explorer of a configuration change if the refresh flags enable
		 * the given event for this launch context.
		 * @param refresh_code One of the base setting flags.
		 * @return the refresh flags acted upon, or 0 if no notification was sent.
		 */
		protected int checkAndRefresh(int refresh_code) {
			// Only Internet Explorer is notified of setting changes. Other browsers always get 0.
			if (!(_browser instanceof InternetExplorer)) {
				return 0;
			}
			// Each launch context owns three bits of REFRESH_FLAGS, since the largest base flag is
			// 1 << 2. A context with ordinal 1 moves SETTINGS_RESTORED (2) to 2 << 3 = 16, and the
			// mask keeps it only if that context wants that refresh.
			int refresh_type = ((refresh_code << (_launch_context.ordinal() * 3)) & REFRESH_FLAGS);
			if (refresh_type != 0) {
				try {
					WinInetOptions.notifySettingsChanged();
				} catch (IOException io_failure) {
					Debug.log.out("Error notifying browser of proxy change: ", io_failure);
					// Returning 0 tells WidgetProxifier not to clear the flag, so the refresh is
					// tried again next time.
					refresh_type = 0;
				}
			}
			return refresh_type;
		}
		
		/**
		 * The proxifier whose settings were applied at application startup, if any.
		 */
		static ApplicationStartupProxifier _startup_proxifier = null;
		
		/**
		 * True when the startup proxifier has already configured this browser.
		 */
		protected boolean _app_proxifier_pending;
	}
	
	/**
	 * Worker thread which launches the browser.
	 */
	static class BrowserLauncher extends BrowserProxifier {
		
		protected BrowserLauncher(Browser browser, 
						BrowserProxySettings settings,
						Recorder recorder) {
			super(browser, settings, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
			if (recorder == null)
				throw new NullPointerException();
			_recorder = recorder;
		}

		/** Process of the launched browser, if one is being waited on. */
		protected Process _proc = null;
		
		/** The recorder the browser is proxied through. */
		private final Recorder _recorder;

		/**
		 * Launch the browser, and clean up the environment once it's been closed
		 * or the recording has ended.
		 */
		@Override
		protected void proxifyBrowser() throws Exception {
			// The base class holds the proxifier lock only for the launch itself. The wait below
			// runs outside it, so other launches and restores can proceed while the browser is
			// open.
			super.proxifyBrowser();
			// _proc is null when the launch was cancelled, when the process was already waited on
			// while proxified, or when displayURL gave no process.
			if (_proc == null)
				return;
			try {
				if (_browser.getContinueRecordingAfterProcessExit()) {
					_recorder.waitUntilEndOfRecording();
				} else {
					waitForBrowserTermination();
				}
			} catch (InterruptedException intr_xcptn) {
				browserForcefullyTerminated();
			}
			// Settings were already restored in the base class. This compares what is in effect
			// now against the originals to catch changes made while the browser ran.
			checkAndRestoreProxySettings();
			synchronized (BrowserProxifier.class) {
				checkAndRefresh(WINDOW_CLOSED);
			}
			_browser_listener.browserWindowClosed(_browser);
		}
		
		/**
		 * Blocks until the browser terminates, then stops any recording in progress.
		 */
		protected void waitForBrowserTermination() throws InterruptedException {
			final int exit_code = _proc.waitFor();
			// A non-zero exit code is logged even when debugging is off.
			if (_debug_progress || exit_code != 0) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserLauncher.proxifyBrowser() - browser terminated with exit code " + exit_code);
			}
			if (_recorder.getRecording()) {
				// This runs on a launch thread, so StopAction is posted to the display thread.
				AsyncUpdater.getInstance().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						new StopAction().run(null);
					}
				});
			}
		}
		
		/** Hook called when waiting on the browser is interrupted. */
		protected void browserForcefullyTerminated() {}
		
		/**
		 * If the proxy settings were changed while the browser ran, ask the user whether
		 * the original settings should be restored.
		 */
		protected void checkAndRestoreProxySettings() {
			try {
				BrowserProxySettings latest_settings;
				synchronized (BrowserProxifier.class) {
					_browser.reinitializeOriginalProxySettings();
					latest_settings = _browser.getOriginalProxySettings();
					if (BrowserProxySettings.equivilentSettings(latest_settings, _original_settings)) {
						return;
					}
				}
			} catch (Exception read_throable_thing) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserLauncher - unable to reload browser proxy settings", read_throable_thing);
				return;
			}
			// The question is asked outside any lock, so waiting on the user does not block other
			// launches.
			final boolean do_it_or_not = DialogUtils.syncExecQuestion(null, 
					TextFactory.getText("BrowserLaunchSynchronizer.settings_changed_title"), 
					TextFactory.getText("BrowserLaunchSynchronizer.settings_changed_message"));
			if (!do_it_or_not)
				return;
			try {
				synchronized (BrowserProxifier.class) {
					restoreProxySettings();
				}
			} catch (Exception error_changing_settings) {
				MessageDialogUpdate.openErrorInActiveWindow(null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore",
						IStatus.OK, TextFactory.getText("BrowserLaunchSynchronizer.settings_restoration_failed"), error_changing_settings));
			}
		}
		
		/**
		 * As required by superclass, redirects call on to {@link Browser#getClearCache()}.
		 */
		@Override
		protected boolean clearBrowserCache() {
			return _browser.getClearCache();
		}
		
		@Override
		protected void prepareForLaunch() throws Exception {
			super.prepareForLaunch();
			// Cookies are cleared after the proxy settings are applied and the cache is cleared.
			if (_browser.getClearCookies()) {
				_browser.clearCookies();
			}
		}

		@Override
		/**
		 * Launch the proxified browser.  Either waits for it to finish while proxified, or waits
		 * until the browser opens its first connection to the recorder or the launch times out.
		 */
		protected void pushBrowser() throws Exception {
			if (SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated()) {
				launchBrowser();
				try {
					if (_browser.getContinueRecordingAfterProcessExit()) {
						_recorder.waitUntilEndOfRecording();
					} else if (_proc != null) {
						waitForBrowserTermination();
					}
				} catch (InterruptedException intr_xcptn) {
					browserForcefullyTerminated();
				}
				// Cleared so proxifyBrowser does not wait a second time after the settings are
				// restored.
				_proc = null;
				_browser_listener.browserWindowClosed(_browser);
			} else {
				class BrowserReadySynchronizer implements ConnectionListener {
					public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {}
					public void connectionInitiated(ChannelConnectionHandler handler) {}
					public synchronized void connectionOpened(ChannelConnectionHandler handler) {
						notifyAll();
					}
				}
				
				final BrowserReadySynchronizer notifier = new BrowserReadySynchronizer();
				// The listener is registered before the launch so the first connection cannot be
				// missed. It is removed in every case.
				_recorder.addConnectionListener(notifier);
				try {
					// connectionOpened synchronizes on the same notifier. Its notifyAll cannot run
					// until wait releases the monitor, so an early connection still wakes this
					// thread. The wait ends on the first connection or after MAX_LAUNCH_WAIT_MS,
					// whichever comes first.
					synchronized (notifier) {
						launchBrowser();
						notifier.wait(MAX_LAUNCH_WAIT_MS);	// until the first connection opens
					}
				} finally {
					_recorder.removeConnectionListener(notifier);
				}						
			}
		}

		/** Launch the browser and send out notifications */
		protected void launchBrowser() throws IOException {
			_proc = _browser.displayURL(SystemProperties.getInstance().getDiagnosticPageURL(), _launch_context);
			_browser_listener.browserWindowOpened(_browser);
		}
	}
	
	/**
	 * Tools for configuring and deproxifying browsers which fill widgets.
	 */
	static class WidgetProxifier extends BrowserProxifier {
		
		/**
		 * Bundle the pieces needed to configure an embedded browser.
		 * @param browser Data container with proxy settings information.
		 * @param settings Proxification directions for the browser.
		 * @param embedded_browser Widget receiving proxy treatment.
		 * @param listener Told whether the configuration succeeded or failed.
		 * @throws NullPointerException if the widget or the listener is null.
		 */
		WidgetProxifier(Browser browser, 
				BrowserProxySettings settings, 
				org.eclipse.swt.browser.Browser embedded_browser,
				BrowserLaunchListener listener) {
			super(browser, settings, BrowserLaunchContext.EMBEDDED_CONTROL);
			if (embedded_browser == null | listener == null)
				throw new NullPointerException();
			_embedded_browser = embedded_browser;
			_listener = listener;
		}
		
		/** Embedded browser widget being configured */
		final org.eclipse.swt.browser.Browser _embedded_browser;
		
		/** Let the listener know the show's over */
		BrowserLaunchListener _listener;
		
		/** 
		 * Set once the widget has reached the init page.
		 */
		boolean _success = false;

		/**
		 * Watches the widget's navigation and wakes the waiting thread once the
		 * init page has been reached.
		 */
		class WidgetMonitor implements LocationListener, ProgressListener {
		

			synchronized private boolean checkSuccess(String location) {
				boolean success = location.contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName());
				if (success) {
					// The listeners are removed once the init page is reached, so later navigation
					// is no longer vetoed.
					_embedded_browser.removeLocationListener(this);
					_embedded_browser.removeProgressListener(this);
					_listener.browserLaunchComplete();
					// set flag and wake the thread waiting in pushBrowser()
					WidgetProxifier.this._success = true;
					notifyAll();
				}
				return success;
			}
			
			public void changed(LocationEvent event) {
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - location changed to " + event.location);
				}
				if (checkSuccess(event.location)) {
					if (_debug_progress) {
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - embedded browser configuration successful.");
					}
				} else {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - ignoring navigation to " + event.location);
				}
			}

			public void changing(LocationEvent event) {
				if (_debug_progress)
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - location changing to " + event.location);
				
				// Until configuration completes, any navigation other than the init page (matched
				// as a substring) is cancelled.
				if (event.location.contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName())) {
					event.doit = true;
					if (_debug_progress)
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - approved navigation to " + event.location);
				} else {
					event.doit = false;
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - received unexpected navigation to " + event.location);
				}
			}

			public void changed(ProgressEvent event) {
				if (_debug_progress) {
					final StringBuilder progress_message = new StringBuilder("BrowserLaunchSynchronizer$WidgetProxifier").append( ".changed(PE) progress is ");
					progress_message.append(event.current).append(" of ").append(event.total).append(" for URL ").append(((org.eclipse.swt.browser.Browser)event.widget).getUrl());
					Debug.log.out(progress_message.toString());
				}
			}

			public void completed(ProgressEvent event) {
				if (checkSuccess(((org.eclipse.swt.browser.Browser)event.widget).getUrl())) {
					if (_debug_progress)
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) - embedded browser configuration successful.");
				} else {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) for unrecognized URL " + 
										(((org.eclipse.swt.browser.Browser)event.widget).getUrl()));
				}
			}
		}

		@Override
		protected void pushBrowser() throws Exception {
			final WidgetMonitor notifier = new WidgetMonitor();
			// checkSuccess synchronizes on this monitor, and the UI runnable cannot report success
			// before wait starts. _success is then read after wait returns, whether that was from
			// success or from timeout.
			synchronized (notifier) {
				AsyncUpdater.asyncIfNotDisposed(_embedded_browser, new Runnable() {
					@Override
					public void run() {
						_embedded_browser.addLocationListener(notifier);
						_embedded_browser.addProgressListener(notifier);
						_embedded_browser.setUrl(SystemProperties.getInstance().getEmbeddedBrowserInitPageURL());
					}
				});
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - waiting for browser to go to diagnostic page: " + 
							SystemProperties.getInstance().getEmbeddedBrowserInitPageURL());
				}
				// Connection debugging is switched on only for the length of the wait and is
				// always put back afterwards.
				boolean _preserve_conn_dbug = BrowserConnectionHandler._debug_progress;
				BrowserConnectionHandler._debug_progress |= _debug_progress;
				try {
					notifier.wait(MAX_LAUNCH_WAIT_MS);
				} finally {
					BrowserConnectionHandler._debug_progress = _preserve_conn_dbug;
				}
				// A timeout reports failure to the listener. The settings are still restored by
				// proxifyBrowser.
				if (!_success) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - embedded browser configuration failed.");
					AsyncUpdater.asyncIfNotDisposed(_embedded_browser, new Runnable() {
						@Override
						public void run() {
							_embedded_browser.removeLocationListener(notifier);
							_embedded_browser.removeProgressListener(notifier);
						}
					});
					_listener.browserLaunchFailed();
				}
			}
		}

		@Override
		protected boolean clearBrowserCache() {
			return SystemProperties.getInstance().willContentViewerClearCache();
		}
		
		/**
		 * Notify the browser, then clear the refresh flags that were acted upon so
		 * the same refresh is not repeated.
		 */
		@Override
		protected int checkAndRefresh(int refresh_code) {
			final int refresh_type = super.checkAndRefresh(refresh_code);
			// REFRESH_FLAGS is static and shared, so once the embedded context has sent a refresh
			// for an event, that refresh is never sent again by any widget. A failed notification
			// returns 0 and leaves the bit set for a later attempt.
			REFRESH_FLAGS &= ~refresh_type;
			return refresh_type;
		}
		
		/**
		 * Restore through the startup proxifier when it had configured this browser and the
		 * widget was configured successfully; otherwise restore the original settings.
		 */
		@Override
		protected void restoreProxySettings() throws Exception {
			// After a successful widget configuration, the startup proxifier restores its own
			// originals and deregisters itself.
			if (_success && _app_proxifier_pending) {
				_startup_proxifier.restoreProxySettings();
			} else {
				super.restoreProxySettings();
			}
		}
	}
	
	/**
	 * Configures an embedded Internet Explorer widget using proxy stubs.
	 */
	static class WidgetStubConfigurator extends WidgetProxifier {
		
		/**
		 * Parameters forwarded. 
		 */
		WidgetStubConfigurator(InternetExplorer browser, 
				BrowserProxySettings settings, 
				org.eclipse.swt.browser.Browser embedded_browser,
				BrowserLaunchListener listener) {
			super(browser, settings, embedded_browser, listener);
		}
		
		/** IE stuff */
		@Override
		protected void saveApplicableSettings() throws Exception {
			WindowsProxySettings.saveNonProxyConfigurationSettings((InternetExplorer)_browser);
		}

		/**
		 * No browser notification is sent when using stubs.
		 */
		@Override
		protected int checkAndRefresh(int refresh_code) {
			return 0;
		}
		
		/**
		 * After a successful configuration, wait before the settings are restored.
		 */
		@Override
		protected void pushBrowser() throws Exception {
			super.pushBrowser();
			if (_success) {
				// The 5000 ms pause runs while the proxifier lock is still held. The stub settings
				// therefore stay applied that long before they are restored.
				Thread.sleep(5000);
			}
		}
	}
	
	/**
	 * Launches Internet Explorer configured through proxy stubs.
	 */
	static class StubBrowserLauncher extends BrowserLauncher {
		
		/**
		 * Bundle together stuff to launch a browser and use stubs to use WPI as the gatekeeper.
		 * @param browser Target data.
		 * @param recording_settings Proxification data.
		 * @param recorder Recorder the browser is proxied through.
		 */
		StubBrowserLauncher(InternetExplorer browser, 
							BrowserProxySettings recording_settings,
							Recorder recorder) {
			super(browser, recording_settings, recorder);
			// Field initializers run after super returns, so _configurator is already set here.
			_configurator.setTimeout(MAX_LAUNCH_WAIT_MS, TimeUnit.MILLISECONDS);
		}

		/**
		 * Applies the stub based configuration to the next launch.
		 */
		private final IEStubProxifier _configurator = new IEStubProxifier();

		/** IE stuff */
		@Override
		protected void saveApplicableSettings() throws Exception {
			WindowsProxySettings.saveNonProxyConfigurationSettings((InternetExplorer)_browser);
		}

		@Override
		protected void pushBrowser() throws Exception {
			// The stub must be armed before the launch so that the new process picks it up.
			_configurator.proxyNextLaunch(_browser, _recording_settings);
			try {
				launchBrowser();
				// Only a confirmed launch gets the 1000 ms grace period before the settings are
				// restored.
				if (_configurator.waitForLaunch()) {
					// Give the launched browser a moment before the settings are restored
					Thread.sleep(1000);
				}
			} catch (InterruptedException intr_xcptn) {
				browserForcefullyTerminated();
				// The interrupt is rethrown, so the base class still restores the settings and run
				// logs the failure.
				throw intr_xcptn;
			}
		}
		
		/**
		 * Tell the proxy stub that the browser process is gone.
		 */
		@Override
		protected void browserForcefullyTerminated() {
			SetProxy.browserProcessDestroyed();
		}

		/** Not done when proxying through stubs */
		@Override
		protected void checkAndRestoreProxySettings() {}

		/** No need in this case */
		@Override
		protected int checkAndRefresh(int refresh_code) {
			return 0;
		}
	}
	
	/**
	 * Applies proxy stub settings for the in-process browser at application startup.
	 */
	static class ApplicationStartupProxifier extends BrowserProxifier {

		ApplicationStartupProxifier(InternetExplorer browser, BrowserProxySettings recording_settings) {
			super(browser, recording_settings, BrowserLaunchContext.EMBEDDED_CONTROL);
		}

		@Override
		protected boolean clearBrowserCache() {
			return false;
		}

		@Override
		protected void saveApplicableSettings() throws Exception {
			WindowsProxySettings.saveNonProxyConfigurationSettings((InternetExplorer)_browser);
		}
		
		/**
		 * This proxifier never launches a browser.
		 */
		@Override
		protected void pushBrowser() throws InterruptedException {
			// This proxifier is driven through prepareProxySettings directly and never run as a
			// thread.
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Apply the settings once and register this as the startup proxifier.
		 */
		@Override
		protected void prepareProxySettings() throws Exception {
			// Only the first registration counts; later calls do nothing.
			if (_startup_proxifier != null)
				return;
			super.prepareProxySettings();
			// The proxifier is registered only after its settings were applied successfully.
			_startup_proxifier = this;
			IEStubProxifier.setInProcessProxyServer(_recording_settings);
		}
		
		@Override
		protected void restoreProxySettings() throws Exception {
			super.restoreProxySettings();
			// The browser's recorded originals again match what was restored.
			_browser.setOriginalProxySettings(_original_settings);
			_startup_proxifier = null;
		}
	}

	/** Refresh flags per launch context, shared application wide. */
	static int REFRESH_FLAGS = SystemProperties.getInstance().getBrowserRefreshFlags();
	
	/** Debug logging of browser launch progress */
	public static boolean _debug_progress = DebugProperties.getDebugState("BrowserLaunchSynchronizer.progress");
}
