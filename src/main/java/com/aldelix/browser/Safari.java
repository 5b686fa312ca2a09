/*
 * Represents one Safari installation on macOS. It launches Safari through the open command, finds
 * installations in the system and user Applications folders, and sets the use-system-settings
 * default from the version in the bundle's Info.plist. Clearing the cache deletes Safari's cache
 * directory under HOME. Clearing cookies unloads the cookied launch agent and sets
 * ApplePersistenceIgnoreState to YES, and close sets it back to NO and reloads the agent.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.util.FileUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Safari extends Browser {

	protected Safari( String version, String path ) {
		
		super( SAFARI_NAME, version, path );
		
		ArrayList<String> args = new ArrayList<String>();

		this.setArgs( args );
		// Follows browserVersionDefaultsToUseSystemSettings, so an unparsable version gives false.
		this.setUseSystemSettings( this.browserVersionDefaultsToUseSystemSettings() );
		this.setContinueRecordingAfterProcessExit( true );
		
		Safari._debug_browser_launch = true;
		setSystemDefault( true );
		
		setClearCache(true);
		// Constructed browsers start with cookie clearing off; findInstallationsOSX switches it on
		// for every browser it finds.
		setClearCookies(false);
		// The library path is built from the user.home property plus /Library/Safari.
		File dirLibrary = new File( System.getProperty( "user.home" ),
				                    SAFARI_LIBRARY_DIR);
		this.setLibraryPath( dirLibrary.getAbsolutePath() );
		
		_settingsOriginal = new BrowserProxySettings();
	}


	/**
	 *  Versions 3.6.4 ( and above ) of Safari default to USE SYSTEM SETTINGS.
	 * @return
	 */
	private boolean browserVersionDefaultsToUseSystemSettings() {
		
		// A version that extractVersion cannot parse gives false; otherwise the result is the
		// outcome of atLeast(3, 6, 4).
		ExtractedVersion v = Browser.extractVersion( this.getVersion() );
		if ( v == null ) {
			return false;
		}
		
		if ( v.atLeast( 3L, 6L, 4L ) ) {
			return true;
		}

		return false;
	}
	
	
	@Override
	protected List<String> getExecutionArguments( boolean include_executable, 
			                                 String url,
			                                 BrowserLaunchContext blc) {
	
		// The executable path is always needed because it is passed to open -a.
		if ( include_executable == false ) {
			throw new IllegalArgumentException( "path required on Mac" );
		}
					
		List<String> args = super.getExecutionArguments( include_executable, url, blc );
		// The arguments built by the superclass are discarded, so only the open command below is
		// run.
		args.clear();
		// open -a starts the given application with the URL; -W waits until it quits and -F starts
		// it without restoring its saved windows.
		args.add( "open" );
		args.add( "-W" );
		args.add( "-F" );
		args.add( "-a" );
		
		args.add( this.getPath() );
		args.add( url );
		return args;
	}	
	
		
	@Override
	public void clearCache() {
		
		// Uses the HOME environment variable, while the constructor uses the user.home property.
		String strCacheDir = System.getenv("HOME") + SAFARI_CACHE_DIR;
		
		File dirCache = new File(strCacheDir);
		FileUtilities.deleteDirectoryAndContents(dirCache);
	}
	
	@Override
	public void close(boolean graceful) {
		// Runs the superclass close first, then undoes what clearCookies changed. Any failure is
		// only logged.
		super.close( graceful );
		
		try {
		
			List<String> args = new ArrayList<String>();
					
			args.add( "defaults" );
			args.add( "write" );
			args.add( "com.apple.Safari" );
			
			args.add( "ApplePersistenceIgnoreState" );
			args.add( "NO" );
			
			ProcessBuilder builder = new ProcessBuilder( args );
			Process p = builder.start();
					
			StreamUtils.asyncTransfer( p.getInputStream(), System.out, 128, false );
			
	        OutputStream error_target = System.err;
			if ( Safari._debug_browser_launch ) {
				// transfer error output to internal stream for debug logging
				error_target = new ByteArrayOutputStream( 512 );
			}
			StreamUtils.asyncTransfer( p.getErrorStream(), error_target, 128, false );
			
			if ( Safari._debug_browser_launch ) {
				Debug.log.out( "Browser Close Output: " + error_target.toString() );
			}
			
			p.waitFor();
			
			args = new ArrayList<String>();
			args.add( "launchctl" );
			args.add( "load" );
			// Reloading the cookie daemon reverses the unload done in clearCookies.
			args.add( "/System/Library/LaunchAgents/com.apple.cookied.plist" );
			
			builder = new ProcessBuilder( args );
			p = builder.start();
			p.waitFor();
			
		} catch ( Exception e ) {
			Debug.log.out( "Safari.close(): ", e );
		}		
	}
	
	@Override
	public void clearCookies(){
		try {
		// Unload the cookie daemon
		List<String> args = new ArrayList<String>();
		args.add( "launchctl" );
		args.add( "unload" );
		// Unloads the cookie daemon first, then writes ApplePersistenceIgnoreState YES; each
		// command is awaited before the next one starts.
		args.add( "/System/Library/LaunchAgents/com.apple.cookied.plist" );
		
		ProcessBuilder builder = new ProcessBuilder( args );
		Process p = builder.start();
		
		StreamUtils.asyncTransfer( p.getInputStream(), System.out, 128, false );
		
        OutputStream error_target = System.err;
		if ( Safari._debug_browser_launch ) {
			// transfer error output to internal stream for debug logging
			error_target = new ByteArrayOutputStream( 512 );
		}
		StreamUtils.asyncTransfer( p.getErrorStream(), error_target, 128, false );
		
		if ( Safari._debug_browser_launch ) {
			Debug.log.out( "Browser Close Output: " + error_target.toString() );
		}
		
		p.waitFor();
		
		args = new ArrayList<String>();					
		args.add( "defaults" );
		args.add( "write" );
		args.add( "com.apple.Safari" );
		args.add( "ApplePersistenceIgnoreState" );
		args.add( "YES" );
		
		builder = new ProcessBuilder( args );
		p = builder.start();
		
		StreamUtils.asyncTransfer( p.getInputStream(), System.out, 128, false );
		
        error_target = System.err;
		if ( Safari._debug_browser_launch ) {
			// transfer error output to internal stream for debug logging
			error_target = new ByteArrayOutputStream( 512 );
		}
		StreamUtils.asyncTransfer( p.getErrorStream(), error_target, 128, false );
		
		if ( Safari._debug_browser_launch ) {
			Debug.log.out( "Browser Close Output: " + error_target.toString() );
		}
		
		p.waitFor();
		}catch ( Exception e ) {
			Debug.log.out( "Safari.clearCookies(): ", e );
		}
	}
	
	public void setLibraryPath( String path ) {
		
		_strLibraryPath = path;
	}
	
	
	
	/**
	 * Returns null, not an empty list, on systems other than macOS, so callers must check for
	 * null.
	 */
	public static ArrayList<Browser> findInstallations()
	{	
		iSystem system = SystemFactory.getInstance().getSystem();
		
		if ( system.isOSX() ) {
		
			return findInstallationsOSX( SAFARI_EXECUTABLE_OSX );
			
		}
		
		return null;
	}
	
	/**
	 * @return ArrayList of Browsers representing Safari installations.
	 */
	protected static ArrayList findInstallationsOSX(String[] strExeNames)
	{
		
		ArrayList<String> vars = new ArrayList<String>();
		// Two locations are searched in this order: /Applications/ and then the user's own
		// Applications folder.
		vars.add( "/Applications/" );
		
		String strUserDir = System.getenv( "HOME" );
		vars.add( strUserDir + "/Applications/" );
		
		ArrayList<Safari> browser_list = new ArrayList<Safari>();
		
		if ( strExeNames == null ) {
			return browser_list;
		}
		if ( strExeNames.length < 1 ) {
			return browser_list; 
		}
		
		// Only the first name in the array is searched for.
		String strExe = strExeNames[0];
		for (String var : vars ) {
			
			File browser_exe = new File( var, strExe );			
			
			if ( browser_exe.exists() ) {
				
				try {
					OSXVersionParser parserVersion = new OSXVersionParser();
					
					// The version comes from the bundle's Contents/Info.plist, read through the
					// canonical path of the bundle.
					parserVersion.parse( browser_exe.getCanonicalPath() + "/Contents/Info.plist" );
					
					String version = parserVersion.getVersion();
					
					if ( _debug_discovery ) {						
						Debug.log.out( "Found Safari installation (" + version + ") at " + browser_exe.getAbsolutePath() );
					}
					
					Safari browser = new Safari( version, browser_exe.getCanonicalPath() );
					// Overrides the constructor's default, so each discovered installation clears
					// cookies.
					browser.setClearCookies( true );
					browser_list.add( browser );
				} catch ( Exception e ) {
					Debug.log.out( "Chrome.findInstallations()", e );
				}
			}
		}
		
		return browser_list;
	}

	public static boolean  _debug_discovery  = DebugProperties.getDebugState( "Browser.discovery" );
	private static final String SAFARI_NAME  = "Safari";
	private static final String SAFARI_CACHE_DIR = "/Library/Caches/com.apple.Safari";
	private static final String[] SAFARI_EXECUTABLE_OSX = { "Safari.app"
                                                          };
	private static final String SAFARI_LIBRARY_DIR  = "/Library/Safari";
	private static final long serialVersionUID = 8477540084573803310L;
	protected String _strLibraryPath;
}
