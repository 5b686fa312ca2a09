/*
 * Eclipse plug-in activator: on start it stores bundle-derived paths in SystemProperties, sets up
 * logging, resolves the utils jar, plug-in root and an IE helper executable, sets the engine
 * version, and then announces the license monitor on a background daemon thread. The constructor
 * stores itself in the static field that getDefault returns. The engine version comes from the
 * Bundle-Version header and is cached after the first read. License-disabled events go through a
 * dispatcher that also writes each event to the plug-in log at most once. On stop, the engine
 * configuration manager is shut down after the superclass stops.
 */
package com.dalvinia;

import com.aldelix.browser.IePmLaunchSupport;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import elreren.license.ControllerLicenseMonitor;
import elreren.license.LicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class WpiUtils extends Plugin
{
	// The plug-in ID
	public static final String ID = "com.dalvinia.util" ;

	// The shared instance
	private static WpiUtils plugin ;
	
	private Version _local_engine_version = null ;
	
	public static final String REPORT_DIRECTORY = "/config/reports" ;
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static WpiUtils getDefault()
	{
		// Constructing here only sets plugin through the constructor; start is not called, so the
		// locations and listeners set up there are not initialized by this path.
		if(plugin == null)
			new WpiUtils() ;
		return plugin ;
	}

	
	
	public WpiUtils() {
		super() ;
		plugin = this ;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context) ;
		
		// The preferences location must be stored first, because the logger file created next is
		// built by reading it back.
		SystemProperties.setPreferencesFileLocation(getStateLocation().toString()) ;
		SystemProperties.setConfigFileLocation(getPath("config")) ;
		SystemProperties.setWorkspaceLocation(Platform.getLocation().toString()) ;
		SystemProperties.setUtilsLocation(FileLocator.getBundleFile(getBundle()).toString()) ;
		
		File prefsFile = new File(SystemProperties.getPreferencesFileLocation()) ;
		// The debug logger and the cloud accounts log folder are both rooted at the plug-in state
		// location.
		Debug.setLogger(new FileAndConsoleLogger(prefsFile)) ;
		CloudAccounts.initLogFolder(prefsFile) ;
		
		SystemProperties sysProps = SystemProperties.getInstance() ;
		sysProps.initializeMulticastProperties() ;
		
		// With bundle version 5.0.1 this looks up "com.dalvinia.util_5.0.1.jar"; a
		// missing entry leaves that location unset.
		setClasspathLocation("com.dalvinia.util_"+getPluginVersion()+".jar",UtilsClasspath.JAR_FILE) ;
		// "." resolves to the bundle root itself, which becomes the plug-in root location.
		setClasspathLocation("."										 ,UtilsClasspath.PLUGIN_ROOT) ;
		
		
		// With Bundle-Version 5.0.1, the engine version is built from the string "5.0.1".
		sysProps.setEngineVersion(getLocalEngineVersion()) ;
		
		VmProperties.initialize() ;
		
		configureIePmSupport() ;
		
		FeatureFaultLog.checkAndDisableFaults() ;
		initializeLicenseListeners() ;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context) ;
		EngineConfigurationManager.INSTANCE.shutDown() ;
	}
	
	private String getPath(String path)
	{
		URL url = getBundle().getEntry(path) ;
		
		try {
			if(url != null)
				return Platform.resolve(url).getPath() ;
			return null ;
		} catch (IOException e) {
			Debug.log.out("WpiCore.getFileHandle()", e) ;
			return null ;
		}
	}
	
	public String getPluginVersion(){
		return getBundle().getHeaders().get("Bundle-Version").toString() ;
	}
	
	/**
	 * Synchronized so that concurrent first callers create and cache only one Version.
	 */
	private synchronized Version getLocalEngineVersion()
	{
		if(_local_engine_version == null)
			_local_engine_version = new Version(getPluginVersion()) ;
		return _local_engine_version ;
	}
	

	
	private void setClasspathLocation(String resourcePath,UtilsClasspath dest)
	{
		URL url = getBundle().getEntry(resourcePath) ;
		if(url == null)
			return ;
		
		try
		{
			// toFileURL yields a file URL on local disk, extracting the entry if necessary; toURI
			// fails on characters such as unescaped spaces, and in that case the raw URL path is
			// used instead.
			url = FileLocator.toFileURL(url) ;
			try
			{
				dest.setLocalLocation(new File(url.toURI())) ;
			}
			catch(URISyntaxException e)
			{
				dest.setLocalLocation(url.getPath()) ;
			}
		}
		catch(IOException e)
		{
			Debug.log.out("WpiUtils.setClasspathLocation(): unable to " +
				"resolve location for resource", e) ;
		}
	}
	
	private void configureIePmSupport()
	{
		// A null override map means FileLocator.find uses no path variable substitutions; if the
		// executable is absent, IE support is left unconfigured.
		URL url = FileLocator.find(getBundle(), new Path("InetWipe.exe"), null) ;
		if(url == null)
			return ;
		try
		{
			url = FileLocator.toFileURL(url) ;
			try
			{
				IePmLaunchSupport.setWiperLocation(url) ;
			}
			catch(URISyntaxException e)
			{
				// Fallback for URLs that cannot be converted to a URI: a File is built from the
				// raw path instead.
				IePmLaunchSupport.setWiperLocation(new File(url.getPath())) ;
			}
		}
		catch(IOException e)
		{
			Debug.log.out("WpiUtils.setClasspathLocation(): unable to " +
				"resolve location for resource", e) ;
		}
	}
	
	public void logLicenseCancellation(LicenseDisabledEvent evt)
	{
		Status status ;
		// The stack trace doubles as a one-shot flag. It is cleared under the event's lock after
		// the status is built, so a repeat call for the same event returns at the null check.
		synchronized(evt)
		{
			if(evt.getStackTrace() == null)
				return ;
			String msg = evt.getMessage() ;
			// Without a message, localized text carrying the privilege set's serial is used.
			if(msg == null)
				msg = TextFactory.getText("WpiUtils.license_disabled",
					new Object[]{evt.getPrivilegeSet().getSerial()}) ;
			status = new Status(IStatus.INFO, ID, 1, msg, evt.getStackTrace()) ;
			evt.setStackTrace(null) ;
		}
		// Logging happens outside the lock, so the event is held only while the status is built.
		getLog().log(status) ;
	}
	
	private void initializeLicenseListeners()
	{
		PrivilegeManager.PostponedLicenseDisabledDispatcher dispatcher =
			new PrivilegeManager.PostponedLicenseDisabledDispatcher()
			{
				public void licenseDisabled(LicenseDisabledEvent evt)
				{
					// The superclass handling runs first, then the event is logged.
					super.licenseDisabled(evt) ;
					logLicenseCancellation(evt) ;
				}
			} ;
		
		Runnable r = new Runnable()
		{
			public void run()
			{
				PrivilegeManager manager = PrivilegeManager.getInstance() ;
				try
				{
					LicenseMonitor licenseMonitor =
						ControllerLicenseMonitor.getInstance() ;
					ServerMonitorConfigurationManager.attachLicenseListener(licenseMonitor) ;
					EngineConfigurationManager.attachLicenseListener(licenseMonitor) ;
					manager.announce(licenseMonitor) ;
					DemoConflictMonitor.setup() ;
				}
				catch(Exception e)
				{
					Debug.log.out("WpiUtils.initializeLicenseListeners() - " +
						"license broadcast failed", e) ;
					// On any exception the manager is told the announcement failed, so the failure
					// does not end silently with the thread.
					manager.licenseAnnouncementFailed(e) ;
				}
			}
		} ;
		
		ThreadGroup utilsGroup = ThreadUtils.getWpiUtilsGroup() ;
		// The dispatcher is installed before the thread starts, so license-disabled events raised
		// during the announcement reach it.
		PrivilegeManager.getInstance().setLicenseDisabledListener(dispatcher) ;
		Thread init = new Thread(utilsGroup,r,"License Listener Initializer") ;
		// As a daemon thread it does not keep the JVM alive, and it runs one priority step below
		// normal.
		init.setDaemon(true) ;
		init.setPriority(Thread.NORM_PRIORITY - 1) ;
		init.start() ;
	}
}
