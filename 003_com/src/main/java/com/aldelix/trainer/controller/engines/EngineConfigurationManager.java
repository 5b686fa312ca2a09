package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elreren.license.LicenseEvent;
import elreren.license.LicenseEventListener;
import elreren.license.LicenseMonitor;
import elreren.license.LicenseMonitorMemento;

/**
 *	A singleton that keeps track of the engine configurations that are in use.
 */
public class EngineConfigurationManager {
	
	////////////////////////////////////////////////////////////
	
	private EngineConfigurationManager() {
		// The playback manager must exist before the thread factory below, which puts task threads
		// in its thread group.
		_playback_manager = new EnginePlaybackManager( this );
		_cloud_engine_manager = new CloudEngineStateManager( this );
		
		SimpleThreadFactory factory = new SimpleThreadFactory();
		factory.setThreadGroup( _playback_manager._threads );
		factory.setDaemon( true );
		factory.setPriority( 3 );
		// The executor must exist before restoreSettings, whose restore thread submits enable and
		// disable tasks to it.
		_engine_task_service = Executors.newCachedThreadPool( factory );
		
		// Settings load on a separate thread, so building the singleton never waits on file reads
		// or engine connections.
		if ( ! SystemProperties.getInstance().getDumbControllerMode() )
			restoreSettings();
	}
	
	////////////////////////////////////////////////////////////

	/**
	 *	Attaches engine discovery to the given license monitor. If connections to discovered engines 
	 *	are not already configured, and discovered engines have been appropriately configured to 
	 *	auto-enable, then connections will be automatically established to those engines.
	 */
	public static void attachLicenseListener( LicenseMonitor monitor ) {
		monitor.addLicenseEventListener( new LicenseEventListener(){
			public void terminateReceived( LicenseEvent evt ) {
				// not handled
			}
			public void conflictDiscovered( LicenseEvent evt ) {
				// not handled
			}
			public void announceReceived( LicenseEvent evt ) {
				final LicenseMonitorMemento lmm = evt.getMemento();
				if ( ! lmm.isEngine() )
					return;

				// The announcement is handled on an engine task thread, not on the license
				// monitor's thread, so slow connection attempts don't hold up license events.
				INSTANCE.submitEngineTask( new Runnable(){
					public void run() {
						InetSocketAddress address = new InetSocketAddress( lmm.getAddress(),
								Integer.parseInt( lmm.getPort() ) );
						try {
							RemoteEngineConfiguration configuration;
							configuration = INSTANCE.getRemoteEngineConfiguration( address, true );
							if ( debug_configuration_detection )
								Debug.log.out( "EngineConfigurationManager - Recieved " +
										"announcement from engine " + configuration.getEngineName() );
							// Auto-enable is skipped while a test is playing; the configuration is
							// still created and tracked.
							if ( configuration.shouldAutomaticallyEnable() &&
									! INSTANCE.getPlaybackManager().isTesting() )
							{
								try {
									configuration.enable();
									if ( debug_configuration_detection )
										Debug.log.out( "EngineConfigurationManager - " +
												"Automatically enabled engine " + 
												configuration.getEngineName() );
								}
								catch ( Exception except ) {
									// Listeners hear of the failure first; the rethrow then
									// reaches the outer catch, which only logs when the debug flag
									// is set.
									INSTANCE._activation_listener.engineAutoActivationFailed( 
											configuration, except );
									throw except;
								}
							}
						}
						catch ( Exception except ) {
							if ( debug_autoenable_exceptions )
								Debug.log.out( "Error establishing connection to remote engine: " + 
										address + " (" + except.toString() + ')' );
						}
					}
				} );
			}
			
		} );
	}
	
	////////////////////////////////////////////////////////////
	
	/**
	 *	ThreadGroup of the playback thread, for when a separate thread needs to spawn child 
	 *	threads in the engine ThreadGroup.
	 */
	static ThreadGroup getEngineThreadGroup() {
		return INSTANCE.getPlaybackManager()._threads;
	}
	
	/**
	 *	Executes the given task on a low-priority daemon thread inside the playback threadgroup.
	 */
	public Future<?> submitEngineTask( Runnable runnable ) {
		// Task threads are daemon threads, so queued or running tasks never keep the JVM alive.
		return _engine_task_service.submit( runnable );
	}
	
