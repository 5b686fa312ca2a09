package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A configuration for a specific version of Google Chrome.
 */
public class Chrome extends Browser {
 
	/**
	 * Display name given to every Chrome configuration found by findInstallationsOSX() and
	 * findInstallationsWindows().
	 */
	public static final String NAME = TextFactory.getText("Google_Chrome");

	// Real Browsers status information
	public static boolean SETUP_COMPLETE = false;
	
	// Version prefixes (major versions) compatible with web-based record/playback
	private static final String[] COMPATIBLE_VERSION_PREFIXES = {"36", "37", "38", "39", "40"};

	/**
	 * New configurations clear cache and cookies by default, so getChromeConfigurationArgs() adds
	 * --incognito unless a user turns both off.
	 */
	public Chrome(String name, String version, File path) {
		super(name, version, path);
		
		// Default settings restore behavior
		setUseSystemSettings(true);
		setClearCache(true);
		setClearCookies(true);
	}
	
	/**
	 * Copies the bundled browser resources and start page into the workspace, then sets
	 * SETUP_COMPLETE. An IOException from any step leaves SETUP_COMPLETE false.
	 */
	public static void setupBrowserExtensions(String wpicore_source_location) throws IOException {
		// Copy our resources to the workspace where Chrome can access them
		String strDest = SystemProperties.getWorkspaceLocation() + "/browser/";
		File fDest = new File(strDest);
		String strSource = wpicore_source_location + "/browser";
		File fSource = new File(strSource);
		
		FileUtilities.copyDirectory(fSource, fDest);
		
		// Point the extension's content script at the recorder
		String strURL = RealBrowserRecorder.getInstance().getRecorderURL();
		
		// This edits the workspace copy, so it must run after copyDirectory(). Run it before the
		// copy and it would fail or be overwritten.
		injectUrlIntoExtensionSource(SystemProperties.getWorkspaceLocation() + "/browser/chrome/wprecorder.js", strURL);				
		
		// The start page also needs to be copied to the workspace
		strDest = SystemProperties.getWorkspaceLocation() + "/" + SystemProperties.getInstance().getRealBrowserStartPage().getName();
		FileUtilities.copyFile(SystemProperties.getInstance().getRealBrowserStartPage(), new File(strDest));
				
		// Reached only when every copy and the URL injection succeeded.
		SETUP_COMPLETE = true;
	}
	
	public static String  getBrowserExtensionLocation() {
		return SystemProperties.getWorkspaceLocation() + "/browser/chrome";
	}

	/**
	 * @return the folder of the Chrome user profile that recordings run in, kept in the workspace
	 * beside the extension, so it stays apart from the user's own Chrome profile
	 */
	public static String  getRecordingProfilePath() {
		return SystemProperties.getWorkspaceLocation() + "/browser/chrome-recording-profile";
	}

	@Override
	public boolean isRealBrowsersSupported() {
		return true;
	}
	
	@Override
	public boolean needsSoftwareUpdate() {
		if (!isRealBrowsersVersionCompatible())
			return true;
		
		return false;
	}

	/**
	 * Checks whether this browser's version starts with one of the prefixes compatible with Real Browsers recording.
	 */
	public boolean isRealBrowsersVersionCompatible() {
		// Plain prefix match: "38.0.2125.104" matches "38". A version of "unknown" matches
		// nothing, so needsSoftwareUpdate() reports true for it.
		for (String compatible_version: COMPATIBLE_VERSION_PREFIXES) {
			if (getVersion().startsWith(compatible_version)) {		
				return true;
			}
		}
		
		return false;
	}

	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {
		String path = getPath();
		// On OS X the configured path is the .app bundle directory. The executable sits inside it.
		if (SystemFactory.getInstance().getSystem().isOSX()) {
			path += "/Contents/MacOS/Google Chrome";
		}
		return ChromeBrowserInstance.createInstance(path, context);
	}
	
	@Override
	public BrowserType getType() 	{
		return BrowserType.Chrome;		
	}

	/**
	 * Nothing is deleted here. When either clear flag is set, launches use --incognito instead.
	 */
	@Override
	public void clearCache() {}

