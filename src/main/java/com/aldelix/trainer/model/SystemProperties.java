package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertiesFile;
import com.dalvinia.util.Version;

import elreren.net.MulticastProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The settings of the program and the folders it works in.
 * <p>
 * The folders (configuration, preferences, workspace, utilities) are static and set once at start
 * by the plug-in, the command line or the launcher. The settings are one shared properties file,
 * "SystemProperties.properties": its defaults come from the configuration folder (or the jar), and
 * changes are saved to the preferences folder. Every setting has a default used when the file does
 * not hold it.
 */
public class SystemProperties extends PropertiesFile
{
	/** Values stored by {@link #setLastEngineTypeAdded(int)}. */
	public static final int ENGINE_TYPE_LOCAL = 0;
	public static final int ENGINE_TYPE_REMOTE = 1;
	public static final int ENGINE_TYPE_CLOUD = 2;

	/** The preferences folder of a process that sets none: its working folder. */
	public static final String DEFAULT_PREFERENCES_LOCATION = ".";

	/** The name of the settings file, in the configuration and preferences folders. */
	public static final String FILENAME = "SystemProperties.properties";

	/**
	 * The version of this release as a fixed-precision number: major * 10000 + minor * 1000 + build.
	 * Licences name the versions they allow in this form.
	 */
	public static final int VERSION = 70000;

	private static SystemProperties _instance;
	private static volatile String _config_location = "config" + File.separator;
	private static volatile String _preferences_location = DEFAULT_PREFERENCES_LOCATION;
	private static volatile String _workspace_location = System.getProperty("user.home");
	private static volatile String _utils_location = ".";

	private EngineVersion _engine_version;
	private Version _software_version_override;
	private boolean _bypass_engine_version_check;
	private boolean _bypass_server_agent_version_check;

	protected SystemProperties()
	{
		super(FILENAME, "System properties");
		setStorageLocation(new PreferenceFile(FILENAME));
	}

	/**
	 * The shared settings, read on first use from the preferences folder (or the defaults in the
	 * configuration folder). A file that can't be read leaves the built-in defaults.
	 */
	public static synchronized SystemProperties getInstance()
	{
		if (_instance == null)
		{
			_instance = new SystemProperties();
			_instance.read();
		}
		return _instance;
	}

	/**
	 * Reads the settings from the current folders. A file that can't be read leaves the built-in
	 * defaults.
	 */
	private void read()
	{
		try
		{
			restore();
		}
		catch (Exception e)
		{
			Debug.log.out("SystemProperties - unable to read properties...using defaults.", e);
		}
	}

	/**
	 * The settings belong to the folders: once they change, the shared settings are read again
	 * from there, and saved there.
	 */
	private static synchronized void foldersChanged()
	{
		if (_instance != null)
		{
			_instance.setStorageLocation(new PreferenceFile(FILENAME));
			_instance.read();
		}
	}

	@Override
	public String getDescription()
	{
		return "System properties";
	}

	/*---------------------------------------------------------------------*
	 |	folders
	 *---------------------------------------------------------------------*/

	public static String getConfigFileLocation()
	{
		return _config_location;
	}

	/** The path of a file or folder in the configuration folder. */
	public static String getConfigFileLocation(String name)
	{
		return resolveDirectoryName(getConfigFileLocation(), name);
	}

	public static void setConfigFileLocation(String location)
	{
		_config_location = location;
		foldersChanged();
	}

	/** The path of the named file in the configuration folder. */
	public static String getConfigFile(String name)
	{
		return new File(getConfigFileLocation(), name).getPath();
	}

	/** The path of the named file in the named sub-folder of the configuration folder. */
	public static String getConfigFilePathName(String folder, String name)
	{
		return new File(new File(getConfigFileLocation(), folder), name).getPath();
	}