	public void shutDown() {
		// Interrupts running tasks and drops queued ones, such as a pending scheduleSave.
		_engine_task_service.shutdownNow();
		_cloud_engine_manager.shutdown();
	}
	
	/////////////////////////////////////////////////////////////////
	
	/**
	 *	Adds a listener for engine activations and deactivations.
	 */
	public void addListener( EngineActivationListener listener ) {
		_activation_listeners.addTarget( listener );
	}
	
	public void removeListener( EngineActivationListener listener ) {
		_activation_listeners.removeTarget( listener );
	}
	
	////////////////////////////////////////////////////////////

	/**
	 *	Adds an engine so that it's tied to this manager, and so it can be enabled for playback. Has 
	 *	no effect if the engine is already controlled by this manager. Listeners are notified of 
	 *	the addition.
	 */
	public synchronized void addConfiguration( EngineConfiguration configuration ) 
	{
		if ( configuration == null )
			throw new NullPointerException();
		// Membership means the configuration points back to this manager, not that it is in the
		// list, so a detached configuration can be added again.
		if ( contains( configuration ) )
			return;
		
		_configurations.add( configuration );
		configuration.setConfigurationManager( this );
		_activation_listener.engineConfigurationAdded( configuration );
	}
	
	/**
	 *	Removes an engine from this manager by detaching it. Has no effect if the engine isn't 
	 *	under the control of this manager.
	 */
	public synchronized void removeConfiguration( EngineConfiguration configuration ) {
		// Only detaches the manager; this method never touches the list. destroyConfiguration
		// removes list entries.
		if ( contains( configuration ) )
			configuration.setConfigurationManager( null );
	}

	synchronized void destroyConfiguration( EngineConfiguration configuration ) {
		configuration.initiateShutdown();
		_configurations.remove( configuration );
		_activation_listener.engineConfigurationRemoved( configuration );
	}

	/**
	 *	Returns an array of all currently managed instances.
	 */
	public synchronized EngineConfiguration[] getConfigurations() {
		// Returns a copy, so callers can iterate without holding this manager's lock.
		return (EngineConfiguration[]) _configurations.toArray( 
		    new EngineConfiguration[ _configurations.size() ] );
	}

	
	/**
	 *	Returns the number of engines (local or remote) that are activated for test playback.
	 */
	public int getNumberEnabledEngines() {
		return _playback_manager.getActivatedEngineCount();
	}
	
	/**
	 *	Determines if the given engine configuration is controlled by this manager.
	 */
	public synchronized boolean contains( EngineConfiguration configuration ) {
		return configuration != null && configuration.getConfigurationManager() == this;
	}
	
	/**
	 *	Returns the object for managing connectivity to cloud engines.
	 */
	public CloudEngineStateManager getCloudEngineManager() {
		return _cloud_engine_manager;
	}
	
	/**
	 *	Returns an EngineConfiguration object for the given remote address. If this engine is 
	 *	already controlled by the engine manager, the existing object is returned.
	 *	
	 *	@param wasAutoDetected	
	 *	generally if a connection is newly established to a remote engine then set to 
	 *	<code>true</code>, <code>false</code> for configurations from a previous run
	 *	@return a remote engine configuration object for the given address.
	 */
	RemoteEngineConfiguration getRemoteEngineConfiguration( InetSocketAddress address, 
			boolean wasAutoDetected ) 
	{
		RemoteEngineConfiguration configuration;
		// getHostName on a resolved address may do a reverse DNS lookup.
		configuration = getRemoteEngineConfiguration( address, 
				address.getHostName(), wasAutoDetected );
		// Reference comparison: true only when the configuration holds this very address object,
		// not just an equal one.
		if ( configuration._address == address )
			configuration.setUseIpName( false );
		return configuration;
	}
	
	/**
	 *	Same as <code>getRemoteEngineConfiguration(address,false)</code>.
	 */
	public RemoteEngineConfiguration getRemoteEngineConfiguration( InetSocketAddress address ) {
		return getRemoteEngineConfiguration( address, false );
	}
	
