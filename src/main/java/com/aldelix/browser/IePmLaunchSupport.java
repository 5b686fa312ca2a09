package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Vista-only class for separate-process IE launch and Wininet management.
 */
public class IePmLaunchSupport extends IeLaunchSupport {
	/**
	 * Constructs an IePmLaunchSupport instance, immediately loading the native support library.
	 */
	IePmLaunchSupport(InternetExplorer ie) {
		super(ie);
		// Runs after super(), and a load failure propagates out of the constructor, which
		// createLaunchSupport() relies on.
		System.loadLibrary("IePmSupport");
	}
	
	/**
	 * Launches IE through the native support library.
	 */
	private native Process launchPm(String url) throws IOException;
	
	private boolean usePmLaunch(BrowserLaunchContext context) {
		// Only external recording-window launches can use the PM launcher.
		if (context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) return false;
		
		// If specified for the system in particular, use that
		Boolean userpmpref = SystemProperties.getInstance().willUseIePmApis();
		// A non-null system setting overrides the version check.
		if (userpmpref != null) return userpmpref;
		
		// Otherwise use the PM launch for IE versions before 8
		try {
			// A launch version of 7 compares below 8, so PM is used; 8 or later is not. A lookup
			// failure is logged and gives false.
			return _ie.getLaunchVersion().compareTo(new Version(Integer.valueOf(8))) < 0;
		}
		catch (Exception ex) {
			Debug.log.out("IePmLaunchSupport - unable to lookup system settings for IE PM support", ex);
		}
		return false;
	}
	
	/** 
	 * Launches the application, then returns its process, using the PM launcher when applicable.
	 */
	@Override
	public Process launch(String url, BrowserLaunchContext blc) throws IOException {
		Process proc;
		if (usePmLaunch(blc)) {
			proc = launchPm(url);
		}
		else {
			proc = super.launch(url, blc);
		}
		return proc;
	}
	
	/**
	 * Launches the cache wiper sub-process and waits for it to finish.
	 */
	private static boolean launchWiperProcess() {
		int rc;
		try {
			File wiper = getWiperLocation();
			if (!wiper.exists()) {
				Debug.log.out("IePmLaunchSupport - could not find wiper process at " + wiper);
				return false;
			}
			ProcessBuilder builder = new ProcessBuilder(wiper.getAbsolutePath(), "/low", "/quiet");
			// Merging the streams leaves one stream to drain, so the wiper cannot block on a full
			// output pipe.
			builder.redirectErrorStream(true);	//< We don't care that results are possibly intermixed
			Process wiper_proc = builder.start();
			StreamUtils.asyncTransfer(wiper_proc.getInputStream(), System.out, 64, false);
			rc = wiper_proc.waitFor();
			if (rc != 0) {
				Debug.log.out("IePmLaunchSupport - wiper exited with error code " + rc);
			}
		}
		catch (Exception ex) {
			Debug.log.out("IePmLaunchSupport - error launching cache wiper", ex);
			return false;
		}
		// True only for exit code 0. A missing executable, or any exception including an
		// unresolvable location, gives false.
		return rc == 0;
	}
	
	/**
	 * Performs the cache cleaning from the base class, then follows up invoking the secondary cleaning invocation.
	 */
	@Override
	protected void wipeInetCache() {
		super.wipeInetCache();
		// The result is ignored. The base clearing has already run, and wiper failures are only
		// logged.
		launchWiperProcess();
	}
	
	public static void setWiperLocation(URL location) throws URISyntaxException {
		setWiperLocation(new File(location.toURI()));
	}
	
	public static synchronized void setWiperLocation(File location) {
		WIPER = location;
	}
	
	private static synchronized File getWiperLocation() throws URISyntaxException {
		if (WIPER == null) {
			// Resolved lazily relative to this class's package. A location set earlier through
			// setWiperLocation() takes precedence.
			setWiperLocation(IePmLaunchSupport.class.getResource(WIPER_EXE_NAME));
		}
		return WIPER;
	}
	
	
	/** If set, contains the path to the wiper executable to be used. */
	private static File WIPER = null;
	
	
	/** Fixed relative location of the cache wiper executable. */
	public static final String WIPER_EXE_NAME = "InetWipe.exe";
}
