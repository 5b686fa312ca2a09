package com.dalvinia;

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
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import elreren.license.ControllerLicenseMonitor;
import elreren.license.LicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * Sets up logging, configuration and preferences locations, multicast properties and license listeners.
 */
public class WpiUtils extends Plugin {

  public static final String REPORT_DIRECTORY = "/config/reports";

  // The plug-in ID:
  public static final String ID = "com.dalvinia.util";

  // The shared instance (singleton):
  private static WpiUtils plugin;

  /** Returns the shared instance of this plugin */
  public static WpiUtils getDefault() {
    // This call does not run start(), so an instance made here has none of the locations or
    // listeners that start() sets up.
    if(plugin == null)
      new WpiUtils(); // the constructor assigns the singleton reference
    return plugin;
  }
  
  /**
   * Every construction replaces the shared instance, so the last one created wins.
   */
  public WpiUtils () {
    plugin = this;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);

    // Resolving the actual location of the plugin (config) folder:
    String config_path;
    // If the bundle file cannot be resolved, the working directory supplies the config folder
    // instead.
    try {
      String bundlePath = FileLocator.getBundleFile(getBundle()).toString();
      config_path = bundlePath + "/config";
    } catch (Exception ex) {
      config_path = System.getProperty("user.dir") + "/config"; // fall back to the working directory
    }

    SystemProperties.setConfigFileLocation(config_path);

    String userHome = System.getProperty("user.home");
    // Fallback preferences location that doesn't depend on getStateLocation()
    String fallbackPrefs = userHome + "/PeltaNor7/.metadata/.plugins/" + WpiUtils.ID;
    // The logger below captures this folder. A later switch to the Eclipse state location in
    // finishEclipseSpecificInit does not move the log.
    SystemProperties.setPreferencesFileLocation(fallbackPrefs);
    SystemProperties.setWorkspaceLocation(userHome + "/WebPerformance7");
    // Unlike the config path above, this has no fallback. An exception here propagates and aborts
    // start().
    SystemProperties.setUtilsLocation(FileLocator.getBundleFile(getBundle()).toString());

    // Set up logging in the preferences folder
    File logfolder = new File(SystemProperties.getPreferencesFileLocation());
    if (!logfolder.exists()) {
      logfolder.mkdirs();
    }
    Debug.setLogger(new FileAndConsoleLogger(logfolder));
    CloudAccounts.initLogFolder(logfolder);

    // Runs after the logger is set so migration messages are logged
    ensureDetectionRulesFolderAndMigrate(userHome);

    // Depends on the workspace location set above, so it must stay after that call.
    ensureAiPromptsCacheFolder();

    SystemProperties props = SystemProperties.getInstance();
    props.initializeMulticastProperties();

    // The jar name comes from the Bundle-Version header. Example: version 7.0.1 gives
    // "com.dalvinia.util_7.0.1.jar". If the bundle has no such entry, the symbol is left
    // unchanged.
    setClasspathLocation("com.dalvinia.util_" + getPluginVersion() + ".jar", UtilsClasspath.JAR_FILE);
    setClasspathLocation(".", UtilsClasspath.PLUGIN_ROOT);
    props.setEngineVersion(getLocalEngineVersion());

    VmProperties.initialize();
    
    FeatureFaultLog.checkAndDisableFaults();

    // start() does not wait for license setup. Failures there go to PrivilegeManager instead of
    // being thrown from start().
    initializeLicenseListeners();

