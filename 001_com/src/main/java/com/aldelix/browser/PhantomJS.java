/*
 * Describes a PhantomJS headless browser found on disk. findInstallations picks the executable
 * path, runs it to ask for its version and wraps the result in a PhantomJS entry. That entry later
 * passes its path to a PhantomJSBrowserInstance. Recording support is reported as false, cache and
 * cookie clearing do nothing, and real-browser support follows a SystemProperties flag.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.PhantomJSBrowserInstance;
import com.dalvinia.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PhantomJS extends Browser {

	private static final long serialVersionUID = 9118892407865366309L;
	
	private PhantomJS( String name, String version, String path ) {
		
		super( name, version, path );
	}
		
	@Override
	public boolean isRecordingSupported() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.browser.Browser#clearCache()
	 */
	@Override
	public void clearCache(){}
	
	@Override
	public void clearCookies(){}
	
	/* (non-Javadoc)
	 * @see com.aldelix.browser.Browser#isRealBrowsersSupported()
	 */
	@Override
	public boolean isRealBrowsersSupported() {
		
		return SystemProperties.getInstance().enableAllRealBrowsers();
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.browser.Browser#getBrowserInstance(BrowserContext)
	 */
	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {
		
		// The context is not used; each call creates a new instance from the stored executable
		// path.
		return new PhantomJSBrowserInstance( this.getPath() );
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.browser.Browser#getType()
	 */
	@Override
	public BrowserType getType() {
		
		return BrowserType.PhantomJS;
	}

	
	/**
	 * @return ArrayList of Browsers representing PhantomJS installations.
	 */
	public static ArrayList<PhantomJS> findInstallations()
	{
		ArrayList<PhantomJS> list = new ArrayList<PhantomJS>();
				
		// When set, this system property overrides the per-platform choice of executable.
		String phantomjs_path = System.getProperty("browser.phantomjs.path") ;
		
		iSystem system = SystemFactory.getInstance().getSystem();
		String path;
		
		if ( phantomjs_path != null ) {
			
			path = phantomjs_path;	
		
		} else if ( system.isWindows() ) {
			
			path = SystemProperties.getUtilsFile("webdriver/phantomjs.exe").getAbsolutePath();
				
		}
		else if ( system.isLinux() ) {

			path = SystemProperties.getUtilsFile("webdriver/phantomjs-linux64").getAbsolutePath();
			
		} else if ( system.isOSX() ) {

			path = SystemProperties.getUtilsFile("webdriver/phantomjs").getAbsolutePath();
		
		} else {
			// Platforms other than Windows, Linux and macOS get an empty list.
			return list;
		}

		// A missing file gives an empty list. An existing one always yields exactly one entry,
		// with "?.?.?" as its version when the version can't be read.
		if ( new File(path).exists() ) {
			
			Process process = null;
			String version;
			
			try {				
				
				process = new ProcessBuilder(path, "--version")
						.start();
				
				BufferedReader stdin = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				// Only the first line of the --version output is taken as the version.
				version = stdin.readLine();
				
				Version version_num = new Version( version );
				
				// A version that Version does not report as all numeric is shown as "?.?.?".
				if ( version_num.isAllNumeric() == false ) {
					version = "?.?.?";
				}
				
			} catch( IOException e ) {
				
				// exitValue throws IllegalThreadStateException while the process is still running,
				// which is logged as not yet exited.
				if ( process != null ) {
					try {
						Debug.log.out( "process.exitValue()=" + process.exitValue() );
					} catch( IllegalThreadStateException ex ) {
						Debug.log.out( "process has not exited" );
					}
				}
				
				Debug.log.out( "PhantomJS.findInstallations()", e );
				version = "?.?.?";
			} finally {
				
				// Runs on success and on failure alike: all three streams are closed and the child
				// process is destroyed.
				if ( process != null ) {
					try {
						process.getInputStream().close();
						process.getErrorStream().close();
						process.getOutputStream().close();
					} catch( IOException e ) {
						Debug.log.out( "PhantomJS.findInstallations()", e );
					}
					process.destroy();
				}
			}
			
			list.add( new PhantomJS("Headless browser (based on WebKit)", version, path) );
		}
				
		return list;
	}
}
