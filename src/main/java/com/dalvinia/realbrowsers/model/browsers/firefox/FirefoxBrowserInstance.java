/*
 * Launches Firefox through Selenium's FirefoxDriver with a fresh profile and the binary at a
 * configured path, and after a test run collects the driver and browser log files from that
 * profile's folder. Every launch goes through the static createDriver, which is synchronized on
 * the class and brackets the launch with start and finish events in the FirefoxLaunchTracker
 * singleton, so launch load can be measured. The driver does not expose the profile folder, so it
 * is read by reflection from the driver's command executor. When that read fails, log capture
 * falls back to the base class behaviour.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.CommandExecutor;

/**
 * Wrapper around WebDriver for an instance of Firefox
 */
public class FirefoxBrowserInstance extends BrowserInstance {
    
    private BrowserContext _context;
    private BrowserInstanceCloseMonitor _monitor = null;
    
    public FirefoxBrowserInstance(String browser_path, BrowserContext context) {
        _context = context;
        setPath(browser_path);
    }

    @Override
    protected WebDriver createDriver() {
        return createDriver(_context, getPath());
    }
    
    /**
     * Only one Firefox launch runs at a time across all instances. The finally block records the
     * finish event even when the binary or driver fails to start, so every recorded START gets a
     * matching FINISH in the tracker.
     */
    public static synchronized WebDriver createDriver(BrowserContext context, String browser_path) {
        try {
            FirefoxLaunchTracker.getInstance().recordBrowserLaunchStart(System.currentTimeMillis());
            
            FirefoxProfile profile = new FirefoxProfile();

            if (SystemFactory.getInstance().getSystem().isOSX()) {
                // On macOS the configured path points at the application bundle, so the executable
                // inside it is appended; for example, a path ending in Firefox.app gets
                // /Contents/MacOS/firefox-bin added.
                browser_path += "/Contents/MacOS/firefox-bin";
            }
            
            FirefoxBinary binary = new FirefoxBinary(new File(browser_path));
            return new FirefoxDriver(new FirefoxOptions().setBinary(binary).setProfile(profile));
        } finally {
            FirefoxLaunchTracker.getInstance().recordBrowserLaunchEnd(System.currentTimeMillis());
        }
    }

    @Override
    public BrowserInstanceCloseMonitor getCloseMonitor() {
        // The monitor is created on the first request, and the same monitor is returned on every
        // later call.
        if (_monitor == null) {  
            _monitor = new WebdriverGetTitleMonitor(this);
        }
        return _monitor;
    }

    @Override
    protected String getName() {
        return "Firefox";
    }

    @Override
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
        
        File profile_folder = getProfileFolder();
        // A null folder means the reflective lookup failed, so the base class decides what to
        // capture.
        if (profile_folder == null) {
            return super.captureLogs(context);
        }
                
        List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>(); 
        
        // Each log is found by file-name prefix inside the profile folder. A missing file is
        // skipped, so the result holds zero, one or two logs.
        File f_driver_log = FileUtilities.findFileStartingWith(profile_folder, "driver_log");
        if ((f_driver_log != null) && f_driver_log.exists()) {
            logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, f_driver_log));
        }
        
        File f_browser_log = FileUtilities.findFileStartingWith(profile_folder, "browser_log");
        if ((f_browser_log != null) && f_browser_log.exists()) {
            logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, f_browser_log));
        }

        return logs;
    }
    
    private File getProfileFolder() {
        try {
            // Two private fields are reached by reflection: the executor's connection, then that
            // connection's profileDir. Any failure is caught and turns into a null return, whether
            // _driver is not a FirefoxDriver, a field is absent, or a value along the way is null.
            FirefoxDriver driver = (FirefoxDriver) _driver;
            
            CommandExecutor command_executor = driver.getCommandExecutor();
            
            Field connection_field = command_executor.getClass().getDeclaredField("connection");
            connection_field.setAccessible(true);
            Object connection_instance = connection_field.get(command_executor);
            
            Field profile_folder_field = connection_instance.getClass().getDeclaredField("profileDir");
            profile_folder_field.setAccessible(true);
            
            return (File) profile_folder_field.get(connection_instance);
        } catch (Exception ex) {
            Debug.log.out("FirefoxBrowserInstance.getProfileFolder() - Unable to extract the profile location", ex);
            return null;
        }
    }
}