	/** The files (not folders) in the named sub-folder of the configuration folder; none if it is missing. */
	public static File[] getConfigFilesInFolder(String folder)
	{
		File[] files = new File(getConfigFileLocation(), folder).listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				return f.isFile();
			}
		});
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	public static String getPreferencesFileLocation()
	{
		return _preferences_location;
	}

	public static void setPreferencesFileLocation(String location)
	{
		_preferences_location = location;
		foldersChanged();
	}

	/** The path of the named file in the preferences folder. */
	public static String getPreferencesFile(String name)
	{
		return new File(getPreferencesFileLocation(), name).getPath();
	}

	public static String getWorkspaceLocation()
	{
		return _workspace_location;
	}

	public static void setWorkspaceLocation(String location)
	{
		_workspace_location = location;
	}

	public static void setUtilsLocation(String location)
	{
		_utils_location = location;
	}

	/** A file shipped in the utilities (plug-in) folder, e.g. "webdriver/chromedriver". */
	public static File getUtilsFile(String name)
	{
		return new File(_utils_location, name);
	}

	/** The folder the program's own executables stand in, ending with a separator. */
	public static String getApplicationDirectory()
	{
		String dir = new File(_utils_location).getAbsolutePath();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** The folder of the user's field detection rules; the bundled ones are in config/dfc. */
	public static String getDetectionRulesLocation()
	{
		return resolveDirectoryName(getPreferencesFileLocation(), "dfc");
	}

	/**
	 * Joins a folder and a name below it with one separator; a missing folder stands for the
	 * working folder. For example ("/p", "certificates/client/") gives "/p/certificates/client/".
	 */
	public static String resolveDirectoryName(String directory, String name)
	{
		if (directory == null)
			directory = DEFAULT_PREFERENCES_LOCATION;
		if (directory.endsWith("/") || directory.endsWith(File.separator))
			return directory + name;
		return directory + File.separator + name;
	}

	/*---------------------------------------------------------------------*
	 |	versions
	 *---------------------------------------------------------------------*/

	/** This release's version in the fixed-precision form licences use. */
	public static int getVersion()
	{
		return VERSION;
	}

	/** The version the user sees: the override set by the launcher, else this release's version. */
	public Version getSoftwareVersion()
	{
		if (_software_version_override != null)
			return _software_version_override;
		return Version.fromFixedPrecisionInteger(getVersion());
	}

	public void setSoftwareVersionOverride(String version)
	{
		_software_version_override = version == null ? null : new Version(version);
	}

	/** The version engines and agents must run to work with this controller. */
	public synchronized EngineVersion getEngineVersion()
	{
		if (_engine_version == null)
			_engine_version = new EngineVersion(getVersion());
		return _engine_version;
	}

	public synchronized void setEngineVersion(EngineVersion version)
	{
		_engine_version = version;
	}

	/**
	 * Sets the engine version from a plug-in version: its first three numbers make major, minor
	 * and build, e.g. 7.0.1.20250101 gives 7.0.1; missing or non-numeric parts count as 0.
	 */
	public void setEngineVersion(Version version)
	{
		int[] parts = new int[3];
		List<Version.IntegerOrString> components = version.getComponents();
		for (int i = 0; i < parts.length && i < components.size(); i++)
		{
			Integer value = components.get(i).integer;
			parts[i] = value == null ? 0 : value;
		}
		setEngineVersion(new EngineVersion(parts[0], parts[1], parts[2]));
	}

	public EngineVersion getMinimumUpgradableAgentVersion()
	{
		String value = getProperty("MinimumUpgradableAgentVersion");
		if (value != null)
		{
			try
			{
				return EngineVersion.createFromPluginVersion(value.trim());
			}
			catch (IllegalArgumentException e)
			{
				Debug.log.out("SystemProperties: invalid MinimumUpgradableAgentVersion " + value, e);
			}
		}
		return getEngineVersion();
	}

	public boolean mayBypassEngineVersionCheck()
	{
		return _bypass_engine_version_check || getBool("BypassEngineVersionCheck", false);
	}

	public void mayBypassEngineVersionCheck(boolean bypass)
	{
		_bypass_engine_version_check = bypass;
	}

	public boolean mayBypassServerAgentVersionCheck()
	{
		return _bypass_server_agent_version_check || getBool("BypassServerAgentVersionCheck", false);
	}

	public void mayBypassServerAgentVersionCheck(boolean bypass)
	{
		_bypass_server_agent_version_check = bypass;
	}

	/** Copies the multicast group settings, when set, to the LAN announcer. */
	public void initializeMulticastProperties()
	{
		String address = getProperty("MulticastGroupAddress");
		if (address != null && address.trim().length() > 0)
			MulticastProperties.setGroupAddress(address.trim());
		String port = getProperty("MulticastGroupPort");
		if (port != null && port.trim().length() > 0)
			MulticastProperties.setGroupPort(port.trim());
	}

	/*---------------------------------------------------------------------*
	 |	typed access
	 *---------------------------------------------------------------------*/

	/** Saves to the preferences folder; a failure is logged. */
	public void saveQuietly()
	{
		try
		{
			save();
		}
		catch (IOException e)
		{
			Debug.log.out("SystemProperties.save() failed", e);
		}
	}

	protected boolean getBool(String name, boolean default_value)
	{
		String value = getProperty(name);
		if (value == null || value.trim().length() == 0)
			return default_value;
		return Boolean.parseBoolean(value.trim());
	}

	protected int getInt(String name, int default_value)
	{
		String value = getProperty(name);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e)
			{
				// the default
			}
		}
		return default_value;
	}

	protected long getLong(String name, long default_value)
	{
		String value = getProperty(name);
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
				// the default
			}
		}
		return default_value;
	}

	protected float getFloat(String name, float default_value)
	{
		String value = getProperty(name);
		if (value != null)
		{
			try
			{
				return Float.parseFloat(value.trim());
			}
			catch (NumberFormatException e)
			{
				// the default
			}
		}
		return default_value;
	}

	protected String getString(String name, String default_value)
	{
		return getStringProperty(name, default_value);
	}

	/**
	 * A duration stored in its persistent form ("30 SECONDS") or as a plain number of
	 * <code>plain_units</code>.
	 */
	protected Duration getDuration(String name, Duration default_value, Duration.Unit plain_units)
	{
		String value = getProperty(name);
		if (value != null && value.trim().length() > 0)
		{
			value = value.trim();
			try
			{
				return new Duration(Long.parseLong(value), plain_units);
			}
			catch (NumberFormatException e)
			{
				try
				{
					return Duration.parsePersistantString(value);
				}
				catch (RuntimeException e2)
				{
					Debug.log.out("SystemProperties: invalid duration for " + name + ": " + value, e2);
				}
			}
		}
		return default_value;
	}

	protected void setDuration(String name, Duration value)
	{
		if (value == null)
			remove(name);
		else
			setProperty(name, value.toPersistantString());
	}

	/** A file named by a setting, else the named default file in the configuration folder. */
	protected File getConfigFileSetting(String name, String default_name)
	{
		String value = getProperty(name);
		if (value != null && value.trim().length() > 0)
			return new File(value.trim());
		return new File(getConfigFileLocation(), default_name);
	}

	/*---------------------------------------------------------------------*
	 |	recording
	 *---------------------------------------------------------------------*/

	public int getPort()
	{
		return getInt("Port", 1080);
	}

	public int getSecurePort()
	{
		return getInt("SecurePort", 1443);
	}

	public void setPort(int port)
	{
		setIntProperty("Port", port);
	}

	public void setSecurePort(int port)
	{
		setIntProperty("SecurePort", port);
	}

	/** The recording proxy port when the ports are not configured by hand: 0, any free port. */
	public int getDefaultPort()
	{
		return isManualConfigurePorts() ? getPort() : 0;
	}

	/** The secure recording proxy port when the ports are not configured by hand: 0, any free port. */
	public int getDefaultSecurePort()
	{
		return isManualConfigurePorts() ? getSecurePort() : 0;
	}

	public boolean isManualConfigurePorts()
	{
		return getBool("ManualConfigurePorts", false);
	}

	public void setManualConfigurePorts(boolean manual)
	{
		setBooleanProperty("ManualConfigurePorts", manual);
	}

	public boolean isLaunchBrowser()
	{
		return getBool("LaunchBrowser", true);
	}

	public void setLaunchBrowser(boolean launch)
	{
		setBooleanProperty("LaunchBrowser", launch);
	}

	public boolean getRecordImages()
	{
		return getBool("RecordImages", true);
	}

	public boolean getRecordPages()
	{
		return getBool("RecordPages", true);
	}

	public boolean isActivityBasedGroupingEnabled()
	{
		return getBool("ActivityBasedGrouping", true);
	}

	public void setActivityBasedGroupingEnabled(boolean enabled)
	{
		setBooleanProperty("ActivityBasedGrouping", enabled);
	}

	public void setActivityBasedGroupingTimeout(int milliseconds)
	{
		setIntProperty("ActivityBasedGroupingTimeout", milliseconds);
	}

	public boolean isPageAnalysisGroupingEnabled()
	{
		return getBool("PageAnalysisGrouping", true);
	}

	public void setPageAnalysisGroupingEnabled(boolean enabled)
	{
		setBooleanProperty("PageAnalysisGrouping", enabled);
	}

	public void setStreamingEnabled(boolean enabled)
	{
		setBooleanProperty("Streaming", enabled);
	}

	public String getBrowser()
	{
		return getProperty("Browser");
	}

	public boolean getRecordingRemovesAcceptEncoding()
	{
		return getBool("RecordingRemovesAcceptEncoding", true);
	}

	public boolean getRecordNetworkErrors()
	{
		return getBool("RecordNetworkErrors", true);
	}

	public boolean isRemoveNetworkErrors()
	{
		return getBool("RemoveNetworkErrors", false);
	}

	public void setRemoveNetworkErrors(boolean remove)
	{
		setBooleanProperty("RemoveNetworkErrors", remove);
	}

	public long getRecordingRedirectAbandonedLatency()
	{
		return getLong("RecordingRedirectAbandonedLatency", 2000);
	}

	public String getRecordingSslProtocolPreference()
	{
		return getString("RecordingSslProtocolPreference", "TLS");
	}

	public boolean useSNIDuringRecording()
	{
		return getBool("UseSNIDuringRecording", true);
	}

	public void setUseSNIDuringRecording(boolean use)
	{
		setBooleanProperty("UseSNIDuringRecording", use);
	}

	public boolean isMultiThreadedRecorderenabled()
	{
		return getBool("MultiThreadedRecorder", true);
	}

	public int getActivityBasedGroupingTimeout()
	{
		return getInt("ActivityBasedGroupingTimeout", 5000);
	}

	public boolean getShowInterceptsInEditor()
	{
		return getBool("ShowInterceptsInEditor", false);
	}

	public void setShowInterceptsInEditor(boolean show)
	{
		setBooleanProperty("ShowInterceptsInEditor", show);
	}

	public boolean keepBrowserProxifiedUntilTerminated()
	{
		return getBool("KeepBrowserProxifiedUntilTerminated", false);
	}

	public void setKeepBrowserProxifiedUntilTerminated(boolean keep)
	{
		setBooleanProperty("KeepBrowserProxifiedUntilTerminated", keep);
	}

	public boolean useProxyStubsForLaunchedBrowsers()
	{
		return getBool("UseProxyStubsForLaunchedBrowsers", false);
	}

	public void setUseProxyStubsForLaunchedBrowsers(boolean use)
	{
		setBooleanProperty("UseProxyStubsForLaunchedBrowsers", use);
	}

	public boolean useProxyStubsForEmbeddedBrowsers()
	{
		return getBool("UseProxyStubsForEmbeddedBrowsers", false);
	}

	public void setUseProxyStubsForEmbeddedBrowsers(boolean use)
	{
		setBooleanProperty("UseProxyStubsForEmbeddedBrowsers", use);
	}

	public String getFilterIp()
	{
		return getProperty("FilterIp");
	}

	public boolean getDynamicRedirectSupport()
	{
		return getBool("DynamicRedirectSupport", true);
	}

	public String getDefaultRecordingNetworkSpeed()
	{
		return getProperty("DefaultRecordingNetworkSpeed");
	}

	public void setDefaultRecordingNetworkSpeed(String name)
	{
		setProperty("DefaultRecordingNetworkSpeed", name);
	}

	public String getDefaultReplayNetworkSpeed()
	{
		return getProperty("DefaultReplayNetworkSpeed");
	}

	public void setDefaultReplayNetworkSpeed(String name)
	{
		setProperty("DefaultReplayNetworkSpeed", name);
	}

	/*---------------------------------------------------------------------*
	 |	browsers
	 *---------------------------------------------------------------------*/

	public String getMozillaPrefsLocation()
	{
		return getProperty("MozillaPrefsLocation");
	}

	/**
	 * The command line options for Internet Explorer: the setting when set, else the given
	 * default.
	 */
	public String[] getInternetExplorerCommandLineOpts(String default_options)
	{
		String value = getString("InternetExplorerCommandLineOpts", default_options).trim();
		if (value.length() == 0)
			return new String[0];
		return value.split("\\s+");
	}

	public int getBrowserRefreshFlags()
	{
		return getInt("BrowserRefreshFlags", 3);
	}

	public Duration getBrowserLaunchTimeout()
	{
		return getDuration("BrowserLaunchTimeout", new Duration(60, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	/** A setting that may be left to the program: null when it is not set. */
	protected Boolean getOptionalBool(String name)
	{
		String value = getProperty(name);
		if (value == null || value.trim().length() == 0)
			return null;
		return Boolean.valueOf(value.trim());
	}

	protected void setOptionalBool(String name, Boolean value)
	{
		if (value == null)
			remove(name);
		else
			setProperty(name, value.toString());
	}

	/** Whether IE is launched through its protected-mode APIs; null leaves it to the program. */
	public Boolean willUseIePmApis()
	{
		return getOptionalBool("UseIePmApis");
	}

	public void setUseIePmApis(Boolean use)
	{
		setOptionalBool("UseIePmApis", use);
	}

	/** Whether WinInet per-connection settings are used for launched browsers; null leaves it to the program. */
	public Boolean willUseWinInetExtensions()
	{
		return getOptionalBool("UseWinInetExtensions");
	}

	public void setUseWinInetExtensions(Boolean use)
	{
		setOptionalBool("UseWinInetExtensions", use);
	}

	/** Whether WinInet per-connection settings are used for the embedded browser; null leaves it to the program. */
	public Boolean willUseWinInetExtensionsEmbedded()
	{
		return getOptionalBool("UseWinInetExtensionsEmbedded");
	}

	public boolean willUseWinInetCacheExtensions()
	{
		return getBool("UseWinInetCacheExtensions", false);
	}

	public boolean enableAllRealBrowsers()
	{
		return getBool("EnableAllRealBrowsers", false);
	}

	public boolean isRBBrowserMonitorEnabled()
	{
		return getBool("RBBrowserMonitorEnabled", true);
	}

	public Duration getRBBrowserMonitorPollInterval()
	{
		return getDuration("RBBrowserMonitorPollInterval", new Duration(1, Duration.Unit.SECONDS), Duration.Unit.MILLISECONDS);
	}

	public File getRealBrowserStartPage()
	{
		return getConfigFileSetting("RealBrowserStartPage", "diagnostic/start.html");
	}

	public boolean willContentViewerClearCache()
	{
		return getBool("ContentViewerClearCache", true);
	}

	public boolean isContentViewerPassthroughEnabled()
	{
		return getBool("ContentViewerPassthrough", false);
	}

	public boolean isContentViewerStatusCodeMaskingEnabled()
	{
		return getBool("ContentViewerStatusCodeMasking", true);
	}

	public boolean willAllowEmbeddedBrowserCompare()
	{
		return getBool("AllowEmbeddedBrowserCompare", true);
	}

	public void setAllowEmbeddedBrowserCompare(boolean allow)
	{
		setBooleanProperty("AllowEmbeddedBrowserCompare", allow);
	}

	/*---------------------------------------------------------------------*
	 |	diagnostic pages served to a browser through the recording proxy
	 *---------------------------------------------------------------------*/

	/** The host of the vendor's web site; the diagnostic pages are intercepted under it. */
	public String getWebsiteHost()
	{
		return getString("WebsiteHost", "www.peltanor.example");
	}

	/** A second host name whose diagnostic pages are intercepted too; null when none. */
	public String getAlternateWebsiteHost()
	{
		return getProperty("AlternateWebsiteHost");
	}

	public String getDiagnosticRootUrl()
	{
		return getString("DiagnosticRootUrl", "http://" + getWebsiteHost() + "/diagnostic/");
	}

	public String getDiagnosticRootSecureUrl()
	{
		return getString("DiagnosticRootSecureUrl", "https://" + getWebsiteHost() + "/diagnostic/");
	}

	/** The host, path and query under which the recorder serves its root CA certificate (.cer). */
	public String getRootcaCerHPQ()
	{
		return getString("RootcaCerHPQ", getWebsiteHost() + "/diagnostic/rootCA.cer");
	}

	/** The host, path and query under which the recorder serves its root CA certificate (.pem). */
	public String getRootcaPemHPQ()
	{
		return getString("RootcaPemHPQ", getWebsiteHost() + "/diagnostic/rootCA.pem");
	}

	public String getDiagnosticPageURL()
	{
		return getDiagnosticRootUrl() + "proxy-success.html";
	}

	public String getDiagnosticPageSecureURL()
	{
		return getDiagnosticRootSecureUrl() + "proxy-success.html";
	}

	public String getDiagnosticRenderTestURL()
	{
		return getDiagnosticRootUrl() + "render-test.html";
	}

	public String getDiagnosticJSCommonURL()
	{
		return getDiagnosticRootUrl() + "common.js";
	}

	public String getDiagnosticJSCommonSecureURL()
	{
		return getDiagnosticRootSecureUrl() + "common.js";
	}

	public String getDiagnosticLocalhostURL()
	{
		return getString("DiagnosticLocalhostURL", "http://localhost/peltanor-diagnostic/localhost.gif");
	}

	public String getDiagnosticLocalhostFailURL()
	{
		return getString("DiagnosticLocalhostFailURL", "http://localhost/peltanor-diagnostic/localhost-fail.gif");
	}

	public String getDiagnosticLoopbackURL()
	{
		return getString("DiagnosticLoopbackURL", "http://127.0.0.1/peltanor-diagnostic/localhost.gif");
	}

	public String getEmbeddedBrowserInitPageName()
	{
		return getString("EmbeddedBrowserInitPageName", "embedded-init.html");
	}

	public String getEmbeddedBrowserInitPageURL()
	{
		return getDiagnosticRootUrl() + getEmbeddedBrowserInitPageName();
	}

	public File getEmbeddedBrowserInitPage()
	{
		return getConfigFileSetting("EmbeddedBrowserInitPage", "diagnostic/" + getEmbeddedBrowserInitPageName());
	}

	public File getProxySuccessPage()
	{
		return getConfigFileSetting("ProxySuccessPage", "diagnostic/proxy-success.html");
	}

	public File getSslProxySuccessPage()
	{
		return getConfigFileSetting("SslProxySuccessPage", "diagnostic/ssl-proxy-success.html");
	}

	public File getLocalhostSuccessGif()
	{
		return getConfigFileSetting("LocalhostSuccessGif", "diagnostic/localhost.gif");
	}

	public File getLocalhostFailGif()
	{
		return getConfigFileSetting("LocalhostFailGif", "diagnostic/localhost-fail.gif");
	}

	public File getCommonJavascript()
	{
		return getConfigFileSetting("CommonJavascript", "diagnostic/common.js");
	}

	public File getConnectionRefusedPage()
	{
		return getConfigFileSetting("ConnectionRefusedPage", "diagnostic/connection-refused.html");
	}

	public File getUnknownHostPage()
	{
		return getConfigFileSetting("UnknownHostPage", "diagnostic/unknown-host.html");
	}

	/*---------------------------------------------------------------------*
	 |	replay
	 *---------------------------------------------------------------------*/

	public boolean getVirtualUserRunWithDatasources()
	{
		return getBool("UseDataSources", true);
	}

	public int getVUParallelMode()
	{
		return getInt("VUParallelMode", 1);
	}

	public void setVUParallelMode(int mode)
	{
		setIntProperty("VUParallelMode", mode);
	}

	public boolean getVUServerConnectionHandlerCaching()
	{
		return getBool("VUServerConnectionHandlerCaching", true);
	}

	public Duration getVuHttpTimeout()
	{
		return getDuration("VuHttpTimeout", new Duration(60, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public void setVuHttpTimeout(Duration timeout)
	{
		setDuration("VuHttpTimeout", timeout);
	}

	public boolean isPlaybackCaptureRawContent()
	{
		return getBool("PlaybackCaptureRawContent", false);
	}

	public boolean isVULogEchoEnabled()
	{
		return getBool("VULogEcho", false);
	}

	public boolean willPlaybackStopImmediately()
	{
		return getBool("PlaybackStopImmediately", false);
	}

	public void setPlaybackStopImmediately(boolean stop)
	{
		setBooleanProperty("PlaybackStopImmediately", stop);
	}

	public boolean isPlaybackResetOnExtractorFailure()
	{
		return getBool("PlaybackResetOnExtractorFailure", false);
	}

	public Duration getDefaultVUStopTimeout()
	{
		return getDuration("DefaultVUStopTimeout", new Duration(30, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public int getMaxIpConnectionAttemptsPerHostname()
	{
		return getInt("MaxIpConnectionAttemptsPerHostname", 3);
	}

	public boolean getHostnameLoadBalancing()
	{
		return getBool("HostnameLoadBalancing", false);
	}

	public Duration getHostnameLookupTTL()
	{
		return getDuration("HostnameLookupTTL", new Duration(5, Duration.Unit.MINUTES), Duration.Unit.SECONDS);
	}

	public void setHostnameLoadBalancing(boolean balance)
	{
		setBooleanProperty("HostnameLoadBalancing", balance);
	}

	public boolean getPerVuHostnameCache()
	{
		return getBool("PerVuHostnameCache", false);
	}

	public boolean getPerVuHostnameCacheCheckExpirations()
	{
		return getBool("PerVuHostnameCacheCheckExpirations", true);
	}

	/** Whether IPv6 addresses are left out of host name lookups; null leaves it to the program. */
	public Boolean getFilterIp6Addresses()
	{
		return getOptionalBool("FilterIp6Addresses");
	}

	public void setFilterIp6Addresses(Boolean filter)
	{
		setOptionalBool("FilterIp6Addresses", filter);
	}

	public boolean willUseStrictSslSecurityChecks()
	{
		return getBool("StrictSslSecurityChecks", false);
	}

	public void setStrictSslSecurityChecks(boolean strict)
	{
		setBooleanProperty("StrictSslSecurityChecks", strict);
	}

	public boolean useRecordedCookieOrder()
	{
		return getBool("UseRecordedCookieOrder", false);
	}

	public void setUseRecordedCookieOrder(boolean use)
	{
		setBooleanProperty("UseRecordedCookieOrder", use);
	}

	public void setAllowNoAuthConfig(boolean allow)
	{
		setBooleanProperty("AllowNoAuthConfig", allow);
	}

	public void setShowContentViewDuringReplay(boolean show)
	{
		setBooleanProperty("ShowContentViewDuringReplay", show);
	}

	public void setShowErrorViewAfterReplay(boolean show)
	{
		setBooleanProperty("ShowErrorViewAfterReplay", show);
	}

	public int getErrorRecordingLimit()
	{
		return getInt("ErrorRecordingLimit", 1000);
	}

	public void setErrorRecordingLimit(int limit)
	{
		setIntProperty("ErrorRecordingLimit", limit);
	}

	public int getErrorPageLimit()
	{
		return getInt("ErrorPageLimit", 100);
	}

	public void setErrorPageLimit(int limit)
	{
		setIntProperty("ErrorPageLimit", limit);
	}

	public int getWarningRecordingLimit()
	{
		return getInt("WarningRecordingLimit", 1000);
	}

	public void setWarningRecordingLimit(int limit)
	{
		setIntProperty("WarningRecordingLimit", limit);
	}

	public boolean showErrorViewAfterReplay()
	{
		return getBool("ShowErrorViewAfterReplay", true);
	}

	public boolean showContentViewDuringReplay()
	{
		return getBool("ShowContentViewDuringReplay", true);
	}

	public boolean isCookieProcessorAvailable()
	{
		return getBool("CookieProcessorAvailable", true);
	}

	public String[] getHttpDateFormatStyles()
	{
		String value = getString("HttpDateFormatStyles",
			"EEE, dd MMM yyyy HH:mm:ss zzz|EEEE, dd-MMM-yy HH:mm:ss zzz|EEE MMM d HH:mm:ss yyyy");
		return value.split("\\|");
	}

	/**
	 * The status codes a replay may answer with in place of the given recorded one, from the
	 * setting "AllowedStatusCodes.&lt;code&gt;" (a comma separated list), e.g.
	 * AllowedStatusCodes.200=304.
	 */
	public Collection<Integer> getAllowedStatusCodesFor(int status_code)
	{
		List<Integer> result = new ArrayList<Integer>();
		String value = getProperty("AllowedStatusCodes." + status_code);
		if (value == null)
			return result;
		for (String code : value.split(","))
		{
			code = code.trim();
			if (code.length() == 0)
				continue;
			try
			{
				result.add(Integer.valueOf(code));
			}
			catch (NumberFormatException e)
			{
				Debug.log.out("SystemProperties: invalid status code " + code + " for " + status_code);
			}
		}
		return result;
	}

	/*---------------------------------------------------------------------*
	 |	client certificates
	 *---------------------------------------------------------------------*/

	public String getDefaultClientCertificate()
	{
		return getString("DefaultClientCertName", "");
	}

	public void setDefaultClientCertificate(String name)
	{
		setProperty("DefaultClientCertName", name);
	}

	public String getDefaultClientCertificatePassword()
	{
		return getString("DefaultClientCertPassword", "");
	}

	public void setDefaultClientCertificatePassword(String password)
	{
		setProperty("DefaultClientCertPassword", password);
	}

	public String getClientCertificateDataset()
	{
		return getString("ClientCertificateDataset", "");
	}

	public void setClientCertificateDataset(String name)
	{
		setProperty("ClientCertificateDataset", name);
	}

	public String getClientCertificateDatasetColumn()
	{
		return getString("ClientCertificateDatasetColumn", "");
	}

	public void setClientCertificateDatasetColumn(String name)
	{
		setProperty("ClientCertificateDatasetColumn", name);
	}

	public String getClientCertificateDatasetPasswordColumn()
	{
		return getString("ClientCertificateDatasetPasswordColumn", "");
	}

	public void setClientCertificateDatasetPasswordColumn(String name)
	{
		setProperty("ClientCertificateDatasetPasswordColumn", name);
	}

	public int getClientCertificatePlaybackStyle()
	{
		return getInt("ClientCertificatePlaybackStyle", 0);
	}

	public void setClientCertificatePlaybackStyle(int style)
	{
		setIntProperty("ClientCertificatePlaybackStyle", style);
	}

	/*---------------------------------------------------------------------*
	 |	load test defaults
	 *---------------------------------------------------------------------*/

	public int getPlaybackDuration()
	{
		return getInt("PlaybackDuration", 60);
	}

	public void setPlaybackDuration(long duration)
	{
		setIntProperty("PlaybackDuration", (int) duration);
	}

	public int getPlaybackDurationUnits()
	{
		return getInt("PlaybackDurationUnits", 0);
	}

	public void setPlaybackDurationUnits(int units)
	{
		setIntProperty("PlaybackDurationUnits", units);
	}

	public int getPlaybackStartUsers()
	{
		return getInt("PlaybackStartUsers", 10);
	}

	public void setPlaybackStartUsers(int users)
	{
		setIntProperty("PlaybackStartUsers", users);
	}

	public int getPlaybackIncrementUsers()
	{
		return getInt("PlaybackIncrementUsers", 10);
	}

	public void setPlaybackIncrementUsers(int users)
	{
		setIntProperty("PlaybackIncrementUsers", users);
	}

	public Duration getPlaybackIncrementPeriod()
	{
		return getDuration("PlaybackIncrementPeriod", new Duration(1, Duration.Unit.MINUTES), Duration.Unit.MINUTES);
	}

	public void setPlaybackIncrementPeriod(Duration period)
	{
		setDuration("PlaybackIncrementPeriod", period);
	}

	public Duration getPlaybackIncrementDuration()
	{
		return getDuration("PlaybackIncrementDuration", new Duration(0, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public void setPlaybackIncrementDuration(Duration duration)
	{
		setDuration("PlaybackIncrementDuration", duration);
	}

	public boolean getPlaybackIncrementActive()
	{
		return getBool("PlaybackIncrementActive", true);
	}

	public void setPlaybackIncrementActive(boolean active)
	{
		setBooleanProperty("PlaybackIncrementActive", active);
	}

	public int getLimitUsers()
	{
		return getInt("LimitUsers", 100);
	}

	public void setLimitUsers(int users)
	{
		setIntProperty("LimitUsers", users);
	}

	public boolean getPlaybackLimitActive()
	{
		return getBool("PlaybackLimitActive", false);
	}

	public void setPlaybackLimitActive(boolean active)
	{
		setBooleanProperty("PlaybackLimitActive", active);
	}

	public int getDefaultPageDurationGoal()
	{
		return getInt("DefaultPageDurationGoal", -1);
	}

	public void setDefaultPageDurationGoal(int milliseconds)
	{
		setIntProperty("DefaultPageDurationGoal", milliseconds);
	}

	public int getDefaultTransactionDurationGoal()
	{
		return getInt("DefaultTransactionDurationGoal", -1);
	}

	public void setDefaultTransactionDurationGoal(int milliseconds)
	{
		setIntProperty("DefaultTransactionDurationGoal", milliseconds);
	}

	public float getDefaultPageFailureRateGoal()
	{
		return getFloat("DefaultPageFailureRateGoal", -1f);
	}

	public void setDefaultPageFailureRateGoal(float rate)
	{
		setProperty("DefaultPageFailureRateGoal", Float.toString(rate));
	}

	public int getUCDurationThreshold()
	{
		return getInt("UCDurationThreshold", 8);
	}

	public int getDefaultSamplePeriod()
	{
		return getInt("DefaultSamplePeriod", 10);
	}

	public void setDefaultSamplePeriod(int period)
	{
		setIntProperty("DefaultSamplePeriod", period);
	}

	/** The units of the default sample period: 0 seconds, 1 minutes. */
	public int getDefaultSampleUnits()
	{
		return getInt("DefaultSampleUnits", 0);
	}

	public void setDefaultSampleUnits(int units)
	{
		setIntProperty("DefaultSampleUnits", units);
	}

	/** The default sample period, from its value and units. */
	public Duration getDefaultSamplePeriodDuration()
	{
		return new Duration(getDefaultSamplePeriod(), getDefaultSampleUnits() == 1 ? Duration.Unit.MINUTES : Duration.Unit.SECONDS);
	}

	/** Stores the period in whole seconds, or in minutes when it is a whole number of minutes. */
	public void setDefaultSamplePeriodDuration(Duration period)
	{
		long seconds = period.toMilliSeconds() / 1000;
		if (seconds >= 60 && seconds % 60 == 0)
		{
			setDefaultSamplePeriod((int) (seconds / 60));
			setDefaultSampleUnits(1);
		}
		else
		{
			setDefaultSamplePeriod((int) seconds);
			setDefaultSampleUnits(0);
		}
	}

	public Duration getTestStatsSamplePeriod()
	{
		return getDuration("TestStatsSamplePeriod", new Duration(10, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public int getLiveChartSamples()
	{
		return getInt("LiveChartSamples", 360);
	}

	public void setLiveChartSamples(int samples)
	{
		setIntProperty("LiveChartSamples", samples);
	}

	public boolean getAutoSave()
	{
		return getBool("AutoSave", true);
	}

	public void setAutoSave(boolean save)
	{
		setBooleanProperty("AutoSave", save);
	}

	public boolean isTransactionMetricCollectionEnabled()
	{
		return getBool("TransactionMetricCollection", true);
	}

	public void setTransactionMetricCollectionEnabled(boolean enabled)
	{
		setBooleanProperty("TransactionMetricCollection", enabled);
	}

	public boolean isStandardDeviationCollectionEnabled()
	{
		return getBool("StandardDeviationCollection", true);
	}

	public boolean isDetailedPageDurationCollectionEnabled()
	{
		return getBool("DetailedPageDurationCollection", true);
	}

	public void setDetailedPageDurationCollectionEnabled(boolean enabled)
	{
		setBooleanProperty("DetailedPageDurationCollection", enabled);
	}

	public String getSessionLoggingLocation()
	{
		return getString("SessionLoggingLocation", resolveDirectoryName(getWorkspaceLocation(), "sessionlogs"));
	}

	public void setSessionLoggingLocation(String location)
	{
		setProperty("SessionLoggingLocation", location);
	}

	/** How many virtual users of each test have their sessions logged. */
	public int getSessionLoggingNumUsers()
	{
		return getInt("SessionLoggingNumUsers", 1);
	}

	public void setSessionLoggingNumUsers(int users)
	{
		setIntProperty("SessionLoggingNumUsers", users);
	}

	public Duration getMaxLoadtestStopDelay()
	{
		return getDuration("MaxLoadtestStopDelay", new Duration(60, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public boolean isPartialTestResultsRecoverEnabled()
	{
		return getBool("PartialTestResultsRecover", true);
	}

	public boolean isStreamingEnabled()
	{
		return getBool("Streaming", false);
	}

	public boolean isConvertBandwidthBytesToBitsEnabled()
	{
		return getBool("ConvertBandwidthBytesToBits", false);
	}

	public void setConvertBandwidthBytesToBitsEnabled(boolean enabled)
	{
		setBooleanProperty("ConvertBandwidthBytesToBits", enabled);
	}

	public boolean isShowLeadingZeroesEnabled()
	{
		return getBool("ShowLeadingZeroes", false);
	}

	public void setShowLeadingZeroesEnabled(boolean enabled)
	{
		setBooleanProperty("ShowLeadingZeroes", enabled);
	}

	/** The names of the network speeds offered, encoded by NetworkSpeedSettingManager; null for its defaults. */
	public String getNetworkSpeedNames()
	{
		return getProperty("NetworkSpeedNames");
	}

	/** The download speeds matching {@link #getNetworkSpeedNames()}; null for the defaults. */
	public String getNetworkDownloadSpeeds()
	{
		return getProperty("NetworkDownloadSpeeds");
	}

	/*---------------------------------------------------------------------*
	 |	engines and server agents
	 *---------------------------------------------------------------------*/

	public int getRmiRegistryPort()
	{
		return getInt("RmiRegistryPort", 1099);
	}

	public int getRmiEnginePort()
	{
		return getInt("RmiEnginePort", 1099);
	}

	public String getAgentRMIAddress()
	{
		return getProperty("AgentRMIAddress");
	}

	public String getEngineRMIAddress()
	{
		return getProperty("EngineRMIAddress");
	}

	/** The port the server agent's remote object is exported on: 0, any free port. */
	public int getAgentRMIPort()
	{
		return getInt("AgentRMIPort", 0);
	}

	public int getEngineUserCapacity()
	{
		return getInt("EngineUserCapacity", 1000);
	}

	public int getEngineRealUserCapacity()
	{
		return getInt("EngineRealUserCapacity", 10);
	}

	public int getStartingRemoteEngineUserCapacity()
	{
		return getInt("StartingRemoteEngineUserCapacity", 100);
	}

	public int getLocalEngineUserCapacity()
	{
		return getInt("LocalEngineUserCapacity", 1000);
	}

	public int getStartingLocalEngineUserCapacity()
	{
		return getInt("StartingLocalEngineUserCapacity", 50);
	}

	public boolean isCPUMonitoringDisabled()
	{
		return getBool("CPUMonitoringDisabled", false);
	}

	public Duration getCloudEngineAutoEnableRetryTimeout()
	{
		return getDuration("CloudEngineAutoEnableRetryTimeout", new Duration(80, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public boolean getShow64bitAmazonImages()
	{
		return getBool("Show64bitAmazonImages", true);
	}

	public String getAgentLogPath()
	{
		return getProperty("AgentLogPath");
	}

	public Duration getDefaultAgentReadTimeout()
	{
		return getDuration("DefaultAgentReadTimeout", new Duration(2, Duration.Unit.MINUTES), Duration.Unit.SECONDS);
	}

	public Duration getAgentPostMortemStopRetryDelay()
	{
		return getDuration("AgentPostMortemStopRetryDelay", new Duration(10, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public Duration getEnginePostMortemStopRetryDelay()
	{
		return getDuration("EnginePostMortemStopRetryDelay", new Duration(10, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public int getEngineLogSizeCaptureLimit()
	{
		return getInt("EngineLogSizeCaptureLimit", 10 * 1024 * 1024);
	}

	public int getEngineLiveLogSizeCaptureLimit()
	{
		return getInt("EngineLiveLogSizeCaptureLimit", 1024 * 1024);
	}

	public int getServerAgentLiveLogSizeCaptureLimit()
	{
		return getInt("ServerAgentLiveLogSizeCaptureLimit", 1024 * 1024);
	}

	public int getEngineUploadParallelism()
	{
		return getInt("EngineUploadParallelism", 4);
	}

	public int getEngineCommandParallelism()
	{
		return getInt("EngineCommandParallelism", 8);
	}

	public int getMinimumEngineCommandThreadPoolSize()
	{
		return getInt("MinimumEngineCommandThreadPoolSize", 2);
	}

	public int getMaximumEngineCommandThreadPoolSize()
	{
		return getInt("MaximumEngineCommandThreadPoolSize", 64);
	}

	public int getCloudEngineCapacityOverride()
	{
		return getInt("CloudEngineCapacityOverride", 0);
	}

	public int getRemoteEngineCapacityOverride()
	{
		return getInt("RemoteEngineCapacityOverride", 0);
	}

	public int getLastEngineTypeAdded()
	{
		return getInt("LastEngineTypeAdded", ENGINE_TYPE_REMOTE);
	}

	public void setLastEngineTypeAdded(int type)
	{
		setIntProperty("LastEngineTypeAdded", type);
	}

	public boolean willAutoConnectToCloudEnginesOnStartup()
	{
		return getBool("AutoConnectToCloudEnginesOnStartup", true);
	}

	public void setAutoConnectToCloudEnginesOnStartup(boolean connect)
	{
		setBooleanProperty("AutoConnectToCloudEnginesOnStartup", connect);
	}

	public boolean isIdleEngineTerminationEnabled()
	{
		return getBool("IdleEngineTerminationEnabled", false);
	}

	public void setIdleEngineTerminationEnabled(boolean enabled)
	{
		setBooleanProperty("IdleEngineTerminationEnabled", enabled);
	}

	public Duration getIdleEngineTerminationDuration()
	{
		return getDuration("IdleEngineTerminationDuration", new Duration(60, Duration.Unit.MINUTES), Duration.Unit.MINUTES);
	}

	public void setIdleEngineTerminationDuration(Duration duration)
	{
		setDuration("IdleEngineTerminationDuration", duration);
	}

	/** The command that shuts an idle cloud engine's machine down. */
	public String getIdleEngineTerminationCommand()
	{
		return getString("IdleEngineTerminationCommand", "shutdown -h now");
	}

	public String getUpgradeFileTempFolder()
	{
		return getString("UpgradeFileTempFolder", System.getProperty("java.io.tmpdir"));
	}

	public Duration getDefaultPerformanceCounterRefreshInterval()
	{
		return getDuration("DefaultPerformanceCounterRefreshInterval", new Duration(5, Duration.Unit.SECONDS), Duration.Unit.MILLISECONDS);
	}

	public Duration getDefaultPerformanceCounterReadRefreshLatency()
	{
		return getDuration("DefaultPerformanceCounterReadRefreshLatency", new Duration(1, Duration.Unit.SECONDS), Duration.Unit.MILLISECONDS);
	}

	public Duration getMaxServerMonitorPreparationDelay()
	{
		return getDuration("MaxServerMonitorPreparationDelay", new Duration(2, Duration.Unit.MINUTES), Duration.Unit.SECONDS);
	}

	public Duration getHttpEnableServerMonitorTimeout()
	{
		return getDuration("HttpEnableServerMonitorTimeout", new Duration(30, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public Duration getServerMonitorHttpTimeout()
	{
		return getDuration("ServerMonitorHttpTimeout", new Duration(30, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public String getServerMonitorConfiguration()
	{
		return getProperty("ServerMonitorConfiguration");
	}

	public void setServerMonitorConfiguration(CharSequence configuration)
	{
		if (configuration == null)
			remove("ServerMonitorConfiguration");
		else
			setProperty("ServerMonitorConfiguration", configuration.toString());
		saveQuietly();
	}

	public boolean getDumbControllerMode()
	{
		return getBool("DumbControllerMode", false);
	}

	public void setDumbControllerMode(boolean dumb)
	{
		setBooleanProperty("DumbControllerMode", dumb);
	}

	/*---------------------------------------------------------------------*
	 |	repositories and files
	 *---------------------------------------------------------------------*/

	public boolean backupRepositoryOnSave()
	{
		return getBool("BackupRepositoryOnSave", true);
	}

	public boolean willPreserveLegacyFileAttributes()
	{
		return getBool("PreserveLegacyFileAttributes", false);
	}

	public boolean reAnalyzeWptFileOnOpen()
	{
		return getBool("ReAnalyzeWptFileOnOpen", false);
	}

	public boolean isFileCompressionPreferred()
	{
		return getBool("FileCompressionPreferred", true);
	}

	public int getWptIoBufferSize()
	{
		return getInt("WptIoBufferSize", 64 * 1024);
	}

	public Duration getAllowedFileModificationGranularity()
	{
		return getDuration("AllowedFileModificationGranularity", new Duration(2, Duration.Unit.SECONDS), Duration.Unit.MILLISECONDS);
	}

	public boolean isClearDatasourcesOnOpenEnabled()
	{
		return getBool("ClearDatasourcesOnOpen", false);
	}

	public boolean isRememberDatasetStateEnabled()
	{
		return getBool("RememberDatasetState", true);
	}

	public void setRememberDatasetStateEnabled(boolean enabled)
	{
		setBooleanProperty("RememberDatasetState", enabled);
	}

	public String getExportReportLocation()
	{
		return getString("ExportReportLocation", "");
	}

	public void setExportReportLocation(String location)
	{
		setProperty("ExportReportLocation", location);
	}

	public String getExportStatFile()
	{
		return getString("ExportStatFile", "");
	}

	public void setExportStatFile(String file)
	{
		setProperty("ExportStatFile", file);
	}

	public int getReportExportTargetType()
	{
		return getInt("ReportExportTargetType", 2);
	}

	public void setReportExportTargetType(int type)
	{
		setIntProperty("ReportExportTargetType", type);
	}

	public String getReportCustomLogoPath()
	{
		return getProperty("ReportCustomLogoPath");
	}

	public boolean isPrecompiledReportExportEnabled()
	{
		return getBool("PrecompiledReportExport", false);
	}

	public int getReportTableRowsHint()
	{
		return getInt("ReportTableRowsHint", 10);
	}

	public String getSearchViewContentTypes()
	{
		return getString("SearchViewContentTypes", "text/.*|application/(x-)?javascript|application/json|application/xml");
	}

	public int getHtmlHeadScanSizeHint()
	{
		return getInt("HtmlHeadScanSizeHint", 4096);
	}

	/*---------------------------------------------------------------------*
	 |	field parsing
	 *---------------------------------------------------------------------*/

	public boolean getShouldParseJSON()
	{
		return getBool("ParseJSON", true);
	}

	public void setShouldParseJSON(boolean parse)
	{
		setBooleanProperty("ParseJSON", parse);
	}

	public boolean getShouldParseJSONInFormFields()
	{
		return getBool("ParseJSONInFormFields", true);
	}

	public void setShouldParseJSONInFormFields(boolean parse)
	{
		setBooleanProperty("ParseJSONInFormFields", parse);
	}

	public boolean getShouldParseXML()
	{
		return getBool("ParseXML", true);
	}

	public void setShouldParseXML(boolean parse)
	{
		setBooleanProperty("ParseXML", parse);
	}

	public boolean getShouldParseXMLInFormFields()
	{
		return getBool("ParseXMLInFormFields", true);
	}

	public void setShouldParseXMLInFormFields(boolean parse)
	{
		setBooleanProperty("ParseXMLInFormFields", parse);
	}

	public int getAsmThreadCount()
	{
		return getInt("AsmThreadCount", Runtime.getRuntime().availableProcessors());
	}

	public boolean isScriptingEnabled()
	{
		return getBool("Scripting", false);
	}

	public boolean showDetailedAuthenticationFields()
	{
		return getBool("ShowDetailedAuthenticationFields", false);
	}

	public boolean isAllowNoAuthConfig()
	{
		return getBool("AllowNoAuthConfig", false);
	}

	public boolean getBypassWptAuthenticationUpgrade()
	{
		return getBool("BypassWptAuthenticationUpgrade", false);
	}

	public boolean isExperimentalFeaturesEnabled()
	{
		return getBool("ExperimentalFeatures", false);
	}

	public boolean isGuiDeadlockDetectionPollingEnabled()
	{
		return getBool("GuiDeadlockDetectionPolling", false);
	}

	/*---------------------------------------------------------------------*
	 |	application, web site and support
	 *---------------------------------------------------------------------*/

	public Mode getRememberedApplicationMode()
	{
		String value = getProperty("RememberedApplicationMode");
		if (value == null || value.length() == 0)
			return null;
		try
		{
			return Mode.valueOf(value);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public void setRememberedApplicationMode(Mode mode)
	{
		if (mode == null)
			remove("RememberedApplicationMode");
		else
			setProperty("RememberedApplicationMode", mode.name());
	}

	public String getUserDistributorName()
	{
		return getString("UserDistributorName", "");
	}

	public void setUserDistributorName(String name)
	{
		setProperty("UserDistributorName", name);
	}

	public void setSessionLoggingEnabled(boolean enabled)
	{
		setBooleanProperty("SessionLogging", enabled);
	}

	public boolean isSessionLoggingEnabled()
	{
		return getBool("SessionLogging", false);
	}

	public String getWebsiteURL()
	{
		return getString("WebsiteURL", "http://" + getWebsiteHost() + "/");
	}

	public String getOnlineManualLinkPrefix()
	{
		return getString("OnlineManualLinkPrefix", getWebsiteURL() + "manual/");
	}

	/** The address of a permanent link on the web site, e.g. "latest.txt". */
	public String getPermlink(String name)
	{
		return getString("PermlinkPrefix", getWebsiteURL() + "permlink/") + name;
	}

	public String getSupportRequestFormHOST()
	{
		return getString("SupportRequestFormHOST", "www.peltanor.example");
	}

	public Duration getSupportServletTimeout()
	{
		return getDuration("SupportServletTimeout", new Duration(60, Duration.Unit.SECONDS), Duration.Unit.SECONDS);
	}

	public String getLicenseActivationPath()
	{
		return getString("LicenseActivationPath", "/support/license/activate");
	}

	public String getLicenseDeactivationPath()
	{
		return getString("LicenseDeactivationPath", "/support/license/deactivate");
	}

	public String getLicenseValidationPath()
	{
		return getString("LicenseValidationPath", "/support/license/validate");
	}

	public Duration getLicenseRevalidationDelay()
	{
		return getDuration("LicenseRevalidationDelay", new Duration(24, Duration.Unit.HOURS), Duration.Unit.MINUTES);
	}

	public boolean isNewVersionReminderEnabled()
	{
		return getBool("NewVersionReminder", true);
	}

	public void setNewVersionReminderEnabled(boolean enabled)
	{
		setBooleanProperty("NewVersionReminder", enabled);
	}

	public int getNewVersionReminderPeriod()
	{
		return getInt("NewVersionReminderPeriod", 7);
	}

	public void setNewVersionReminderPeriod(int days)
	{
		setIntProperty("NewVersionReminderPeriod", days);
	}

	public Date getNewVersionReminderDate()
	{
		long time = getLong("NewVersionReminderDate", -1);
		return time < 0 ? null : new Date(time);
	}

	public void setNewVersionReminderDate(Date date)
	{
		if (date == null)
			remove("NewVersionReminderDate");
		else
			setProperty("NewVersionReminderDate", Long.toString(date.getTime()));
	}

	public int getLastVersionReminded()
	{
		return getInt("LastVersionReminded", 0);
	}

	public void setLastVersionReminded(int version)
	{
		setIntProperty("LastVersionReminded", version);
	}

	/** The password that protects this installation's settings; empty when none is set. */
	public String getSystemPassword()
	{
		return getString("SystemPassword", "");
	}

	public boolean isPasswordSet()
	{
		return getSystemPassword().length() > 0;
	}

	/** Sets and saves the password; false when it could not be saved. */
	public boolean setSystemPassword(String password)
	{
		setProperty("SystemPassword", password);
		try
		{
			save();
			return true;
		}
		catch (IOException e)
		{
			Debug.log.out("SystemProperties.setSystemPassword() - unable to save", e);
			return false;
		}
	}

	/*---------------------------------------------------------------------*
	 |	headless controller
	 *---------------------------------------------------------------------*/

	public int getWebControllerUiPort()
	{
		return getInt("WebControllerUiPort", 4111);
	}

	public int getWebControllerUiSecurePort()
	{
		return getInt("WebControllerUiSecurePort", 8443);
	}

	public String getHeadlessControllerDataFolder()
	{
		return getString("HeadlessControllerDataFolder", resolveDirectoryName(getWorkspaceLocation(), "controller-data"));
	}

	public String getHeadlessControllerUIFolder()
	{
		return getString("HeadlessControllerUIFolder", resolveDirectoryName(getConfigFileLocation(), "WebControllerUI"));
	}

	static final long serialVersionUID = 5370385207430411092L;
}
