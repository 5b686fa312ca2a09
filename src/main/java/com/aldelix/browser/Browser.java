package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Browser implements Serializable
	{
	public static final class ExtractedVersion
		{
		public final long _major;
		public final long _minor;
		public final long _patch;

		public ExtractedVersion( long maj, long min, long pat )
			{
			_major = maj;
			_minor = min;
			_patch = pat;
			}

		/**
		 * Compares major, then minor, then patch. The first field that differs decides the result,
		 * and equal versions count as at least. For example, 2.5.0 is at least 2.4.9, and 2.4.9 is
		 * not at least 2.5.0.
		 */
		public boolean atLeast( long maj, long min, long pat )
			{
			if( _major > maj )
				return true;
			else if( _major < maj )
				return false;
			else if( _minor > min )
				return true;
			else if( _minor < min )
				return false;
			else if( _patch >= pat )
				return true;
			else
				return false;

			}
		}

	private ArrayList<String> _args = new ArrayList<>();

	private boolean _isDefault;

	private boolean _isWebDriverDefault;

	private boolean _clearCache;

	private boolean _clearCookies;

	/**
	 * Browsers count as auto-discovered unless this is cleared.
	 */
	private boolean _auto_discovered = true;

	private boolean _is_system_default = false;

	private boolean _use_system_settings = false;

	private boolean _continue_recording_after_process_exit = false;

	protected BrowserProxySettings _settings;

	/**
	 * Snapshot of the browser's "original" proxy settings, kept apart from the current _settings so that they can
	 * be shown to the user as found.
	 */
	protected BrowserProxySettings _settingsOriginal;

	private String _name;

	private String _version;

	private String _path;

	/**
	 * Holds the processes started through displayURL, for close() to end. It is transient, so both
	 * constructors and readObject rebuild it through initializeTransientFields.
	 */
	private transient Queue<Process> _launched_browsers;

	/**
	 * Debug information:<br/><br/>
	 *
	 * Set this property to <code>true</code> in order to dump information about this browser's process
	 * launch.<br/><br/>
	 *
	 * <b>Debug property: </b> <code>Browser.launch</code>
	 */
	public static boolean _debug_browser_launch = DebugProperties.getDebugState( "Browser.launch" );

	public static boolean _debug_discovery = DebugProperties.getDebugState( "Browser.discovery" );

	protected Browser( String name, String version, String path )
		{
		this._name = name;
		this._version = version;
		this._path = path;
		initializeTransientFields();
		}

	/**
	 * The canonical path is preferred. If it cannot be resolved, the absolute path is stored
	 * instead, so _path is never left unset by this constructor.
	 */
	protected Browser( String name, String version, File path )
		{
		this._name = name;
		this._version = version;

		try
			{
			this._path = path.getCanonicalPath();
			}
		catch( IOException ex )
			{
			Debug.log.out( "Browser<init> - unable to resolve canonical file path:", ex );
			this._path = path.getAbsolutePath();
			}

		initializeTransientFields();
		}

	/**
	 * Default implementation, does nothing.
	 *
	 * @throws Exception
	 */
	public void reinitializeOriginalProxySettings() throws Exception
		{
		}

	public String getName()
		{
		return _name;
		}

	public String getVersion()
		{
		return _version;
		}

	/**
	 * Returns a boolean indicating whether or not this type of Browser begins recording when launched.
	 *
	 * @return
	 */
	public boolean isRecordingSupported()
		{
		return true;
		}

	/**
	 * Returns a boolean indicating whether this type of Browser supports Real Browser Recording mode.
	 *
	 * @return
	 */
	public boolean isRealBrowsersSupported()
		{
		return false;
		}

	/**
	 * Returns a boolean indicating whether this Browser instance supports allowing the browser to be configured while
	 * both recording and/or playing back.
	 *
	 * @param real_browser_recording
	 * @return
	 */
	public boolean allowConfigureWhileRunning( boolean real_browser_recording )
		{
		return true;
		}

	/**
	 * Returns a boolean indicating whether this Browser instance needs a software update.
	 *
	 * @return
	 */
	public boolean needsSoftwareUpdate()
		{
		return false;
		}

	/**
	 * Extract the major, minor, and patch versions as ExtractedVersion using regex from the specified versionString
	 * Note: patch is 0 if not found
	 *
	 * @param version_string
	 * @return ExtractedVersion with fields major, minor, patch as long. Returns null upon failure
	 */
	public static ExtractedVersion extractVersion( String version_string )
		{
		Matcher m3 = Pattern.compile( "(\\d+)\\.(\\d+)\\.(\\d+)" ).matcher( version_string );
		Matcher m2 = Pattern.compile( "(\\d+)\\.(\\d+)" ).matcher( version_string );
		try
			{
			if( m3.find() )
				{
				return new ExtractedVersion( Long.parseLong( m3.group( 1 ) ), Long.parseLong( m3.group( 2 ) ), Long.parseLong( m3.group( 3 ) ) );
				}
			else if( m2.find() )
				{
				return new ExtractedVersion( Long.parseLong( m2.group( 1 ) ), Long.parseLong( m2.group( 2 ) ), 0 );
				}
			}
		catch( IllegalStateException is )
			{
			return null;
			}
		catch( IndexOutOfBoundsException io )
			{
			return null;
			}
		catch( NumberFormatException nf )
			{
			return null;
			}
		return null;
		}

	/**
	 * Return a description string that summarizes this instance.
	 *
	 * @return
	 */
	public String getDescription()
		{
		return _name + " (" + _version + ")";
		}

	public String getPath()
		{
		return _path;
		}

	public void setPath( String path )
		{
		this._path = path;
		}

	public void setArgs( ArrayList<String> args )
		{
		this._args = args;
		}

	public void setName( String name )
		{
		this._name = name;
		}

	/**
	 * @return <code>true</code> if this Browser instance represents the
	 * system default browser.
	 */
	public boolean isSystemDefault()
		{
		return _is_system_default;
		}

	/**
	 * @param is_system_default <code>true</code> if this Browser instance represents the
	 * system default browser.
	 */
	public void setSystemDefault( boolean is_system_default )
		{
		this._is_system_default = is_system_default;
		}

	/**
	 * This setting controls whether Browsers will attempt to re-use the system's
	 * default HTTP proxy settings for use in their own environment.
	 *
	 * @return
	 */
	public boolean getUseSystemSettings()
		{
		return _use_system_settings;
		}

	public void setUseSystemSettings( boolean b )
		{
		this._use_system_settings = b;
		}

	/**
	 * Special handling for when a Browser process exits before we're done with
	 * our work recording steps.
	 *
	 * @return <code>true</code> to continue the recording process
	 * until a <em>manual</em> termination (either via the Stop button or
	 * closing the browser window), <code>false</code> to stop recording when the
	 * process exits (even if the user still has browser window(s) open).
	 */
	public boolean getContinueRecordingAfterProcessExit()
		{
		return _continue_recording_after_process_exit;
		}

	public void setContinueRecordingAfterProcessExit( boolean b )
		{
		this._continue_recording_after_process_exit = b;
		}

	public boolean isAutoDiscovered()
		{
		return _auto_discovered;
		}

	public void setAutoDiscovered( boolean auto_discovered )
		{
		this._auto_discovered = auto_discovered;
		}

	public void setVersion( String version )
		{
		this._version = version;
		}

	public boolean getClearCache()
		{
		return _clearCache;
		}

	public void setClearCache( boolean b )
		{
		this._clearCache = b;
		}

	public boolean getClearCookies()
		{
		return _clearCookies;
		}

	public void setClearCookies( boolean b )
		{
		this._clearCookies = b;
		}

	public void setIsDefault( boolean b )
		{
		this._isDefault = b;
		}

	public boolean getIsDefault()
		{
		return _isDefault;
		}

	public void setIsWebDriverDefault( boolean b )
		{
		this._isWebDriverDefault = b;
		}

	public boolean getIsWebDriverDefault()
		{
		return _isWebDriverDefault;
		}

	/**
	 * Clients should expect and handle <code>null</code> responses gracefully.
	 *
	 * @return Current/desired proxy settings for this browser type.
	 */
	public BrowserProxySettings getProxySettings()
		{
		return _settings;
		}

	/**
	 * Sets the current/desired proxy settings for this browser.
	 *
	 * @param settings
	 */
	public void setProxySettings( BrowserProxySettings settings )
		{
		_settings = settings;
		}

	/**
	 * Clients should expect and handle <code>null</code> responses gracefully.
	 *
	 * @return Pre-patched (original state before Use This Proxy / Do Not Use Proxy operation) proxy settings for this browser type.
	 */
	public BrowserProxySettings getOriginalProxySettings()
		{
		return _settingsOriginal;
		}

	/**
	 * Sets the original proxy settings for this browser.
	 *
	 * @param settings
	 */
	public void setOriginalProxySettings( BrowserProxySettings settings )
		{
		_settingsOriginal = settings;
		}

	@Override
	public String toString()
		{
		String s = _name + " " + _version + "  (" + _path + ")";

		// Proxy settings are appended only when they are present.
		if( _settings == null )
			{
			return s;
			}

		s += _settings.toString();

		return s;
		}

	/**
	 * Returns the {@link SystemCertificateStore} instance that can be used to install SSL CA certificates
	 * globally if necessary (i.e. as done when using a local executable with WebDriver).
	 * If {@link #getUseSystemSettings} is false, this method returns <code>null</code>
	 * indicating that the OS-specific SSL CA store should not be used.
	 */
	public SystemCertificateStore getRootCertificateStore() throws IOException
		{
		if( !getUseSystemSettings() )
			{
			return null;
			}

		com.aldelix.util.iSystemFactory factory = SystemFactory.getInstance();
		iSystem system = factory.getSystem();
		return system.getRootCertificateStore( true );
		}

	/**
	 * Equality is decided by name alone, so getName() must be non-null on this instance.
	 */
	@Override
	public boolean equals( Object o )
		{
		if( o instanceof Browser == false )
			{
			return false;
			}
		return this.getName().equals( ((Browser)o).getName() );
		}

	@Override
	public int hashCode()
		{
		return this.getName().hashCode();
		}

	/**
	 * Public accessor for launchNewBrowser.
	 *
	 * @throws IOException
	 */
	public Process displayURL( final String url, final BrowserLaunchContext blc ) throws IOException
		{
		final Process instance = launchNewBrowser( url, blc );

		if( blc != BrowserLaunchContext.REAL_BROWSER_RECORDING )
			{
			StreamUtils.asyncTransfer( instance.getInputStream(), System.out, 128, false );
			}
		OutputStream error_target = System.err;
		final boolean debug_launch = _debug_browser_launch;
		if( debug_launch )
			{
			error_target = new ByteArrayOutputStream( 512 );
			}
		StreamUtils.asyncTransfer( instance.getErrorStream(), error_target, 128, false );

		if( debug_launch && error_target instanceof ByteArrayOutputStream )
			{
			Debug.log.out( "Browser Launch Output: " + ((ByteArrayOutputStream)error_target).toString() );
			}

		_launched_browsers.offer( instance );
		return instance;
		}

	protected Process launchNewBrowser( String url, BrowserLaunchContext blc ) throws IOException
		{
		return launchExternalProcess( this, url, blc );
		}

	/**
	 * Launch a new instance of the specified Browser start it optionally pointing at the specified URL.
	 *
	 * @param b
	 * @param url
	 * @return
	 * @throws IOException
	 */
	static Process launchExternalProcess( Browser b, String url, BrowserLaunchContext blc ) throws IOException
		{
		List<String> arguments = b.getExecutionArguments( true, url, blc );

		if( _debug_browser_launch )
			{
			Debug.log.out( "Browser Launch Command: " + arguments );
			}

		// redirectErrorStream merges stderr into stdout, so one reader of the input stream sees
		// everything the process prints.
		ProcessBuilder builder = new ProcessBuilder( arguments );
		builder.redirectErrorStream( true );
		Process process = builder.start();

		// For real browser recording, a separate thread is the only reader: it echoes the lines that
		// mention extensions, developer, load or manifest to stderr and the rest to stdout. The
		// thread ends when the stream reaches end of file.
		if( blc == BrowserLaunchContext.REAL_BROWSER_RECORDING )
			{
			System.err.println( "### CAPTURING CHROME OUTPUT FOR DEBUGGING ###" );
			new Thread( () -> {
				try( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) )
					{
					String line;
					while( (line = reader.readLine()) != null )
						{
						if( line.contains( "Extension" ) || line.contains( "extension" ) ||
							line.contains( "developer" ) || line.contains( "load" ) ||
							line.contains( "manifest" ) )
							{
							System.err.println( "[Chrome] " + line );
							}
						else
							{
							System.out.println( line );
							}
						}
					}
				catch( Exception e )
					{
					System.err.println( "### Error reading Chrome output: " + e.getMessage() );
					}
			}, "Chrome-Output-Reader" ).start();
			}

		return process;
		}

	/**
	 * @return A List of String objects.
	 */
	protected List<String> getExecutionArguments( boolean include_executable, String url, BrowserLaunchContext blc )
		{
		List<String> args = new ArrayList<String>();
		if( include_executable )
			{
			args.add( getPath() );
			}
		if( _args != null )
			{
			args.addAll( _args );
			}
		if( url != null )
			{
			args.add( url );
			}

		return args;
		}

	/**
	 * Return a browser type identifier for RealBrowsers based on the specified
	 * BrowserContext.  Throw an exception if real browser support cannot be
	 * provided.
	 *
	 * @param context Context.
	 * @return BrowserInstance.
	 * @see com.dalvinia.realbrowsers.model.browsers.BrowserType
	 */
	public BrowserInstance getBrowserInstance( BrowserContext context )
		{
		throw new IllegalArgumentException( "Cannot get real browser instance for browser class: " + this.getClass().getSimpleName() );
		}

	public BrowserType getType()
		{
		return null;
		}

	/**
	 * On macOS the queue of launched processes is left as is, and pkill -f ends every process
	 * whose full command line matches the browser name as a pattern, not only those started here.
	 * Exit code 0 means at least one process matched and 1 means none did. On other platforms,
	 * each process queued by displayURL is taken off and ended.
	 */
	public void close( boolean graceful )
		{
		iSystem system = SystemFactory.getInstance().getSystem();

		if( !system.isOSX() )
			{
			ProcessKiller killer = system.getProcessKiller();

			Process launched;
			while( (launched = _launched_browsers.poll()) != null )
				{
				try
					{
					// exitValue() throws while the process is still running, so reaching the catch
					// means it is alive. Processes that have already exited are simply dropped
					// from the queue.
					launched.exitValue();
					}
				catch( Exception ex )
					{
					// A graceful close is tried only for WindowsProcess instances when a killer is
					// available. If that kill succeeds, destroy() is skipped. If it throws,
					// control falls through to destroy().
					if( graceful && killer != null && launched instanceof WindowsProcess )
						{
						try
							{
							WindowsProcess proc = (WindowsProcess)launched;
							killer.kill( new ProcessKillerTarget( proc.getProcessId(), false ) );
							// may not have exited yet, but killed <em>properly</em>
							continue;
							}
						catch( Exception killfail )
							{
							Debug.log.out( "Browser.close - graceful browser termination failed: ",
								killfail );
							}
						}

					launched.destroy();
					}
				}
			}
		else
			{
			try
				{
				ProcessBuilder builder = new ProcessBuilder( "pkill", "-f", getName() );
				Process p = builder.start();
				int exitCode = p.waitFor();

				if( exitCode == 0 )
					{
					Debug.log.out( "Browser.close() - Successfully closed " + getName() + " processes on macOS" );
					}
				else if( exitCode == 1 )
					{
					Debug.log.out( "Browser.close() - No " + getName() + " processes found to close on macOS" );
					}
				else
					{
					Debug.log.out( "Browser.close() - pkill returned exit code " + exitCode + " for " + getName() );
					}
				}
			catch( Exception e )
				{
				Debug.log.out( "Encountered something unexpected while trying to close browser.", e );
				}
			}
		}

	protected iProxyIgnoreCalculator _proxyIgnoreCalculator = null;

	void setProxyIgnoreCalculator( iProxyIgnoreCalculator calc )
		{
		_proxyIgnoreCalculator = calc;
		}

	/**
	 *
	 * If this browser's proxy settings do not match the specified BrowserLaunchContext, attempt to set them.
	 *
	 * @param context allows for methods to know exactly where we're launching to account for previous and next state of the browser
	 * @throws Exception
	 */
	public void setCurrentProxySettings( final BrowserLaunchContext context ) throws Exception
		{
		// a browser whose original settings were never read gets none back (see getProxySettings)
		if( getProxySettings() != null )
			saveOverwritableUserPreferences( getProxySettings().getBrowserUserPreferences() );
		}

	public abstract void clearCache();

	public abstract void clearCookies();

	/**
	 * An entry in add is skipped when its path is non-null but does not exist, so entries with a
	 * null path are always considered. If replace_existing is false, or the same instance is
	 * already present, the existing entry with that name wins. Otherwise every existing entry with
	 * that name is removed, because the loop does not stop after a removal, and its default, cache
	 * and cookie flags carry over. Returns true only if existing.add reported a change.
	 */
	public static boolean mergeBrowsers( Collection<Browser> existing, Collection<Browser> add, boolean replace_existing )
		{
		boolean changed = false;

		for( Browser adding : add )
			{
			if( adding.getPath() != null && !new File( adding.getPath() ).exists() )
				{
				Debug.log.out( "Refusing to auto-detect Browser with non-existant path: " + adding.getPath() );
				continue;
				}

			Iterator<Browser> existing_browsers = existing.iterator();
			boolean should_add_detected = true;
			while( existing_browsers.hasNext() )
				{
				Browser b = existing_browsers.next();
				if( b.getName().equals( adding.getName() ) )
					{
					if( !replace_existing || b == adding )
						{
						should_add_detected = false;
						break;
						}
					else // not checking itself, so remove it since there is a conflicting name
						{
						existing_browsers.remove();
						// Restore some settings from the existing browser, otherwise
						// they would be replaced by the auto-discovered ones.
						adding.setIsDefault( b.getIsDefault() );
						adding.setClearCache( b.getClearCache() );
						adding.setClearCookies( b.getClearCookies() );
						}
					}
				}
			if( should_add_detected )
				{
				changed |= existing.add( adding );
				}
			}
		return changed;
		}

	/**
	 * Each browser family is searched inside its own try block, so a failure in one does not stop
	 * the others. The merge never replaces, so when two entries share a name, the one found first
	 * is kept. The search order is Safari, Mozilla-like, Chrome, PhantomJS, then the others.
	 */
	public static List<Browser> findInstalledBrowsers()
		{
		List<Browser> newBrowsers = new ArrayList<Browser>();

		try
			{
			ArrayList list = Safari.findInstallations();
			if( list != null && list.size() > 0 )
				{
				mergeBrowsers( newBrowsers, list, false );
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for Safari browser)", e );
			}

		try
			{
			ArrayList list = Mozilla.findInstallations();
			if( list != null && list.size() > 0 )
				{
				mergeBrowsers( newBrowsers, list, false );
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for Mozilla-like browsers)", e );
			}

		try
			{
			ArrayList list = Chrome.findInstallations();
			if( list != null && list.size() > 0 )
				{
				mergeBrowsers( newBrowsers, list, false );
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for Chrome)", e );
			}

		try
			{
			ArrayList list = PhantomJS.findInstallations();
			if( list != null && list.size() > 0 )
				{
				mergeBrowsers( newBrowsers, list, false );
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for PhantomJS)", e );
			}

		try
			{
			ArrayList<Browser> list = findOtherBrowserInstallations();
			if( list != null )
				{
				mergeBrowsers( newBrowsers, list, false );
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for browsers in the \"other\" category)", e );
			}

		if( _debug_discovery == true )
			{
			StringBuilder builder = new StringBuilder( 1024 );

			builder.append( "--[Detected Browser Configuration Summary]--" );
			builder.append( Utils.EOL );
			for( Iterator<Browser> i = newBrowsers.iterator(); i.hasNext(); )
				{
				builder.append( i.next() );
				builder.append( Utils.EOL );
				}
			builder.append( "--[End Browser Configuration Summary]--" );

			Debug.log.out( builder.toString() );
			}

		return newBrowsers;
		}

	public static ArrayList<Browser> findOtherBrowserInstallations()
		{
		ArrayList<Browser> result = new ArrayList<Browser>();

		String programfiles = System.getenv( "PROGRAMFILES" );
		String programfilesx86 = System.getenv( "PROGRAMFILES(X86)" );

		try
			{
			if( programfiles != null )
				{
				File safari_exe = new File( programfiles, "Safari/Safari.exe" );
				if( safari_exe.exists() )
					{
					try
						{
						Browser safari = CustomBrowser.newAutodiscoveredBrowser( "Safari", safari_exe.getCanonicalPath() );
						result.add( safari );
						}
					catch( Exception e )
						{
						Debug.log.out( e.toString() );
						}
					}
				}
			// The x86 folder is skipped when it is the same as PROGRAMFILES, so the same Safari is
			// not listed twice.
			if( programfilesx86 != null && !programfilesx86.equals( programfiles ) )
				{
				File safari_exe = new File( programfilesx86, "Safari/Safari.exe" );
				if( safari_exe.exists() )
					{
					try
						{
						Browser safari = CustomBrowser.newAutodiscoveredBrowser( "Safari (x86)", safari_exe.getCanonicalPath() );
						result.add( safari );
						}
					catch( Exception e )
						{
						Debug.log.out( e.toString() );
						}
					}
				}
			}
		catch( Exception e )
			{
			Debug.log.out( "Autodetection failed (while looking for Apple/Safari browsers)" );
			}

		// These two NoBrowser entries are always added on every platform. One reuses the system
		// proxy settings and the other does not.
		NoBrowser systemwide = new NoBrowser( TextFactory.getText( "NoBrowser.systemwide_proxy" ) );
		systemwide.setUseSystemSettings( true );
		NoBrowser direct_requests_only = new NoBrowser( TextFactory.getText( "NoBrowser.no_proxy" ) );
		direct_requests_only.setUseSystemSettings( false );
		result.add( systemwide );
		result.add( direct_requests_only );
		return result;
		}

	/**
	 * Returns a copy of the original proxy settings for use by the Recorder.
	 *
	 * @return BrowserProxySettings instance, or <code>null</code> if unavailable.
	 */
	public BrowserProxySettings loadSettingsForRecorder()
		{
		BrowserProxySettings proxy = getOriginalProxySettings();
		return proxy != null ? proxy.getClone() : null;
		}

	protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException
		{
		return Collections.emptyMap();
		}

	public Map<String, Serializable> getUserPreferencesForRecording()
		{
		return Collections.emptyMap();
		}

	protected void saveOverwritableUserPreferences( Map<String, Serializable> prefs ) throws IOException
		{
		}

	/**
	 * _launched_browsers is transient, so it comes back null after deserialization. It must be
	 * rebuilt here, or displayURL and close would fail on the first use.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
		{
		in.defaultReadObject();
		initializeTransientFields();
		}

	private void initializeTransientFields()
		{
		_launched_browsers = new ConcurrentLinkedQueue<Process>();
		}

	/**
	 * By default this is only the file name of the executable path, which must be non-null. The
	 * LinkedHashSet keeps insertion order for any names that subclasses add.
	 */
	public Set<String> getProcessNames()
		{
		Set<String> result = new LinkedHashSet<String>();

		result.add( new File( getPath() ).getName() );

		return result;
		}

	/**
	 * Method that checks for an upgraded version of this browser.  If this is
	 * supported/required on this platform, the 'version' field of this instance
	 * should get updated appropriately.
	 *
	 * @throws IOException
	 */
	public void scanForUpgrade() throws IOException
		{

		}

	/**
	 * A fixed UID lets stored Browser objects still deserialize after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 2492164892073648608L;
	}