    // Eclipse-specific initialization runs later in a background job
    scheduleLateInit();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // what the desktop set lasts: the settings go to the preferences folder they are read from at start
    SystemProperties.getInstance().saveQuietly();
    super.stop(context);
    EngineConfigurationManager.INSTANCE.shutDown();
  }

  /**
   * One-time setup: creates the detection rules folder and, on first creation, copies user
   * rules from ~/PeltaNor/.metadata/.plugins/com.dalvinia.util/dfc/ into it.
   * Files whose names match bundled defaults are skipped. Failures are logged and ignored.
   */
  private void ensureDetectionRulesFolderAndMigrate (String userHome) {
    File target = new File(SystemProperties.getDetectionRulesLocation());
    // The folder's existence is the only first-run marker. Once it exists, even if empty or only
    // partly filled by failed copies, migration never runs again.
    if (target.exists()) {
      return; // first-run only
    }
    if (!target.mkdirs()) {
      Debug.log.out("WpiUtils: could not create " + target.getAbsolutePath());
      return;
    }
    Debug.log.out("WpiUtils: created detection-rules folder " + target.getAbsolutePath());

    // This reads from the PeltaNor tree, not the PeltaNor7 workspace set in start().
    File source = new File(userHome + "/PeltaNor/.metadata/.plugins/" + WpiUtils.ID + "/dfc");
    if (!source.isDirectory()) {
      Debug.log.out("WpiUtils: no ~/PeltaNor dfc folder; nothing to migrate");
      return;
    }
    File[] sourceFiles = source.listFiles();
    // listFiles() returns null on an I/O error.
    if (sourceFiles == null || sourceFiles.length == 0) {
      Debug.log.out("WpiUtils: ~/PeltaNor dfc folder is empty; nothing to migrate");
      return;
    }

    // Names of the bundled default rules; files with these names are not copied
    Set<String> bundledNames = enumerateBundledDfcEntries();

    int copied = 0;
    int skippedAsSystem = 0;
    int failed = 0;
    for (File f : sourceFiles) {
      // Subdirectories are not migrated.
      if (!f.isFile()) continue;
      String name = f.getName();
      if (bundledNames.contains(name)) {
        skippedAsSystem++;
        continue;
      }
      try {
        // Without copy options, Files.copy throws if the target name already exists. Such a file
        // is counted as failed.
        Files.copy(f.toPath(), new File(target, name).toPath());
        copied++;
      } catch (IOException ioe) {
        Debug.log.out("WpiUtils: migration copy failed for " + name + ": " + ioe.getMessage());
        failed++;
      }
    }
    Debug.log.out("WpiUtils: migrated " + copied + " user detection rules from "
      + source.getAbsolutePath() + " to " + target.getAbsolutePath()
      + " (skipped " + skippedAsSystem + " matching 7.0 bundled defaults"
      + (failed > 0 ? "; " + failed + " failed" : "") + ")");
  }

  /**
   * One-time setup of the AI prompts cache folder at {workspace}{@code /config/ai-prompts}.
   * Failures are logged and ignored.
   */
  private void ensureAiPromptsCacheFolder () {
    File aiPrompts = new File(SystemProperties.getWorkspaceLocation() + File.separator
                    + "config" + File.separator + "ai-prompts");
    if (aiPrompts.exists()) {
      return; // first-run only; subsequent starts are no-ops
    }
    if (!aiPrompts.mkdirs()) {
      Debug.log.out("WpiUtils: could not create " + aiPrompts.getAbsolutePath());
      return;
    }
    Debug.log.out("WpiUtils: created ai-prompts cache folder " + aiPrompts.getAbsolutePath());
  }

  /**
   * File names directly under /config/dfc/ in this bundle (subdirectories are skipped).
   * Returns an empty set if the entries can't be read.
   */
  private Set<String> enumerateBundledDfcEntries () {
    Set<String> result = new HashSet<String>();
    try {
      // Returns null when the bundle has no such path. Entries ending in "/" are subfolders.
      Enumeration<String> entries = getBundle().getEntryPaths("/config/dfc/");
      if (entries != null) {
        while (entries.hasMoreElements()) {
          String entry = entries.nextElement();
          if (entry.endsWith("/")) {
            continue;
          }
          // Keeps the last path segment, e.g. "config/dfc/a.xml" gives "a.xml".
          int lastSlash = entry.lastIndexOf('/');
          result.add(lastSlash >= 0 ? entry.substring(lastSlash + 1) : entry);
        }
        return result;
      }
    } catch (Throwable t) {
      Debug.log.out("WpiUtils: bundled dfc enumeration failed: " + t.getMessage());
    }
    return result;
  }

  private String getPath (String filename) {
    URL resource = getBundle().getEntry(filename);
    String path = null;
    if (resource != null) {
      try {
        path = Platform.resolve(resource).getPath();
      } catch (IOException e) {
        Debug.log.out("WpiCore.getFileHandle()", e);
      }
    }
    return path;
  }

  public String getPluginVersion () {
    Bundle bundle = getBundle();
    Dictionary headers = bundle.getHeaders();
    // Requires a Bundle-Version header in the manifest.
    return headers.get("Bundle-Version").toString();
  }

  /**
   * Returns the local engine version, taken from the plugin version.
   */
  private synchronized Version getLocalEngineVersion () {
    // Built once and cached. Synchronization makes concurrent first calls share one Version.
    if (_local_engine_version == null) {
      _local_engine_version = new Version(getPluginVersion());
    }
    return _local_engine_version;
  }

  /**
   * Resolves the local file location of a bundle resource and stores it in the given symbol.
   */
  private void setClasspathLocation(String resource, UtilsClasspath symbol) {
    URL location = getBundle().getEntry(resource);
    if (location == null)
      return;
    try {
      location = FileLocator.toFileURL(location);
      File f;
      try {
        // toURI() throws for file URLs with characters not legal in a URI, such as a space. In
        // that case the raw URL path is stored instead.
        f = new File(location.toURI());
        symbol.setLocalLocation(f);
      } catch (URISyntaxException uri) {
        symbol.setLocalLocation(location.getPath());
      }
    } catch (IOException ex) {
      Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve location for resource", ex);
    }
  }

  /**
   * Logs a license cancellation to the plugin log once per event.
   */
  public void logLicenseCancellation (LicenseDisabledEvent event) {
    Status status;
    synchronized (event) {
      // The stack trace doubles as a logged-once flag. The first caller moves it into the Status
      // and clears it, so repeat calls with the same event return here. Locking on the event keeps
      // the check and clear atomic.
      if (event.getStackTrace() == null) {
        return; // already logged
      }
      String message = event.getMessage();
      if(message == null) {
              message = TextFactory.getText("WpiUtils.license_disabled", new Object[]{event.getPrivilegeSet().getSerial()});
      }
      status = new Status(IStatus.INFO, WpiUtils.ID, 1, message, event.getStackTrace());
      event.setStackTrace(null);
    }
    // Written to the log after releasing the event's lock.
    getLog().log(status);
  }

  private void initializeLicenseListeners() {
    final PrivilegeManager.PostponedLicenseDisabledDispatcher logger = new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
      public void licenseDisabled(LicenseDisabledEvent evt) {
        super.licenseDisabled(evt);
        logLicenseCancellation(evt);
      }
    };

    // License monitor setup runs on a daemon thread so start() is not blocked
    Runnable license_monitor_initializer = new Runnable() {
      public void run () {
              PrivilegeManager manager = PrivilegeManager.getInstance();
        try {
          LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
          if (monitor != null) {
            ServerMonitorConfigurationManager.attachLicenseListener(monitor);
            EngineConfigurationManager.attachLicenseListener(monitor);
            manager.announce("CONTROLLER", null, monitor);
          } else {
            Debug.log.out("WpiUtils.initializeLicenseListeners() - ControllerLicenseMonitor.getInstance() returned null (likely due to multicast socket error)");
          }
          DemoConflictMonitor.setup();
        } catch (Exception ex) {
          Debug.log.out("WpiUtils.initializeLicenseListeners() - license broadcast failed", ex);
          // Reported to the manager because an exception on this thread would not reach start().
          manager.licenseAnnouncementFailed(ex);
        }
      }
    };

    ThreadGroup utils_group = ThreadUtils.getWpiUtilsGroup();
    // The listener is set before the thread starts, so events raised during monitor setup are
    // logged.
    PrivilegeManager.getInstance().setLicenseDisabledListener(logger);
    Thread t = new Thread(utils_group, license_monitor_initializer, "License Listener Initializer");
    // A daemon thread does not keep the VM alive. Its priority is one below normal.
    t.setDaemon(true);
    t.setPriority(Thread.NORM_PRIORITY - 1);
    t.start();
  }

  /** Cached local engine version */
  private Version _local_engine_version = null;

  // Ensures late initialization runs only once
  private final AtomicBoolean lateInitDone = new AtomicBoolean( false );

  /**
   * Schedules Eclipse-specific initialization as a background system job.
   */
  private void scheduleLateInit () {
    Job initJob = new Job( "WpiUtils late init" ) {
      protected IStatus run ( IProgressMonitor monitor ) {
        // compareAndSet lets only the first run perform the switch, even if the job runs again.
        if (lateInitDone.compareAndSet(false, true)) {
          finishEclipseSpecificInit();
        }
        return Status.OK_STATUS;
      }
    };
    // System jobs are hidden from the progress views.
    initJob.setSystem( true );
    initJob.schedule();
  }

  /**
   * Switches the preferences location to the Eclipse state location when available.
   * Called from a background job.
   */
  private void finishEclipseSpecificInit () {
    try {
      // Only the preferences location is changed; the workspace location stays as set in start()
      IPath prefs_location = getStateLocation();
      // getStateLocation() can throw when no state location is available. The catch below keeps
      // the preferences location from start().
      if (prefs_location != null) {
        SystemProperties.setPreferencesFileLocation(prefs_location.toString());
        Debug.log.out("WpiUtils: Platform-dependent initialization completed successfully (keeping PeltaNor7 workspace)");
      } else {
        Debug.log.out("WpiUtils: getStateLocation() returned null, keeping fallback preferences location");
      }
    } catch (Exception e) {
      Debug.log.out("WpiUtils: Late initialization failed, using fallback locations", e);
      // Fallback locations were already set in start(), so this is not fatal
    }
  }
}
