/*
 * Serves as the Eclipse plug-in for the utilities bundle and copies locations from the bundle into
 * shared static configuration. start first records the state, config and workspace locations in
 * SystemProperties. It then resolves the bundled utility jar and plug-in root into UtilsClasspath
 * entries, derives the engine version from the bundle version and locates the bundled wiper
 * executable. Last, it checks feature faults and hands license registration to a background
 * thread. License-disabled events are routed through logLicenseCancellation so each is logged
 * once, and stop shuts down the engine configuration manager after the bundle stops.
 */
package com.dalvinia;

import com.aldelix.browser.IePmLaunchSupport;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import elreren.license.ControllerLicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class WpiUtils extends Plugin
{
  /**
   * Set by the constructor, so it holds the instance the framework created, or the one getDefault
   * created when none existed.
   */
  private static WpiUtils plugin;

  public WpiUtils()
  {
    super();
    plugin = this;
  }

  public static WpiUtils getDefault()
  {
    // The constructor assigns plugin as a side effect, so the result of new is not kept here.
    if (plugin == null)
    {
      new WpiUtils();
    }
    return plugin;
  }

  /**
   * This method is called upon plug-in activation
   *
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);

    SystemProperties.setPreferencesFileLocation( getStateLocation().toString() );
    SystemProperties.setConfigFileLocation(getPath("config"));
    SystemProperties.setWorkspaceLocation(Platform.getLocation().toString());

    SystemProperties systemProperties = SystemProperties.getInstance();

    systemProperties.initializeMulticastProperties();

    // The jar name is built from the bundle version, e.g. version 2.1.0 looks for
    // com.dalvinia.util_2.1.0.jar; if the bundle has no such entry the location is left unset.
    setClasspathLocation("com.dalvinia.util_" + getPluginVersion() + ".jar", UtilsClasspath.JAR_FILE);
    setClasspathLocation(".", UtilsClasspath.PLUGIN_ROOT);

    systemProperties.setEngineVersion(getLocalEngineVersion());

    VmProperties.getInstance(); // force initialization

    configureIePmSupport();

    FeatureFaultLog.checkAndDisableFaults();

    initializeLicenseListeners();
  }

  /**
   * Returns the resolved file-system path of a bundle entry, or null when the entry is missing or
   * cannot be resolved; a resolution failure is only logged.
   */
  private String getPath(String key)
  {
    String path = null;
    URL resource = getBundle().getEntry(key);
    if(resource != null)
    {
      try
      {
        path = Platform.resolve(resource).getPath();
      }
      catch(IOException e)
      {
        Debug.log.out("WpiCore.getFileHandle()", e);
      }
    }

    return path;
  }

  public String getPluginVersion()
  {
    // Throws NullPointerException if the manifest has no Bundle-Version header.
    return getBundle().getHeaders().get("Bundle-Version").toString();
  }

  /**
   * Computed once from the bundle version and cached; synchronized so concurrent first calls build
   * a single value.
   */
  private synchronized EngineVersion getLocalEngineVersion()
  {
    if (_local_engine_version == null)
    {
      _local_engine_version = EngineVersion.createFromPluginVersion( getPluginVersion() );
    }
    return _local_engine_version;
  }

  private void setClasspathLocation(String resourceName, UtilsClasspath cpItem)
  {
    URL resource = getBundle().getEntry(resourceName);
    if (resource == null)
    {
      return;
    }

    try
    {
      // toFileURL may extract the entry to the local file system so it can be handed on as a plain
      // File.
      URL file = FileLocator.toFileURL(resource);
      try
      {
        cpItem.setLocalLocation(new File(file.toURI()));
      }
      catch(URISyntaxException e)
      {
        // A URL whose text is not a valid URI, such as one with an unescaped space, falls back to
        // the raw URL path string.
        cpItem.setLocalLocation(file.getPath());
      }
    }
    catch(IOException e)
    {
      Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve location for resource", e);
    }
  }

  private void configureIePmSupport()
  {
    // FileLocator.find also searches attached fragments; a missing executable leaves the wiper
    // location unset.
    URL resource = FileLocator.find(getBundle(), new Path("InetWipe.exe"), null);
    if (resource == null)
    {
      return;
    }

    try
    {
      URL file = FileLocator.toFileURL(resource);
      try
      {
        IePmLaunchSupport.setWiperLocation(file);
      }
      catch (URISyntaxException e)
      {
        // Fallback when the URL cannot be converted to a URI: the raw path is wrapped in a File
        // instead.
        IePmLaunchSupport.setWiperLocation(new File(file.getPath()));
      }
    }
    catch (IOException e)
    {
      Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve location for resource", e);
    }
  }

  public void logLicenseCancellation(LicenseDisabledEvent evt)
  {
    Status licenseLossStatus;

    synchronized (evt)
    {
      // The stack trace doubles as a logged-once flag. It is cleared after the status is built,
      // and the lock on evt keeps two threads from both logging the same event.
      if (evt.getStackTrace() == null)
      {
        // already logged the stack trace
        return;
      }

      String msg = evt.getMessage();
      if (msg == null)
      {
        // The default message carries the serial number of the disabled privilege set.
        msg = TextFactory.getText("WpiUtils.license_disabled", evt.getPrivilegeSet().getSerial());
      }

      licenseLossStatus = new Status(
        IStatus.INFO, ID, 1, msg, evt.getStackTrace());

      evt.setStackTrace(null);
    }

    // Logging happens outside the lock, using the status captured inside it.
    getLog().log(licenseLossStatus);
  }

  public static final String REPORT_DIRECTORY = "/config/reports";

  /**
   * @see ControllerLicenseMonitor
   */
  private void initializeLicenseListeners()
  {
    // The dispatcher keeps the base behaviour and adds one log entry for each disabled license.
    PrivilegeManager.PostponedLicenseDisabledDispatcher dispatcher = new PrivilegeManager.PostponedLicenseDisabledDispatcher()
    {
      @Override
      public void licenseDisabled(LicenseDisabledEvent evt)
      {
        super.licenseDisabled(evt);
        logLicenseCancellation(evt);
      }
    };

    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        PrivilegeManager pm = PrivilegeManager.getInstance();

        try
        {
          // The same monitor is attached to both managers before it is announced. If any step
          // throws, the failure is logged and reported to the privilege manager rather than
          // escaping the thread.
          ControllerLicenseMonitor monitor = new ControllerLicenseMonitor();
          ServerMonitorConfigurationManager.attachLicenseListener(monitor);
          EngineConfigurationManager.attachLicenseListener(monitor);
          pm.announce("CONTROLLER", null, monitor);
        }
        catch (Exception e)
        {
          Debug.log.out("WpiUtils.initializeLicenseListeners() - license broadcast failed", e);
          pm.licenseAnnouncementFailed(e);
        }
      }
    };

    final String name = "License Listener Initializer";

    ThreadGroup tg = ThreadUtils.getWpiUtilsGroup();

    // The disabled-license listener is installed before the announcing thread starts, so it is
    // already in place while the announcement runs.
    PrivilegeManager.getInstance().setLicenseDisabledListener(dispatcher);

    // start this async
    Thread thr = new Thread(tg, r, name);
    // As a daemon, the thread does not keep the VM alive. Its priority is 4, since MIN_PRIORITY is
    // 1.
    thr.setDaemon(true);
    thr.setPriority(Thread.MIN_PRIORITY + 3);
    thr.start();
  }

  public static final String ID = "com.dalvinia.util";

  @Override
  public void stop(BundleContext context) throws Exception
  {
    super.stop(context);
    EngineConfigurationManager.INSTANCE.shutDown();
  }

  private EngineVersion _local_engine_version = null;
}