	/**
	 *	Returns a remote engine configuration at the given address. If a configuration with the 
	 *	same port and either the same resolved address or (when unresolved) the same name exists, 
	 *	that configuration is returned; otherwise a new one is created and added.
	 *	
	 *	@param wasAutoDetected	
	 *	generally if a connection is newly established to a remote engine then set to 
	 *	<code>true</code>, <code>false</code> for configurations from a previous run
	 *	@return a remote engine configuration object for the given address.
	 */
	synchronized RemoteEngineConfiguration getRemoteEngineConfiguration( 
			InetSocketAddress address, String hostname, boolean wasAutoDetected )
	{
		for ( EngineConfiguration cur : _configurations ) {
			if ( ! (cur instanceof RemoteEngineConfiguration) )
				continue;
			RemoteEngineConfiguration config = (RemoteEngineConfiguration) cur;
			if ( isSameAddressAs( address, hostname, config ) )
				return config;
		}
		
		RemoteEngineConfiguration new_config = 
			new RemoteEngineConfiguration( address, wasAutoDetected );
		addConfiguration( new_config );
		return new_config;
	}
	
	private static boolean isSameAddressAs( InetSocketAddress address, String hostname, 
			RemoteEngineConfiguration config ) 
	{
		InetSocketAddress cur_address = config._address;
		if ( address.getPort() != cur_address.getPort() )
			return false;
		// An unresolved address has no IP to compare, so the engine name is matched
		// case-insensitively instead. A port mismatch rules a match out first.
		if ( address.isUnresolved() || cur_address.isUnresolved() )
			return config.getEngineName().equalsIgnoreCase( hostname );
		return address.getAddress().equals( cur_address.getAddress() );
	}
	
	//////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the manager for enabling multiple engines for test playback. 
	 */
	public EnginePlaybackManager getPlaybackManager() {
		return _playback_manager;
	}

	//////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the file that's used for storing playback engine preferences across loadtest runs.
	 */
	static File getConfigurationFile() {
		return new File( SystemProperties.getPreferencesFileLocation(), 
                	"PlaybackEngines.properties" );
	}
	
	/**
	 *	Saves the settings on an engine thread.
	 */
	public static void scheduleSave() {
		INSTANCE.submitEngineTask( new Runnable(){
			public void run() {
				try { INSTANCE.saveSettings(); }
				catch ( IOException except ) {
					Debug.log.out( "Error saving engine settings", except );
				}
			}
		} );
	}
	
	/**
	 *	Saves engine configuration state. Currently only saves the state of the local engine and 
	 *	manually configured remote engines. An active engine is saved if it can't be automatically
	 *	detected and enabled.
	 */
	synchronized void saveSettings() throws IOException {
		boolean local_enabled = false;
		StringBuilder remote_list = new StringBuilder( 400 );
		
		for ( EngineConfiguration config : _configurations ) {
			// Engines that auto-enable and are already enabled are left out, because discovery
			// enables them again on the next run.
			if ( config.shouldAutomaticallyEnable() && config.isEnabled() )
				continue;
			if ( config instanceof LocalEngineConfiguration ) {
				// The local engine only stores its enabled flag. If several local configurations
				// exist, the last one in the list wins.
				local_enabled = config.isEnabled();
				continue;
			}
			if ( config instanceof RemoteEngineConfiguration ) {
				RemoteEngineConfiguration remote_config = (RemoteEngineConfiguration) config;
				// This format must stay in step with PARSING_PATTERN in restoreRemoteEngines.
				// Example entry: "(Host=engine1, Port=1099, AutoDiscover=true, AutoEnable=false,
				// Enabled=true) ".
				remote_list.append( "(Host=" ).append( remote_config._address.getHostName() );
				remote_list.append( ", Port=" ).append( remote_config._address.getPort() );
				remote_list.append( ", AutoDiscover=" ).append( 
						remote_config.wasAutomaticallyDetected() );
				remote_list.append( ", AutoEnable=" ).append( 
						remote_config.shouldAutomaticallyEnable() );
				remote_list.append( ", Enabled=" ).append( remote_config.isEnabled() );
				remote_list.append( ") " );
			}
		}
		
		PropertyMap props = new PropertyMap();
		props.setBoolean( LOCAL_ENGINE_PROP, local_enabled );
		props.setString( REMOTE_ENGINE_PROP, remote_list.toString() );
		props.save( getConfigurationFile(), "Manually configured playback engines" );
	}

