package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Browser represents a local web browser software installation, which can be
 * launched directly as an external process.
 */
public abstract class Browser implements Serializable {

	protected BrowserProxySettings _settings;
	protected BrowserProxySettings _settingsOriginal;
	private String _name;
	private String _version;
	private String _path;

	/**
	 * All subclasses of Browser should invoke this constructor.
	 *
	 * @param name the name of the browser (e.g. Mozilla Firefox)
	 * @param version the Version - i.e. "2.0.0.3"
	 * @param path to the installed executable file.  (For a CustomBrowser, this
	 * may be overridden later by the user) - i.e. "C:\\Program Files\\Mozilla
	 * Firefox\\firefox.exe"
	 *
	 */
	protected Browser(String name, String version, String path) {
		_name = name;
		_version = version;
		_path = path;
		// This must run here as well as in readObject, because displayURL and close use
		// _launched_browsers without a null check.
		initializeTransientFields();
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	protected Browser() {
		// Subclasses must pass a name, version and path. Deserialization never runs this
		// constructor: it invokes the no-arg constructor of Object, the first non-serializable
		// ancestor.
		throw new UnsupportedOperationException();
	}

	/*------------------------------------------------------------------
	 * Instance Methods
	 *------------------------------------------------------------------
	 */
	public void readAndSetOriginalProxySettings() throws Exception {
		if (getUseSystemSettings())
			WindowsProxySettings.readAndSetOriginalWindowsSystemwideProxySettings(this);
	}

	public String getName() {
		return _name;
	}

	public String getVersion() {
		return _version;
	}

	/**
	 * Extract the version numbers to compare them numerically. This is needed because
	 * String.compareTo can mistakenly say that "13.x.y" is less than "3.x.y".
	 * <p>
	 * Ignores any characters that appear before a number (e.g. "v", "ver", or "-"),
	 * and ignores any characters that appear after a '.' or before a number (such as
	 * " BETA").  Therefore this method will not catch every possible malformed
	 * version string, and should be considered "best effort".
	 *
	 * @param str version string - i.e. "v3.7 BETA" or "3.x.y"
	 * @return The extracted numeric values, with a patch of 0 if only two numbers
	 * are found, or null if no version could be extracted.  This method handles up
	 * to 3 version numbers (i.e. "3.x.y").
	 */
	public static ExtractedVersion extractVersion(String str){
		// This RegEx matches "1.0.3" or "2.11.99" style versions, but ignores any other portions of the version string.
		final Matcher m3 = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(str);
		final Matcher m2 = Pattern.compile("(\\d+)\\.(\\d+)").matcher(str);
		try {
			// The three-part pattern is tried first so that "3.7.1" is not read as 3.7.0. find()
			// matches anywhere in the string, so "v3.7 BETA" yields 3, 7, 0. A digit run too long
			// for a long makes parseLong throw, and the method then returns null.
			if (m3.find()) {
				return new ExtractedVersion(
						Long.parseLong(m3.group(1)),
						Long.parseLong(m3.group(2)),
						Long.parseLong(m3.group(3))
				);
			} else if (m2.find()) {
				return new ExtractedVersion(
						Long.parseLong(m2.group(1)),
						Long.parseLong(m2.group(2)),
						0
				);
			}
		} catch (IllegalStateException e) {/*ignore*/} // thrown if Matcher.find() hasn't been called yet.
		  catch (IndexOutOfBoundsException e) {/*ignore*/} // thrown if the groups are missing
		  catch (NumberFormatException e) {/*ignore*/} // thrown if the extracted string can't be converted to an int or long.

		// Reached when neither pattern matches (e.g. "beta" or "7") or when a number could not be
		// parsed.
		return null;
	}

	public static final class ExtractedVersion {
		public final long _major;
		public final long _minor;
		public final long _patch;
		public ExtractedVersion(long major, long minor, long patch){
			this._major = major;
			this._minor = minor;
			this._patch = patch;
		}
		/** @return true if this version is equal or greater than specified version */
		public boolean atLeast(long major, long minor, long patch){
			// Fields are compared in the order major, minor, patch, and a later field only decides
			// when the earlier ones are equal. E.g. 3.10.0 is at least 3.9.5 because minor 10 > 9
			// decides before the patch is looked at.
			if (_major > major) return true;
			if (_major < major) return false;
			if (_minor > minor) return true;
			if (_minor < minor) return false;
			return _patch >= patch;
		}
	}

	public String getDescription() {
		return _name + " (" + _version + ")";
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	public ArrayList<String> getArgs() {
		return _args;
	}

	public void setArgs(ArrayList<String> args) {
		_args = args;
	}

	public void setName(String name) {
		_name = name;
	}



	/** True if this Browser is running the actual system's default settings.  The
	 * user generally isn't shown this browser, but we keep it around in hopes of
	 * being able to switch back to this config when recording is stopped.
	 * @see getUseSystemSettings() same thing for un-configurable windows system proxy
	 */
	private boolean _is_system_default = false;

	public boolean isSystemDefault() {
		return _is_system_default;
	}

	public void setSystemDefault(boolean isSystemDefault) {
		_is_system_default = isSystemDefault;
	}

	/** Browsers can optionally be used without changing any proxy settings.  In that case, they
	 * use the unconfigurable (but universally-available) WindowsSystemwide proxy settings.  When
	 * this flag is set, the user can't change these settings, but we do have to save and restore
	 * them if the user runs the same browser both with, and without this setting.
	 */
	private boolean _use_system_settings = false;

	public boolean getUseSystemSettings() {
		return _use_system_settings;
	}

	public void setUseSystemSettings(boolean useSystemSettings) {
		_use_system_settings = useSystemSettings;
	}

	/**
	 * Programs that act as pure browser wrappers, e.g. to pump their own traffic
	 * through a proxy and to a remote server, need to continue recording even
	 * after a failure to successfully spawn the "actual" browser executable.
	 */
	private boolean _continue_recording_after_process_exit = false;

	public boolean getContinueRecordingAfterProcessExit() {
		return _continue_recording_after_process_exit;
	}

	public void setContinueRecordingAfterProcessExit(boolean b) {
		_continue_recording_after_process_exit = b;
	}

	/**
	 * Subclasses can override to return true if they actually rely on the
	 * WindowsSystemwide proxy configuration (i.e. they inherit the system's proxy
	 * settings), so that the user cannot save a configuration for this browser
	 * instance.
	 */
	public boolean requiresWindowsSystemwideProxy() {
		return false;
	}

	/**
	 * True if this Browser was discovered automatically rather than configured
	 * by the user.
	 */
	private boolean _auto_discovered = true;

	public boolean isAutoDiscovered() {
		return _auto_discovered;
	}

	public void setAutoDiscovered(boolean discovered) {
		_auto_discovered = discovered;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public boolean getClearCache() {
		return _clearCache;
	}

	public void setClearCache(boolean c) {
		_clearCache = c;
	}

	public boolean getClearCookies() {
		return _clearCookies;
	}

	public void setClearCookies(boolean c) {
		_clearCookies = c;
	}

	public void setIsDefault(boolean b) {
		_isDefault = b;
	}

	public boolean getIsDefault() {
		return _isDefault;
	}

	public BrowserProxySettings getProxySettings() {
		return _settings;
	}

	public void setProxySettings(BrowserProxySettings psn) {
		_settings = psn;
	}

	public BrowserProxySettings getOriginalProxySettings() {
		return _settingsOriginal;
	}

	public void setOriginalProxySettings(BrowserProxySettings psn) {
		_settingsOriginal = psn;
	}

	@Override
	public String toString() {
		String str = _name + ' ' + _version + "  (" + _path + ')';
		// The proxy settings are appended only when they are set.
		if (_settings == null) {
			return str;
		}
		return str + _settings.toString();
	}

	public abstract void clearCache();

	public abstract void backupCookies(String recordingDirectory);

	public abstract void clearCookies();

	public abstract void restoreCookies(String recordingDirectory);

	public boolean backupConfigExists(String recordingDirectory) {
		// This is the same file name that backupConfig and restoreConfig use. Directory, name and
		// version are concatenated with no separator, so recordingDirectory must end with one for
		// the file to land inside it. E.g. "rec/" + "Safari" + "5.1" gives "rec/Safari5.1".
		return (new File(recordingDirectory + getName() + getVersion()).exists());
	}


	public void backupConfig(String recordingDirectory) {
		try {
			File f = new File(recordingDirectory + getName() + getVersion());
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));
			// This writes the current settings, not the original ones; restoreConfig later
			// installs them as the current settings.
			try {
				os.writeObject(getProxySettings());
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Debug.log.out("Browser.backupConfig() - unable to backup proxy settings.", e);
		}
	}

	public void restoreConfig(String recordingDirectory) {
		try {
			File f = new File(recordingDirectory + getName() + getVersion());
			ObjectInputStream is = new ObjectInputStream(new FileInputStream(f));
			BrowserProxySettings psn;
			try {
				psn = (BrowserProxySettings) is.readObject();
			} finally {
				is.close();
			}
			setProxySettings(psn);
			// The file is deleted only after a successful read, so backupConfigExists turns false
			// after a restore; on any failure the file stays.
			f.delete();
		} catch (Exception e) {
			Debug.log.out("Browser.backupConfig() - unable to backup proxy settings.", e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Browser))
			return false;
		// Identity is the name alone; mergeBrowsers and BrowserConfigurationManager also match
		// browsers by name.
		return getName().equals(((Browser) o).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * Launches a new browser window displaying the specified URL.
	 */
	public Process displayURL(String startPage, BrowserLaunchContext block) throws java.io.IOException {
		// Both output pipes of the child are drained asynchronously, because a child process can
		// block once a pipe buffer fills. stderr goes to System.err, or into a buffer when launch
		// debugging is on.
		Process newBrowser = launchNewBrowser(startPage, block);
		/*
		 * Redirect both stdout and stderr of the launched process; stderr is
		 * captured in a buffer when launch debugging is enabled.
		 */
		StreamUtils.asyncTransfer(
			newBrowser.getInputStream(),
			System.out,
			128,
			false
		);

		OutputStream errout = System.err;
		boolean debugLaunch = _debug_browser_launch;
		if (debugLaunch) {
			errout = new ByteArrayOutputStream(512);
		}
		StreamUtils.asyncTransfer(
			newBrowser.getErrorStream(),
			errout,
			128,
			false
		);

		if (debugLaunch) {
			Debug.log.out("Browser Launch Output: " + errout.toString());
		}

		// The process is queued so that close() can end it later.
		_launched_browsers.offer(newBrowser);
		return newBrowser;
	}

	/**
	 * Launches a new instance of this Browser.  As a fallback, this just execs
	 * the file; subclasses with a better understanding of the Browser's inner
	 * workings can override it.
	 *
	 * @param startupPageURL the page to open, or null
	 * @param context the context in which the browser is launched
	 */
	protected Process launchNewBrowser(String startupPageURL, BrowserLaunchContext context) throws IOException {
		return launchExternalProcess(this, startupPageURL, context);
	}

	/**
	 * Probably doesn't belong here - we just needed a static method in the same
	 * class as launchNewBrowser().
	 */
	static Process launchExternalProcess(Browser browser, String startPageURL, BrowserLaunchContext context) throws IOException  {
		List<String> args = browser.getExecutionArguments(startPageURL, context);
		if (_debug_browser_launch) {
			Debug.log.out("Browser Launch Command: " + args);
		}
		// ProcessBuilder starts the program without a shell, so each list entry, such as a path
		// containing spaces, reaches it as one argument.
		Process p = new ProcessBuilder(args).start();
		return p;
	}

	protected List<String> getExecutionArguments(String startPageURL, BrowserLaunchContext context) {
		// The args are copied so that inserting the path does not change the stored _args across
		// launches. The order is path, stored args, then the start page last. E.g. path "b.exe",
		// args ["-new"] and page P give ["b.exe", "-new", P]. A null _args starts from an empty
		// list.
		ArrayList<String> args = (_args == null ? new ArrayList<String>() : (ArrayList<String>) _args.clone());
		args.add(0, getPath());
		if (startPageURL != null) {
			args.add(startPageURL);
		}
		return args;
	}

	public void close() {
		// The queue is drained, so a second close() finds nothing to stop.
		while (true) {
			Process browser = _launched_browsers.poll();
			if (browser == null) { break; }

			boolean stopped;
			try {
				// exitValue throws IllegalThreadStateException while the process is still running.
				// Only such processes are destroyed; exited ones are just dropped from the queue.
				browser.exitValue();
				stopped = true;
			} catch (Exception e) {
				stopped = false;
			}

			if (!stopped) {
				browser.destroy();
			}
		}
	}

	/*-------------------------------------------------------------------------------
	 * Static Methods
	 *-------------------------------------------------------------------------------
	 */
	public static boolean mergeBrowsers(
		Collection<Browser> master,
		Collection<Browser> newBrowsers,
		boolean replaceExisting
	){
		boolean changes = false;

		nextNewBrowser: for (Browser newBrowser : newBrowsers) {
			// Entries whose path does not exist on disk are skipped before any name matching, so
			// they never reach master.
			if (!new File(newBrowser.getPath()).exists()) {
				Debug.log.out("Refusing to auto-detect Browser with non-existant path: " + newBrowser.getPath());
				continue;
			}

			for (Iterator iter = master.iterator(); iter.hasNext();) {
				Browser existingBrowser = (Browser) iter.next();

				// The names of discovered browsers give all of the defining info.
				if (!existingBrowser.getName().equals(newBrowser.getName())) {
					continue;
				}

				// With replaceExisting, every master entry of the same name is removed and the new
				// one is added at the end. Otherwise the first name match keeps the existing entry
				// and drops the new one.
				if (replaceExisting) {
					// This check stops the same instance from being removed and then re-added at
					// the end of the list.
					if (existingBrowser == newBrowser) {
						// The same instance is already in the master list.
						continue nextNewBrowser;
					}

					iter.remove();

					// Keep the default flag of the replaced Browser.
					newBrowser.setIsDefault(existingBrowser.getIsDefault());
				} else {
					continue nextNewBrowser;
				}
			}
			// Reached when no name matched, or when all matches were removed. changes becomes true
			// if any add altered master.
			changes |= master.add(newBrowser);
		}
		return changes;
	}

	public static List<Browser> findInstalledBrowsers() {
		List<Browser> discoveredBrowsers = new ArrayList<Browser>();
		// Sources are merged without replacement, so when two report the same name the earlier one
		// wins: Internet Explorer, then Mozilla-like, then the others. Each source has its own
		// try, so one failure does not stop the rest.
		try {
			ArrayList<Browser> ieBrowsers = InternetExplorer.findInstallations();
			if (ieBrowsers != null) {
				mergeBrowsers(discoveredBrowsers, ieBrowsers, false);
			}
		} catch (Exception e) {
			Debug.log.out("Autodetection failed (while looking for Internet Explorer)", e);
		}

		try {
			ArrayList<Browser> mozBrowsers = Mozilla.findInstallations();
			if (mozBrowsers != null && mozBrowsers.size() > 0) {
				mergeBrowsers(discoveredBrowsers, mozBrowsers, false);
			}
		} catch (Exception e) {
			Debug.log.out("Autodetection failed (while looking for Mozilla-like browsers)", e);
		}

		try {
			ArrayList<Browser> otherBrowsers = findOtherBrowserInstallations();
			if (otherBrowsers != null) {
				mergeBrowsers(discoveredBrowsers, otherBrowsers, false);
			}
		} catch (Exception e) {
			Debug.log.out("Autodetection failed (while looking for browsers in the \"other\" category)", e);
		}

		if (_debug_discovery) {
			StringBuffer sb = new StringBuffer(1024);
			sb.append("--[Detected Browser Configuration Summary]--");
			sb.append(Utils.EOL);
			for (Object obj : discoveredBrowsers) {
				sb.append(obj);
				sb.append(Utils.EOL);
			}
			sb.append("--[End Browser Configuration Summary]--");
			Debug.log.out(sb.toString());
		}
		return discoveredBrowsers;
	}

	/**
	 * @return A short list (0 or more) of installed non-
	 * Microsoft-IE and Mozilla-based browsers.
	 */
	public static ArrayList<Browser> findOtherBrowserInstallations() {
		ArrayList<Browser> browsers = new ArrayList<Browser>();
		// Each variable is null when unset, and its check is then skipped.
		String localAppData = System.getenv("LOCALAPPDATA");
		String pf = System.getenv("PROGRAMFILES");
		String pfx86 = System.getenv("PROGRAMFILES(X86)");

		try {
			if (localAppData != null) {
				File file = new File(localAppData, "Google\\Chrome\\Application\\chrome.exe");
				if (file.exists()) {
					try {
						browsers.add(CustomBrowser.newAutodiscoveredBrowser("Google Chrome", file.getCanonicalPath()));
					} catch (Exception e) {
						Debug.log.out(e.toString());
					}
				}
			}
		} catch (Exception e) {
			Debug.log.out("Autodetection failed (while looking for Google Chrome)");
		}

		try {
			if (pf != null) {
				File f = new File(pf, "Safari/Safari.exe");
				if (f.exists()) {
					try {
						browsers.add(CustomBrowser.newAutodiscoveredBrowser("Safari", f.getCanonicalPath()));
					} catch (Exception e) {
						Debug.log.out(e.toString());
					}
				}
			}
			// When both variables name the same directory, this keeps Safari from being listed
			// twice under two different names.
			if (pfx86 != null && !pfx86.equals(pf)) {
				File f = new File(pfx86, "Safari/Safari.exe");
				if (f.exists()) {
					try {
						browsers.add(CustomBrowser.newAutodiscoveredBrowser("Safari (x86)", f.getCanonicalPath()));
					} catch (Exception e) {
						Debug.log.out(e.toString());
					}
				}
			}
		} catch (Exception e) {
			Debug.log.out("Autodetection failed (while looking for Apple/Safari browsers)");
		}

		return browsers;
	}	// end findOtherBrowserInstallations()

	/**
	 * @return An object containing proxy settings needed for recording to start:
	 * the WindowsSystemwide settings if this browser uses the system settings,
	 * otherwise a clone of this browser's original settings.
	 * @see WindowsProxySettings.loadWindowsSystemwideSettingsForRecording()
	 */
	public BrowserProxySettings loadSettingsForRecording() {
		if (getUseSystemSettings()) {
			return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
		} else {
			// When system settings are off, the original settings must already be set. A clone is
			// returned so that changes made during recording do not alter the stored original.
			return getOriginalProxySettings().getClone();
		}
	}

	private ArrayList<String> _args = new ArrayList<String>();
	private boolean _isDefault;
	private boolean _clearCache;
	private boolean _clearCookies;

	/** Allows launching of browsers - transient because the Process objects in
	 * here cannot be serialized, and certainly don't need to be.
	 */
	private transient Queue<Process> _launched_browsers;

    @SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// Non-transient fields are restored first, then the transient queue is rebuilt, since
    	// serialization leaves it null; without this, close() would fail on a deserialized
    	// Browser.
    	in.defaultReadObject();
    	initializeTransientFields();
    }

    private void initializeTransientFields() {
    	// Note: this is also invoked (via constructor) during object
    	// creation, not only after deserialization.
		_launched_browsers = new ConcurrentLinkedQueue<Process>();
    }

	/*-----------------------------------------------------------------------------
	 * Class Constants
	 *-----------------------------------------------------------------------------
	 */
	/** Used for the Machine/Browser Config case, where the user can choose either
	 * a Custom browser, or one of the automatically discovered ones.
	 */
	public static final String CUSTOM_BROWSER = "<custom browser>";

	/** Enables more debugging when a Browser is being launched - useful to figure
	 * out why a machine isn't recording.
	 */
	public static boolean _debug_browser_launch = DebugProperties.getDebugState("Browser.launch");

	public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");

	protected iProxyIgnoreCalculator _proxyIgnoreCalculator = null;

	void setProxyIgnoreCalculator( iProxyIgnoreCalculator calculator){
		_proxyIgnoreCalculator=calculator;
	}

	/**
	 * Saves the current WindowsSystemwide proxy settings if this browser uses
	 * the system settings.
	 */
	public void saveCurrentProxySettings(BrowserLaunchContext launchContext) throws Exception {
		if (getUseSystemSettings()) {
			WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, launchContext);
		}
	}


	static final long serialVersionUID = 2492164892073648608L;
}
