/*
 * Runs a playback engine as a standalone RMI server process. main sets up logging and the default
 * exception handler, then init creates or reuses an RMI registry on the configured port and binds
 * two services: the engine itself, and the local agent application exported on the engine port.
 * After that, command-line flags choose auto-reboot or auto-restart handling, a license
 * announcement is broadcast, and a daemon exit watcher starts. Remote callers reach the two
 * services through getInstance and getAgentControl, which share lookup and its temporary
 * connection override. Instances also receive and serve files, persist idle-termination settings,
 * and hold a non-idle request with the agent between start and stop.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ExitWatcher;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;

public 
class RemotePlaybackEngine
	extends LocalPlaybackEngine
{
	/**
	 * Built with a reference to this engine during construction; setIdleTermination resets it
	 * whenever the idle settings change.
	 */
	private IdleEngineTerminator _idle_engine_terminator = new IdleEngineTerminator( this );
	/**
	 * Local agent application instance; init exports it as the second RMI service so clients can
	 * control the engine process's lifecycle.
	 */
	private final com.dalvinia.agent.AgentApplication _application_control;
	{
		_application_control = com.dalvinia.agent.AgentApplication.getLocalInstance();
	}


	/**
	 * Private, so init is the only place an engine is created, and each engine is bound into the
	 * registry there.
	 */
	private RemotePlaybackEngine( EngineClientSocketFactory ecsf )
		throws RemoteException
	{
		super( ecsf );
	}

	/**
	*	Provides a place for derived classes to override what are,
	*	by default, directly-loaded system properties.
	*/
	protected 
	void readEngineCapacityProperties( SystemProperties props )
	{
		_max_user_capacity = props.getEngineUserCapacity();
		_max_real_user_capacity = props.getEngineRealUserCapacity();

		_starting_user_capacity = props.getStartingRemoteEngineUserCapacity();
	}


	private static 
	void configureDefaultExceptionHandler()
	{
		// Replaces the JVM-wide default handler, so it covers every thread that has no handler of
		// its own, including RMI worker threads.
		Thread.setDefaultUncaughtExceptionHandler
		(
			new Thread.UncaughtExceptionHandler()
			{
				 /**
				 *	Logs a debug message corresponding to the exception's occurance on
				 *	a thread.  ThreadDeaths are not logged; since
				 *	this is a normal mechinism for exiting threads.
				 */
				public 
				void uncaughtException( Thread thread, Throwable thrown )
				{
					if( !( thrown instanceof ThreadDeath ) )
						Debug.log.out( "Uncaught exception on thread " + thread, thrown );
				}
			}
		);
	}


	public static 
	void main( String[] args )
		throws java.rmi.RemoteException
	{
		// The logger is installed before anything else, so failures in the later startup steps are
		// written to it.
		com.aldelix.util.Debug.setLogger( new com.aldelix.util.FileAndConsoleLogger() );

		//	register our own uncaught exception handler so that the complete
		//	stack of the uncaught exception is logged
		configureDefaultExceptionHandler();

		com.dalvinia.vm.VmProperties.initialize();

		try
		{
			// If init fails, the error is logged and rethrown, so main ends before the
			// command-line features, the announcement and the watcher are set up.
			init();
		}
		catch( RemoteException re )
		{
			Debug.log.out( TextFactory.getText( "console.LoadEngine.initialization_error" ), re );
			throw re;
		}

		enableCommandLineFeatures( java.util.Arrays.asList( args ) );

		SystemProperties props = com.aldelix.trainer.model.SystemProperties.getInstance();
		String serial_num = "engine";
		// A failed announcement is only logged; the engine stays bound and serving.
		try
		{
			elreren.license.EngineLicenseMonitor monitor = new elreren.license.EngineLicenseMonitor
					(
						new elreren.license.LicenseMonitorMemento
						(
							"ENGINE", 
							Integer.toString( props.getRmiRegistryPort() ), 
							serial_num
						)
					);
			monitor.sendAnnouncement();
		}
		catch( java.io.IOException ex )
		{
			Debug.log.out( TextFactory.getText( "console.LoadEngine.broadcast_failed" ), ex );
		}

		printReadyMessage();

		Thread watcher = new Thread( new ExitWatcher( TextFactory.getText( "console.LoadEngine.appname" ) ) );
		// As a daemon, the watcher thread alone does not keep the JVM running.
		watcher.setDaemon( true );
		watcher.start();
	}


	private static 
	void enableCommandLineFeatures( java.util.List<String> args )
	{
		// Records whether auto-reboot was installed, because auto-restart is applied only when it
		// was not.
		boolean willreboot = false;
		// Arguments are matched as whole, exact strings by List.contains, so "autoreboot" must
		// appear as its own argument with that exact case.
		if( args.contains( AUTOREBOOT_PARAM ) )
		{
			com.aldelix.util.iSystem system = SystemFactory.getInstance().getSystem();
			if( system.isWindows() )
			{
				try
				{
					// The redirection policy and the reboot handler are installed inside the same
					// try block; if either throws, willreboot stays false and a later
					// "autorestart" argument is still honoured.
					com.dalvinia.filing.SerializableFile.addRedirectionPolicy( new com.dalvinia.filing.OverwriteApplicationFilesOnRebootPolicy() );
					com.dalvinia.agent.AgentApplication.getLocalInstance().setAutoRestartHandler( new AutoRebootHandler() );

					if( DEBUG_COMMAND_LINE )
						Debug.log.out( "RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled" );

					willreboot = true;
				}
				catch( Exception ex )
				{
					Debug.log.out( "RemotePlaybackEngine.enableCommandLineFeatures - unable to enable autoreboot policy", ex );
				}
			}
			else
			{
				Debug.log.out( "\"autoreboot\" feature not supported on this platform, and will be ignored." );
			}
		}


		// Example: with both "autoreboot" and "autorestart" on Windows, only the reboot handler is
		// set; on other platforms "autoreboot" is ignored and the restart handler is set.
		if( !willreboot )
		if( args.contains( AUTORESTART_PARAM ) )
		{
			com.dalvinia.agent.AgentApplication.getLocalInstance().setAutoRestartHandler( new com.dalvinia.agent.AgentApplication.RestartHandler() );
			if( DEBUG_COMMAND_LINE )
				Debug.log.out( "RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled" );
		}
	}


	private static 
	void analyzeDisplay()
	{
		try
		{
			java.awt.GraphicsEnvironment env = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
			java.awt.GraphicsDevice device = env.getDefaultScreenDevice();
			Debug.log.out( "RemotePlaybackEngine.analyzeDisplay - current mode:" + label( device.getDisplayMode() ) );
			Debug.log.out( "RemotePlaybackEngine.analyzeDisplay - available modes:" );
			java.awt.DisplayMode[] modes = device.getDisplayModes();
			for( java.awt.DisplayMode mode : modes )
			{
				Debug.log.out( label( mode ) );
			}

			if( modes.length <= 1 )
			{
				Debug.log.out( "Only one mode supported, no need to change" );
				return;
			}

			java.util.Arrays.sort( modes, new DisplayModeComparator() );
			java.awt.DisplayMode bestmode = modes[ modes.length - 1 ];
			Debug.log.out( "Determined \"best\" mode: " + label( bestmode ) );
			com.dalvinia.windows.ui.WindowsUISupport winuisupport = ( (XPSystem) SystemFactory.getInstance().getSystem() ).getUiSupport();

			java.util.List<com.dalvinia.windows.ui.devicecontext.DisplayDevice> devices = winuisupport.getDisplayDevices( 0 );
			Debug.log.out( "Available Displays: " + devices );
			// remove those displays which are not attached to the desktop
			devices = new java.util.ArrayList<>( devices );
			java.util.Iterator<com.dalvinia.windows.ui.devicecontext.DisplayDevice> it = devices.iterator();
			while( it.hasNext() )
			{
				com.dalvinia.windows.ui.devicecontext.DisplayDevice dd = it.next();
				if( !dd.hasStateFlag( 1 ) )
					it.remove();
			}
			Debug.log.out( "Desktop displays: " + devices );

			com.dalvinia.windows.ui.Desktop thread_desktop = winuisupport.getCurrentThreadDesktop();
			com.dalvinia.windows.ui.Desktop input_desktop = winuisupport.openInputDesktop( 0, false, Integer.MIN_VALUE );
			input_desktop.setThreadDesktop();

			com.dalvinia.windows.ui.devicecontext.DeviceMode devicemode = new com.dalvinia.windows.ui.devicecontext.DeviceMode();
			devicemode.setHeightPixels( bestmode.getHeight() );
			devicemode.setWidthPixels( bestmode.getWidth() );
			if( bestmode.getBitDepth() != java.awt.DisplayMode.BIT_DEPTH_MULTI )
				devicemode.setBitDepth( bestmode.getBitDepth() );

			try
			{
				Debug.log.out( "Attempting to set default device mode." );
				winuisupport.changeDisplaySettings( devicemode, 0 );
				Debug.log.out( "Display mode changed!" );
			}
			catch( java.lang.Throwable t )
			{
				Debug.log.out( "Display setting change failed:", t );
			}

			if( devices.isEmpty() )
			{
				Debug.log.out( "No display devices attached to this desktop?!" );
			}
			else
			{
				for( com.dalvinia.windows.ui.devicecontext.DisplayDevice dd : devices )
				{
					try
					{
						Debug.log.out( "Attempting to set device mode on " + dd );
						winuisupport.changeDisplaySettings( dd._device_name, devicemode, 0 );
						Debug.log.out( "Display mode changed!" );
					}
					catch( java.lang.Throwable t )
					{
						Debug.log.out( "Display setting change failed:", t );
					}
				}
			}

			thread_desktop.setThreadDesktop();

			input_desktop.close();
		}
		catch( java.lang.Throwable ex )
		{
			Debug.log.out( "RemotePlaybackEngine.analyzeDisplay", ex );
		}

	}

	private static 
	class DisplayModeComparator
		implements java.util.Comparator<java.awt.DisplayMode>
	{
		/**
		 * Orders modes by pixel area, then by bit depth, ascending; for example 1024x768 (786432)
		 * sorts before 1280x720 (921600), and equal areas fall back to depth.
		 */
		public
		int compare( java.awt.DisplayMode o1, java.awt.DisplayMode o2 )
		{
			int area1 = o1.getWidth() * o1.getHeight();
			int area2 = o2.getWidth() * o2.getHeight();

			if( area1 != area2 )
				return area1 - area2;

			return o1.getBitDepth() - o2.getBitDepth();
		}
	}

	/**
	 * Formats a mode as "[width=W,height=H,depth=D,refresh=R]", writing MULTI or UNKNOWN in place
	 * of the AWT sentinel values.
	 */
	private static
	String label( java.awt.DisplayMode mode )
	{
		StringBuilder builder = new StringBuilder( 64 );
		builder.append( "[width=" );
		builder.append( mode.getWidth() );
		builder.append( ",height=" );
		builder.append( mode.getHeight() );

		builder.append( ",depth=" );
		int depth = mode.getBitDepth();
		if( depth == java.awt.DisplayMode.BIT_DEPTH_MULTI )
			builder.append( "MULTI" );
		else
			builder.append( depth );

		builder.append( ",refresh=" );
		int refresh = mode.getRefreshRate();
		if( refresh == java.awt.DisplayMode.REFRESH_RATE_UNKNOWN )
			builder.append( "UNKNOWN" );
		else
			builder.append( refresh );

		builder.append( ']' );

		return builder.toString();
	}

	private static 
	void printReadyMessage()
	{
		Debug.log.out( com.aldelix.util.TextFactory.getText( "console.LoadEngine.ready" ) );
	}


	public static 
	void init()
		throws java.rmi.RemoteException, IllegalStateException
	{
		EngineClientSocketFactory client_socket_factory = createDefaultRmiClientSocketFactory();
		Registry registry;
		int registry_port = SystemProperties.getInstance().getRmiRegistryPort();
		int engine_port = SystemProperties.getInstance().getRmiEnginePort();
		try
		{
			// Tries to create a registry inside this JVM first, using the engine's client socket
			// factory and the local server factory.
			registry = LocateRegistry.createRegistry( registry_port, client_socket_factory, LOCAL_SERVER_FACTORY );
		}
		catch( RemoteException re )
		{
			// the registry may already exist; get it instead...
			try
			{
				// A null host makes RMI use the local host. If this also fails, the original
				// creation exception is rethrown, not the lookup error.
				registry = LocateRegistry.getRegistry( null, registry_port, client_socket_factory );
			}
			catch( RemoteException dblex )
			{
				throw re;
			}
		}

		StringBuilder listening_msg = new StringBuilder( com.aldelix.util.TextFactory.getText( "console.LoadEngine.listeningOn" ) )
											.append( ' ' );
		try
		{
			listening_msg.append( LOCAL_SERVER_FACTORY.getBindingAddressName() );
		}
		catch( UnknownHostException e ){}
		listening_msg.append( ':' )
					.append( registry_port );

		Debug.log.out( listening_msg.toString() );
		// Echo to the console is switched on only after the listening message has been logged.
		Debug.log.setEchoToConsole( true );

		String rmi_server_host_override = System.getProperty( "java.rmi.server.hostname" );
		if( rmi_server_host_override != null )
		{
			Debug.log.out
			(
				TextFactory.getText
				(
					"console.hostname_override",
					new Object[]{ rmi_server_host_override }
				)
			);
		}


		RemotePlaybackEngine engine = new RemotePlaybackEngine( client_socket_factory );
		try
		{
			// The engine is bound under RMI_SERVER_NAME, and the agent control under
			// "PeltaNorAgentApplication", the same name getAgentControl looks up.
			registry.bind( RMI_SERVER_NAME, engine );
			registry.bind
			(
				"PeltaNorAgentApplication", 
				UnicastRemoteObject.exportObject
				(
					engine._application_control,
					engine_port,
					client_socket_factory,
					LOCAL_SERVER_FACTORY
				)
			);
		}
		catch( java.rmi.AlreadyBoundException abe )
		{
			// A name already in the registry means another engine is bound there; this engine is
			// stopped and startup fails with IllegalStateException carrying the localized message.
			engine.stop();

			String message = com.aldelix.util.TextFactory.getText( "console.LoadEngine.already_bound" );
			Debug.log.out( message );

			throw new IllegalStateException( message );
		}
		catch( RemoteException re )
		{
			// let's make sure the engine is unexported...
			engine.stop();

			throw re;
		}

		Debug.log.out( com.aldelix.util.TextFactory.getText( "console.LoadEngine.started" ) );
		com.dalvinia.net.NetworkAddressFactory.externalInitialize();
	}


	public 
	void sendFile( byte[] bArray, String strFileName )
		throws RemoteException, java.io.IOException, java.io.FileNotFoundException
	{
		Debug.log.out( com.aldelix.util.TextFactory.getText( "console.LoadEngine.receiving", new Object[]{ strFileName } ) );
		// Forward slashes are turned into the platform separator, so a name like "scripts/a.txt"
		// is also handled on Windows.
		File f = new File( strFileName.replace( '/', File.separatorChar ) );
		// the name must stay inside the engine's working folder
		if( !f.getAbsoluteFile().toPath().normalize().startsWith( new File( "" ).getAbsoluteFile().toPath() ) )
			throw new java.io.IOException( "File name is outside the engine folder: " + strFileName );
		// Missing parent directories are created only when the target does not yet exist.
		if( !f.exists() )
		{
			File parent = f.getParentFile();
			if( parent != null )
			if( !parent.exists() )
				parent.mkdirs();
		}
		// Any existing file is deleted and recreated, so the whole byte array replaces the old
		// content instead of being appended.
		f.delete();
		f.createNewFile();

		try( java.io.FileOutputStream stream = new java.io.FileOutputStream( f ) )
		{
			stream.write( bArray );
		}
	}




	public void sendFile( SerializableFile content  )
		throws RemoteException, IOException
	{
		// The receipt is logged only after the superclass has stored the content, so a failed
		// transfer is not logged as received.
		super.sendFile( content );
		if( _debug_sendFile )
			Debug.log.out( com.aldelix.util.TextFactory.getText( "console.LoadEngine.receiving", new Object[]{ content.getFile() } ) );
	}



	public SerializableFile downloadFile( com.dalvinia.filing.IFilePath path )
		throws IOException
	{
		// Keeps the file's extension, dot included, for the temp file: "report.csv" gives ".csv",
		// "data.tar.gz" gives ".gz", and "README" gives null.
		String trailer = path.getFile().getName(); 
		int dot = trailer.lastIndexOf( '.' );
		if( dot >= 0 )
			trailer = trailer.substring( dot );
		else
			trailer = null;
		// The content is wrapped together with a temp path prefixed "wplt_download"; the wrapped
		// file is returned to the remote caller.
		SerializableFile file = new SerializableFile( path, new com.dalvinia.filing.TempFilePath("wplt_download", trailer, true ) );

		if( _debug_sendFile )
			Debug.log.out( com.aldelix.util.TextFactory.getText( "console.LoadEngine.sending", new Object[]{ file.getFile() } ) );

		return file;
	}







	public 
	Collection<FileMetaInfo> filterOutAvailableFiles( java.util.Collection<FileMetaInfo> files )
	{
		// Returns whatever the upload manager leaves after removing the files it reports as
		// already available on this engine.
		return com.dalvinia.filing.UploadFileManager.removeAvailableFilesFrom( files );
	}




	public 
	void setIdleTermination( boolean enabled, Duration duration )
	{
		// Disabling may pass a null duration; that null is still written to the properties.
		if( enabled 
			&& duration == null )
			throw new IllegalArgumentException( "duration cannot be null if enabled is true" );

		SystemProperties.getInstance().setIdleEngineTerminationDuration( duration );
		SystemProperties.getInstance().setIdleEngineTerminationEnabled( enabled );
		try
		{
			// A failed save is only logged: the new values still take effect in memory and the
			// terminator is still reset, but they may not survive a restart.
			SystemProperties.getInstance().save();
		}
		catch( IOException e )
		{
			Debug.log.out( "RemotePlaybackEngine.setIdleTermination() - unable to save system properties", e );
		}

		_idle_engine_terminator.reset( enabled );
	}




	public Duration getIdleTerminationDuration()
	{
		// Both getters read the shared properties singleton, so they reflect the last
		// setIdleTermination call even when its save failed.
		return com.aldelix.trainer.model.SystemProperties.getInstance().getIdleEngineTerminationDuration();
	}

	public 
	boolean isIdleTerminationEnabled()
	{
		return com.aldelix.trainer.model.SystemProperties.getInstance().isIdleEngineTerminationEnabled();
	}
	
	public void start() throws RemoteException, IllegalArgumentException
	{
		super.start();

		// Runs after super.start(), so the agent is only asked to stay non-idle once the engine
		// has started without throwing; stop releases this request.
		com.dalvinia.agent.AgentApplication.getLocalInstance().requestNonIdle( this );
	}
	
	/**
	*	In addition to the usual stopping behavior, this method
	*	will release the engine's non-idle request and print an appropriate
	*	console message to notify the user.
	*/
	public 
	void stop()
	{
		super.stop();

		com.dalvinia.agent.AgentApplication.getLocalInstance().releaseNonIdle( this );

		printReadyMessage();
	}


	public 
	static
	iPlaybackEngine getInstance( String host, int port,  java.net.Proxy proxy )
		throws java.rmi.RemoteException, java.rmi.NotBoundException
	{
		Remote registry_entry = lookup( host, port, proxy, RMI_SERVER_NAME );

		// Throws ClassCastException if the object bound under this name does not implement
		// iPlaybackEngine.
		return (iPlaybackEngine) registry_entry;
	}


	/**
	*	The second RMI service provide for lifecycle control of the engine application.
	*/
	public static 
	com.dalvinia.agent.IAgentApplication getAgentControl( String host, int port, java.net.Proxy proxy )
		throws java.rmi.RemoteException, java.rmi.NotBoundException
	{

		Remote registry_entry = lookup( host, port, proxy, "PeltaNorAgentApplication" );

		return (com.dalvinia.agent.IAgentApplication) registry_entry;
	}


	private static 
	Remote lookup( String host, int port, java.net.Proxy proxy, String appid )
		throws java.rmi.RemoteException, java.rmi.NotBoundException
	{
		EngineClientSocketFactory factory = createDefaultRmiClientSocketFactory();
		// Each lookup builds its own socket factory, so the proxy set here affects only this
		// registry connection.
		factory.setProxy( proxy );

		EngineClientSocketFactory.OverrideConnectionRequest override = null;
		// Sets a default connection for incoming factories from this proxy and host; the finally
		// block restores it, even when the lookup throws NotBoundException or RemoteException.
		override = EngineClientSocketFactory.setDefaultConnectionForIncomingFactory( proxy, host ); 
		try
		{
			Registry registry = LocateRegistry.getRegistry( host, port, factory );
			return registry.lookup( appid );
		}
		finally
		{
			override.restore();
		}
	}

	public final static String AUTOREBOOT_PARAM = "autoreboot";
	public final static String AUTORESTART_PARAM = "autorestart";

	/**
	 * Not final, and read once when the class loads; it only controls extra logging in
	 * enableCommandLineFeatures.
	 */
	public static 
	boolean DEBUG_COMMAND_LINE = com.aldelix.util.DebugProperties.getDebugState( "RemotePlaybackEngine.command_line_args" );
}
