package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.windows.inet.InetCache;

import java.io.File;
import java.io.IOException;

/**
 * Special launch support instance for InternetExplorer browser launches.
 */
public class IeLaunchSupport {
	
	protected IeLaunchSupport(InternetExplorer ie) {
		// A null browser is rejected at construction rather than at first use.
		if (ie == null) throw new NullPointerException();
		_ie = ie;
	}
	
	/**
	 * Attempts to clear the WinInet cache.  Failures are logged.
	 */
	protected void wipeInetCache() {
		try {
			InetCache.clearCache(null, 65537);
		}
		catch (CodedSystemException cse) {
			// The full exception is logged only when the debug flag is on.
			if (DEBUG_CACHE_CLEARING) {
				Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete", cse);
			}
			else {
				Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete");				
			}
		}
	}
	
	/**
	 * Attempts to remove the contents of the specified cache directory.
	 */
	private void removeCacheFiles() {
		try {
			File cache = new File(_ie.getCacheDirectoryName());
			if (cache.exists()) {
				// Only the contents are removed; the directory itself is kept. Failures are
				// logged, not thrown.
				FileUtilities.deleteDirectoryContents(cache);
			}
		}
		catch (Exception e) {
			Debug.log.out("InternetExplorer.clearCache() - ", e);
		}
	}
	
	public void clearCache() {
		// The WinInet path needs winInit() before clearing. Otherwise the cache files are deleted
		// directly.
		if (SystemProperties.getInstance().willUseWinInetCacheExtensions()) {
			WindowsServices.winInit();
			wipeInetCache();
		}
		else {
			removeCacheFiles();
		}
	}
	
	/**
	 * Launches IE, then returns the launched native process.
	 */
	public Process launch(String url, BrowserLaunchContext blc) throws IOException {
		return Browser.launchExternalProcess(_ie, url, blc);
	}
	
	/**
	 * Creates an instance of a launch support object: the Vista-specific one on Vista systems when its native
	 *  library can be loaded, otherwise the default one.
	 */
	public static IeLaunchSupport createLaunchSupport(InternetExplorer ie) {
		if (SystemFactory.getInstance().getSystem() instanceof VistaSystem) {
			try {
				// Its constructor loads a native library. An UnsatisfiedLinkError falls back to
				// the default support.
				return new IePmLaunchSupport(ie);
			}
			catch (UnsatisfiedLinkError ule) {
				Debug.log.out("IeLaunchSupport - unable to load Vista modules, using default behavior");
			}
		}
		return new IeLaunchSupport(ie);
	}
	
	protected final InternetExplorer _ie;
	
	
	/** True if (more) details about cache clearing failures should be written to the log. */
	public static boolean DEBUG_CACHE_CLEARING = DebugProperties.getDebugState("InternetExplorer.debug_cache_clearing");
}
