/*
 * Keeps the controller's single registry of playback engine configurations and the background work
 * around them. The private constructor runs once for INSTANCE. It links a playback manager and a
 * cloud engine manager to this registry and creates a cached pool of daemon threads for engine
 * tasks. Unless the controller runs in dumb mode, it also starts a thread that restores saved
 * engines. Registry changes and lookups synchronize on the manager, and listener events go out
 * through one dispatcher proxy. scheduleSave writes manually configured engines in a text layout
 * that the restore thread parses back with a matching pattern.
 */
package com.aldelix.trainer.controller.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.Hostname;
import com.dalvinia.net.hostname.LiteralAddress;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elreren.license.LicenseEvent;
import elreren.license.LicenseEventListener;
import elreren.license.LicenseMonitor;
import elreren.license.LicenseMonitorMemento;

public class EngineConfigurationManager
	implements ListenerManager<EngineActivationListener>
{
	private EngineConfigurationManager ()
	{
		_playback_manager = new EnginePlaybackManager(this);
		_cloud_engine_manager = new CloudEngineStateManager(this);
		
		SimpleThreadFactory threadfactory = new SimpleThreadFactory();
		// Pool threads join the playback manager's thread group, the same group the restore thread
		// uses. Because they are daemons, they never keep the VM alive.
		threadfactory.setThreadGroup(_playback_manager._threads);
		threadfactory.setDaemon(Boolean.TRUE);
		threadfactory.setPriority(3);
		_engine_task_service = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threadfactory));
		if (!SystemProperties.getInstance().getDumbControllerMode())
		{
			restoreSettings();
		}
	}

	/**
	 * Only announceReceived does work; the other four callbacks are empty.
	 */
	public static void attachLicenseListener(LicenseMonitor monitor)
	{
		monitor.addLicenseEventListener(new LicenseEventListener()
		{
			public void terminateReceived(LicenseEvent e)
			{
				// not used
			}
			
			public void conflictDiscovered(LicenseEvent e)
			{
				// not used
			}
			
			public void demoStarted(LicenseEvent e)
			{
				// not used
			}
			
			public void demoConflictDiscovered(LicenseEvent e)
			{
				// not used
			}
			
			public void announceReceived(LicenseEvent e)
			{
				final LicenseMonitorMemento lmm = e.getMemento();
				// Announcements that do not come from an engine are ignored. The lookup and
				// enabling run on the engine task pool, so the license callback returns at once.
				if (!lmm.isEngine()) return;
				
				EngineConfigurationManager.INSTANCE.submitEngineTask(new Runnable()
				{
					public void run()
					{
						Hostname hostname = Hostname.parse(lmm.getAddress());
						if (hostname instanceof LiteralAddress)
						{
							// A literal IP is turned into a host name by reverse lookup, so the
							// engine is matched or stored under a name. InetAddress.getHostName
							// returns the textual address when the lookup fails.
							InetAddress ip = ((LiteralAddress) hostname).getAddress();
							hostname = Hostname.parse(ip.getHostName());
						}
						HostPort addy = new HostPort(hostname,Integer.parseInt(lmm.getPort()));
						
						try
						{
							// This finds the configuration for the address, or creates one marked
							// as auto-discovered.
							RemoteEngineConfiguration cfg = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(addy,true);
							if (debug_configuration_detection)
								Debug.log.out("EngineConfigurationManager - Recieved announcement from engine "+cfg.getEngineName());
							// An engine is not enabled by this path while a test is running, even
							// if it asks for automatic enabling.
							if (cfg.shouldAutomaticallyEnable() && !EngineConfigurationManager.INSTANCE.getPlaybackManager().isTesting())
							{
								try
								{
									cfg.enable();
									if (debug_configuration_detection)
										Debug.log.out("EngineConfigurationManager - Automatically enabled engine "+cfg.getEngineName());
								}
								catch (Exception e)
								{
									EngineConfigurationManager.INSTANCE._activation_listener.engineAutoActivationFailed(cfg,e);
									// The exception is rethrown after listeners are told, so the
									// outer handler logs it. That log, like any connection failure
									// here, appears only when debug_autoenable_exceptions is set.
									throw e;
								}
							}
						}
						catch (Exception e)
						{
							if (debug_autoenable_exceptions)
								Debug.log.out("Error establishing connection to remote engine: "+addy+" ("+e+')');
						}
					}
				});
			}
		});
	}

	public ListenableFuture<?> submitEngineTask(Runnable runner)
		{ return _engine_task_service.submit(runner); }
	public <R> ListenableFuture<R> submitEngineTask(Callable<R> c)
		{ return _engine_task_service.submit(c); }

	public ListeningExecutorService getEngineTaskService()
		{ return _engine_task_service; }

	public void shutDown()
	{
		// shutdownNow interrupts running engine tasks and drops queued ones, including a save
		// scheduled but not yet started.
		_engine_task_service.shutdownNow();
		_cloud_engine_manager.shutdown();
	}

	/* ListenerManager Implementation: */
	public void addListener(EngineActivationListener listener)
		{ _activation_listeners.addTarget(listener); }
	public void removeListener(EngineActivationListener listener)
		{ _activation_listeners.removeTarget(listener); }

	/* Engine Management: */
	public synchronized void addConfiguration(EngineConfiguration config)
	{
		if (config == null) throw new NullPointerException();
		// A configuration already linked to this manager is neither added again nor announced
		// again.
		if (contains(config)) return;
		
		_configurations.add(config);
		config.setConfigurationManager(this);
		_activation_listener.engineConfigurationAdded(config);
	}
	public synchronized void removeConfiguration(EngineConfiguration config)
	{
		// This only clears the configuration's manager link. It does not touch the list or fire an
		// event; destroyConfiguration is the step that initiates shutdown, drops the entry and
		// notifies listeners.
		if (contains(config)) config.setConfigurationManager(null);
	}
	synchronized void destroyConfiguration(EngineConfiguration config)
	{
		config.initiateShutdown();
		_configurations.remove(config);
		_activation_listener.engineConfigurationRemoved(config);
	}

	/**
	 * The array is a copy taken under the lock, so callers can iterate over it while
	 * configurations change.
	 */
	public synchronized EngineConfiguration[] getConfigurations()
		{ return _configurations.toArray(new EngineConfiguration[_configurations.size()]); }
	
	public int getNumberEnabledEngines ()
		{ return _playback_manager.getActivatedEngineCount(); }

	public synchronized boolean contains(EngineConfiguration ec)
	{
		// Membership is judged by the configuration's manager reference, not by searching the
		// list.
		if (ec == null || ec.getConfigurationManager() != this) return false;
		return true;
	}

	/*---------------------------------------------------------------------*
     |  public CloudEngineStateManager getCloudEngineManager()
     |  
     |---------------------------------------------------------------------*/
	public CloudEngineStateManager getCloudEngineManager()
		{ return _cloud_engine_manager; }
	
	/*---------------------------------------------------------------------*
     |  public RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort addy)
     |  
     |	Returns an existing RemoteEngineConfiguration if one is available,
     |  otherwise creates a new one.
     |---------------------------------------------------------------------*/
	public RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort addy)
		{ return getRemoteEngineConfiguration(addy,false); }
	/**
	 * A linear search over remote configurations returns the first one whose address
	 * HostnameTester matches; the auto_discover flag matters only when a new one is created and
	 * added. Holding the manager lock across both the search and the add means concurrent calls
	 * for one address yield a single configuration. The nested addConfiguration re-enters the same
	 * lock.
	 */
	synchronized RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort addy, boolean auto_discover) {
		HostnameTester addy_test = new HostnameTester(addy);
		for (EngineConfiguration cfg : _configurations) {
			if (!(cfg instanceof RemoteEngineConfiguration)) continue;
			RemoteEngineConfiguration rec = (RemoteEngineConfiguration)cfg;
			
			// Found it.
			if (addy_test.hasMatch(rec._address))
				return rec;
		}

		// Create it if not available.
		RemoteEngineConfiguration cfg = new RemoteEngineConfiguration(addy,auto_discover);
		addConfiguration(cfg);
		return cfg;
	}

	/*---------------------------------------------------------------------*
     |  public EnginePlaybackManager getPlaybackManager()
     |  
     |---------------------------------------------------------------------*/
	public EnginePlaybackManager getPlaybackManager()
		{ return _playback_manager; }

	/* Persistant Settings: */
	static File getConfigurationFile ()
		{ return new File(SystemProperties.getPreferencesFileLocation(),"PlaybackEngines.properties"); }

	/* Saves the configuration settings in a separate thread: */
	public static void scheduleSave ()
	{
		// The save runs on the engine task pool so the caller returns immediately; an IOException
		// is only logged.
		INSTANCE.submitEngineTask(
			new Runnable() { public void run () {
				try { INSTANCE.saveSettings(); }
				catch (IOException e) { Debug.log.out("Error saving engine settings",e); }
			}});
	}

	synchronized void saveSettings () throws IOException
	{
		// The flag ends as the enabled state of the last local configuration the loop reaches. It
		// stays false when no local configuration is listed or the local one is skipped.
		boolean local = false;
		StringBuilder remote = new StringBuilder(400);
		for (EngineConfiguration ec : _configurations)
		{
			/* Skip engine configurations which will persist automatically: */
			if (ec.shouldAutomaticallyEnable() && ec.isEnabled()) continue;
			
			/* Apply supported settings: */
			if (ec instanceof LocalEngineConfiguration)
			{
				local = ec.isEnabled();
			}
			else if (ec instanceof RemoteEngineConfiguration)
			{
				RemoteEngineConfiguration rec = (RemoteEngineConfiguration)ec;
				// Each remote engine becomes one record such as "(Host=engine1, Port=7080,
				// AutoDiscover=false, AutoEnable=false, Enabled=true) ", including the trailing
				// space. restoreRemoteEngines parses exactly this layout, so the two must change
				// together.
				remote.append("(Host=").append(rec._address.getHostName());
				remote.append(", Port=").append(rec._address.getPort());
				remote.append(", AutoDiscover=").append(rec.wasAutomaticallyDetected());
				remote.append(", AutoEnable=").append(rec.shouldAutomaticallyEnable());
				remote.append(", Enabled=").append(rec.isEnabled());
				remote.append(") ");
			}
			
		}
		PropertyMap props = new PropertyMap();
		props.setBoolean(LOCAL_ENGINE_PROP,local);
		props.setString(REMOTE_ENGINE_PROP,remote.toString());
		// Both keys are rewritten on every save, so any engine the loop skipped is absent from the
		// new file.
		props.save(getConfigurationFile(),"Manually configured playback engines");
	}

	private void restoreSettings()
	{
		// Restoring runs on its own daemon thread at priority 2, so creating INSTANCE does not
		// wait for file reads or engine connections.
		Thread t = new Thread(_playback_manager._threads,new Runnable()
		{
			public void run()
			{
				File f = getConfigurationFile();
				// A missing file or a read error skips the engine restore, but the cloud
				// auto-connect below still runs.
				if (f.exists())
				{
					try { _props = new PropertyMap(f); }
					catch (IOException e)
					{
						Debug.log.out("EngineConfigurationManager - can not restore engine settings",e);
					}
				}
				
				if (_props != null)
				{
					restoreLocalEngine();
					restoreRemoteEngines();
				}
				if (SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup())
					_cloud_engine_manager.connectToActiveInstances();
			}
			
			private void restoreLocalEngine ()
			{
				// The local engine is registered and enabled only when the saved flag is true.
				if (_props.getBoolean(LOCAL_ENGINE_PROP))
					try
					{
						LocalEngineConfiguration lec = LocalEngineConfiguration.INSTANCE;
						addConfiguration(lec);
						lec.enable();
					}
					catch (Exception e) { Debug.log.out("Error restoring local configuration",e); }
			}
			
			private void restoreRemoteEngines ()
			{
				// The host is matched lazily up to ", Port=" and the port as digits. Each flag
				// must be a word of 4 or 5 characters, so both true and false fit; any other such
				// word matches too, and Boolean.parseBoolean reads it as false. Records are
				// handled one at a time, so a bad record is logged and the rest still load.
				Matcher m = Pattern.compile("\\(Host=(.+?), Port=(\\d+), AutoDiscover=(\\w{4,5}), AutoEnable=(\\w{4,5}), Enabled=(\\w{4,5})\\)").matcher(_props.getString(REMOTE_ENGINE_PROP));
				while (m.find())
				{
					try
					{
						String hostname = m.group(1);
						HostPort addy = new HostPort(hostname,Integer.parseInt(m.group(2)));
						// Going through the manager lookup reuses any configuration already
						// registered for the address, for example from an earlier announcement. It
						// then applies the saved auto-enable and enabled state to it.
						RemoteEngineConfiguration rec = getRemoteEngineConfiguration(addy,Boolean.parseBoolean(m.group(3)));
						rec.setAutoEnable(Boolean.parseBoolean(m.group(4)));
						updateEngine(rec,Boolean.parseBoolean(m.group(5)));
					}
					catch (Exception e) { Debug.log.out("Error parsing remote configuration "+m.group()+" - "+e); }
				}
			}
			
			private void updateEngine (final RemoteEngineConfiguration rec, final boolean enable)
			{
				// Enabling or disabling runs on the task pool rather than on the restore thread. A
				// failure is reported to listeners as an auto-activation failure and logged.
				submitEngineTask(new Runnable()
				{ public void run()
				{
					try
					{
						if (enable)
							rec.enable();
						else
							rec.disable();
					}
					catch (Exception e)
					{
						_activation_listener.engineAutoActivationFailed(rec,e);
						Debug.log.out("Error restoring remote engine connection to "+rec._address+" - "+e); }
				}});
			}
	
			private PropertyMap _props = null;
		},"Restore Manual Engine Settings");
		t.setDaemon(true);
		t.setPriority(2);
		t.start();
	}

	/* Internal Data: */
	private final MethodDispatcher _activation_listeners = new SynchronizedMethodDispatcher(EngineActivationListener.class);
	/**
	 * Events are fired by calling this proxy, which comes from the dispatcher that addListener and
	 * removeListener register targets with.
	 */
	final EngineActivationListener _activation_listener =
		(EngineActivationListener)MethodDispatcher.getImplementation(_activation_listeners);
	private final EnginePlaybackManager _playback_manager;
	final CloudEngineStateManager _cloud_engine_manager;
	/**
	 * Every access in this class happens inside a synchronized method, so the list is guarded by
	 * the manager's lock.
	 */
	private final Collection<EngineConfiguration> _configurations =
		new ArrayList<EngineConfiguration>();
	private final ListeningExecutorService _engine_task_service;

	/* Singleton Instance: */
	public final static EngineConfigurationManager INSTANCE = new EngineConfigurationManager();
	/**
	 * These two keys are shared by saveSettings and the restore thread.
	 */
	final static String LOCAL_ENGINE_PROP = "LocalEngine";
	final static String REMOTE_ENGINE_PROP = "RemoteEngines";
	
	/* Debug Data: */
	public static boolean debug_configuration_detection = DebugProperties.getDebugState("EngineConfigurationManager.autodetect");
	public static boolean debug_autoenable_exceptions = DebugProperties.getDebugState("EngineConfigurationManager.auto_enable_errors");
}