	@Override
	public void clearCookies() {}
	
	@Override
	public void scanForUpgrade() throws IOException  {
		String version = determineVersion(new File(getPath()));
		if (version != null) {
			setVersion(version);
		}
	}

	@Override
	public boolean allowConfigureWhileRunning(boolean real_browser) {
		// Configuration is allowed while running only when the launch is not a Real Browser one.
		return !real_browser;
	}
	
	/**
	 * Returns the command-line arguments to execute Google Chrome.
	 */
	@Override
	protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc) {
		List<String> args = new ArrayList<String>();
		iSystem system = SystemFactory.getInstance().getSystem();
		if (system.isWindows()) {
			if (include_executable) {
				// On Windows the order is: executable first, then Chrome flags, then the URL last.
				args.add(getPath());
			}
			args.addAll(getChromeConfigurationArgs());
			if (url != null) {
				args.add(url);
			}
		}
		else if (system.isOSX()) {
			// Mac launches go through the open command, which needs the application path, so
			// omitting it is rejected.
			if (!include_executable) {
				throw new IllegalArgumentException("path required on Mac");
			}
			args.clear(); //clear existing path argument.
			args.add("open");
			// -W makes open wait until the application exits, so the returned process lasts as
			// long as Chrome does. -a names the application to run.
			args.add("-W");
			args.add("-a");
			args.add(getPath());
			List<String> chrome_args = getChromeConfigurationArgs(); 
			// Everything after --args is handed to Chrome rather than to open.
			args.add("--args");
			args.addAll(chrome_args);
			// Start without restoring the tabs/windows of the previous session
			args.add("--disable-restore-session-state");
			if (url != null) {
				args.add(url);
			}
		}
		else if (system.isLinux()) {
			// Chrome on Linux has no system proxy to follow: it is given the launch's proxy, loopback
			// included, and the recording profile, so that a running Chrome doesn't take the launch; no
			// sandbox, as the real-browser launches on Linux
			if (include_executable) {
				args.add(getPath());
			}
			args.add("--no-sandbox");
			args.add("--user-data-dir=" + getRecordingProfilePath());
			args.addAll(getChromeConfigurationArgs());
			if (getProxySettings() != null && !getProxySettings().getProxyProtocols().isEmpty()) {
				args.add("--proxy-server=" + String.join(";", getProxySettings().getProxyProtocols()));
				args.add("--proxy-bypass-list=<-loopback>");
			}
			if (url != null) {
				args.add(url);
			}
		}
		return args;
	}
	
	
	private List<String> getChromeConfigurationArgs() {
		List<String> args = new LinkedList<String>();
		if (getClearCache() || getClearCookies()) {
			args.add("--incognito");
		}
		return args;
	}

	/**
	 * Finds all installations of the Google Chrome user agent.
	 */
	public static ArrayList<Browser> findInstallations() {
		iSystem system = SystemFactory.getInstance().getSystem();
		// Stays null on systems that are neither Windows nor OS X, so callers must handle a null
		// result.
		ArrayList<Browser> chromes = null;
		if (system.isWindows()) {
			chromes = findInstallationsWindows();
		}
		if (system.isOSX()) {
			String[] browsers = {"Google Chrome.app"};
			chromes = findInstallationsOSX(browsers);
		}
		if (system.isLinux()) {
			chromes = new ArrayList<Browser>();
			// Google Chrome, or the Chromium of the distribution, at its usual place
			for (String exe : new String[] {"/usr/bin/google-chrome", "/usr/bin/chromium"}) {
				if (new File(exe).canExecute()) {
					chromes.add(new Chrome(NAME, "unknown", new File(exe)));
				}
			}
		}
		// The usage counter increases only when at least one installation was found.
		if (chromes != null && chromes.size() > 0) {
			//logs that this computing system has a supported/compatible RB Browser available, regardless of whether or not it is running
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.HAS_SUPPORTED_RB_BROWSER);
		}
		return chromes;
	}

	protected static ArrayList<Browser> findInstallationsOSX(String[] strExeNames) {
		ArrayList<String> vars = new ArrayList<String>();
		vars.add("/Applications/");
		
		String strUserDir = System.getenv("HOME");
		vars.add(strUserDir + "/Applications/");

		ArrayList<Browser> browser_list = new ArrayList<Browser>();

		if (strExeNames == null) {
			return browser_list;
		}

		if (strExeNames.length < 1) {
			return browser_list;
		}

		// Only the first name is searched; any further names are ignored.
		String strExe = strExeNames[0];
		
		for (String var : vars) {
			File browser_exe = new File(var, strExe);
						
			if (browser_exe.exists()) {
				try {
					//get version here
					OSXVersionParser parserVersion = new OSXVersionParser();
					// The version comes from the bundle's Info.plist, not from a directory scan.
					parserVersion.parse(browser_exe.getCanonicalPath() + "/Contents/Info.plist");
					
					String version = parserVersion.getVersion();
					
					if (_debug_discovery) {
						Debug.log.out( "Found Safari installation (" + version + ") at " + browser_exe.getAbsolutePath());
					}	

					browser_list.add(new Chrome(NAME, version, browser_exe));
				}
				catch (Exception e) {
					Debug.log.out("Chrome.findInstallations()", e);
				}
			}
		}
		
		return browser_list;
	}
	
	public static ArrayList<Browser> findInstallationsWindows() {
		ArrayList<String> vars = new ArrayList<String>();
		// Each variable that is unset (such as PROGRAMFILES(X86) on 32-bit Windows) is skipped.
		vars.add("LOCALAPPDATA");
		vars.add("PROGRAMFILES");
		vars.add("PROGRAMFILES(X86)");
		
		ArrayList<Browser> browser_list = new ArrayList<Browser>();
		
		for (String var : vars) {
			String path = System.getenv(var);
			if (path != null) {
				File google_chrome_exe = new File( path, "Google\\Chrome\\Application\\chrome.exe" );
				if (google_chrome_exe.exists()) {
					if (_debug_discovery) {
						Debug.log.out("Chrome.findInstallations() - chrome is in " + google_chrome_exe.getParentFile());
					}
					String version_str = determineVersion(google_chrome_exe);
					if (version_str == null) {
						// A missing version directory still yields a configuration, labelled
						// "unknown".
						version_str = "unknown";
					}
					
					browser_list.add(new Chrome(NAME, version_str, google_chrome_exe));
				}
			}
		}
		
		return browser_list;
	}
	
	/**
	 * Examines the installation directory's subdirectories, attempting to locate the highest version
	 *  of Chrome installed (e.g. 16.0.900.0 > 15.5.1.0).  Returns null if no version directory can be found.
	 */
	private static String determineVersion(File google_chrome_exe) {		 
		// Chrome keeps a version-named directory next to chrome.exe, for example
		// Application/16.0.900.0. listFiles() returns null if the parent cannot be listed.
		final File[] files = google_chrome_exe.getParentFile().listFiles();
		BrowserVersion highest_version = null;
		if (files != null) {
			for (File file : files) {
				final BrowserVersion this_version = BrowserVersion.parse(file.getName());
				// Plain files and names that BrowserVersion cannot parse are skipped.
				if (file.isDirectory() && this_version != null) {
					if (highest_version == null) {
						highest_version = this_version;
					}
					else if (this_version.atLeast(highest_version)) {
						highest_version = this_version;
					}
				}
			}
		}
		if (highest_version == null) {
			return null;
		}
		return highest_version.toString();
	}
	
	/**
	 * Modifies a content script configured in our extension source to contain the correct recording URL
	 */
	public static void injectUrlIntoExtensionSource(String filename, String url) throws IOException {
		File file = new File(filename);
		String script = FileUtilities.loadTextFile(file);
		
		// Replaces every occurrence. If the placeholder is already gone, the file is rewritten
		// unchanged.
		script = script.replace("##RecorderURL##", url);		
		
		FileUtilities.saveTextFile(file, script);		
	}
	
	private static final long serialVersionUID = -8367640417209481942L;
	
}