	private void restoreSettings() {
		Thread restore_thread = new Thread( _playback_manager._threads, new Runnable(){
			private PropertyMap _props = null;
			public void run() {
				File config_file = getConfigurationFile();
				// A missing file or a read error skips the engine restore, but the cloud
				// auto-connect below still runs.
				if ( config_file.exists() ) {
					try { _props = new PropertyMap( config_file ); }
					catch ( IOException except ) {
						Debug.log.out( "EngineConfigurationManager - can not restore engine settings", 
								except );
					}
				}
				if ( _props != null ) {
					restoreLocalEngine();
					restoreRemoteEngines();
				}
				
				if ( SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup() )
					_cloud_engine_manager.connectToActiveInstances();
			}
			
			private void restoreLocalEngine() {
				if ( _props.getBoolean( LOCAL_ENGINE_PROP ) ) {
					try {
						LocalEngineConfiguration config = LocalEngineConfiguration.INSTANCE;
						addConfiguration( config );
						config.enable();
					}
					catch ( Exception except ) {
						Debug.log.out( "Error restoring local configuration", except );
					}
				}
			}
			
			private void restoreRemoteEngines() {
				final Pattern PARSING_PATTERN = Pattern.compile( 
						"\\(Host=(.+?), Port=(\\d+), AutoDiscover=(\\w{4,5}), AutoEnable=(\\w{4,5}), Enabled=(\\w{4,5})\\)" );
				Matcher matcher = PARSING_PATTERN.matcher( _props.getString( REMOTE_ENGINE_PROP ) );
				while ( matcher.find() ) {
					// Each entry has its own try, so one bad entry (an unparsable or out-of-range
					// port, for instance) is logged and the others still restore.
					try {
						String hostname = matcher.group( 1 );
						InetSocketAddress address = new InetSocketAddress( hostname, Integer.parseInt( matcher.group( 2 ) ) );

						RemoteEngineConfiguration config;
						// Reuses an existing configuration with a matching address, so restoring
						// never duplicates an engine that was already announced.
						config = getRemoteEngineConfiguration( address, hostname, 
								Boolean.parseBoolean( matcher.group( 3 ) ) );
						
						config.setAutoEnable( Boolean.parseBoolean( matcher.group( 4 ) ) );
						
						updateEngine( config, Boolean.parseBoolean( matcher.group( 5 ) ) );
					}
					catch ( Exception except ) {
						Debug.log.out( "Error parsing remote configuration " + matcher.group() + 
								" - " + except.toString() );
					}
				}
			}
			
			private void updateEngine( final RemoteEngineConfiguration engine, 
					final boolean enable ) 
			{
				// Each enable or disable runs as a separate pool task, so one slow connection
				// doesn't delay the others.
				submitEngineTask( new Runnable(){
					public void run() {
						try {
							if ( enable )
								engine.enable();
							else engine.disable();
						}
						catch ( Exception except ) {
							_activation_listener.engineAutoActivationFailed( engine, except );
							Debug.log.out( "Error restoring remote engine connection to " + 
									engine._address + " - " + except.toString() );
						}
						// Runs whether or not the enable or disable succeeded.
						engine.setUseIpName( engine._address.getHostName() == null );
					}
				} );
			}
		}, "Restore Manual Engine Settings" );
		restore_thread.setDaemon( true );
		// Daemon and low priority, so the restore neither keeps the JVM alive nor competes with
		// startup work.
		restore_thread.setPriority( 2 );
		restore_thread.start();
	}
	
	//////////////////////////////////////////////////////////////////
	
	private final MethodDispatcher _activation_listeners = 
		new SynchronizedMethodDispatcher( EngineActivationListener.class );
	/**
	 * A single proxy that forwards each call to every registered listener. _activation_listeners
	 * must be declared above it, because this initializer reads it.
	 */
	final EngineActivationListener _activation_listener = 
		(EngineActivationListener) MethodDispatcher.getImplementation( _activation_listeners );
	
	private final EnginePlaybackManager _playback_manager;
	final CloudEngineStateManager _cloud_engine_manager;
	
	private final Collection<EngineConfiguration> _configurations = 
		new ArrayList<EngineConfiguration>();
	private final ExecutorService _engine_task_service;
	
	/**
	 * The debug flags below are still false while the constructor runs; the String constants are
	 * compile-time constants, so they are already usable.
	 */
	public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager();

	static final String LOCAL_ENGINE_PROP = "LocalEngine";
	static final String REMOTE_ENGINE_PROP = "RemoteEngines";

	public static boolean debug_configuration_detection = 
		DebugProperties.getDebugState( "EngineConfigurationManager.autodetect" );
	public static boolean debug_autoenable_exceptions = 
		DebugProperties.getDebugState( "EngineConfigurationManager.auto_enable_errors" );
	
}
