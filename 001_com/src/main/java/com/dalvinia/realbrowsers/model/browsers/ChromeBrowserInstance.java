/*
 * Starts a local Chrome through ChromeDriver, configured from a shared BrowserContext. The
 * context's profile folder becomes Chrome's user data directory and holds the chromedriver log;
 * its downloads folder and recording extension go into the Chrome options. When chrome-servers.txt
 * exists in the working directory at class load, non-interactive runs take instances from a remote
 * pool built from its lines instead. After a run, captureLogs gathers the driver and browser logs
 * from the profile folder, and a title-based close monitor is created on demand.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class ChromeBrowserInstance extends BrowserInstance {

    /**
     * Interactive replay always gets a new local instance; other modes use the prepared pool
     * whenever it was loaded.
     */
    public static BrowserInstance createInstance(String path, BrowserContext context)  {
        if (!context.getReplayMode().equals(ReplayMode.INTERACTIVE) && PREPARED_INSTANCE_POOL != null) {
            return PREPARED_INSTANCE_POOL.createInstance();
        }
        return new ChromeBrowserInstance(path, context);
    }
    
    private ChromeBrowserInstance(String path, BrowserContext context) {
        setPath(path);
        _context = context;
    }
    
    /**
     * Null when the context has no profile folder; then ChromeDriver runs without a log file and
     * captureLogs skips that log.
     */
    private File getDriverLogLocation() {
        if (_context.getUserProfileLocation() == null) {
            return null;
        }
        return new File( _context.getUserProfileLocation(), "chromedriver.log");
    }
    
    @Override
    protected WebDriver createDriver() {
        
        System.setProperty("webdriver.chrome.driver", getPath());
        File driver_location = null;
        iSystem system = SystemFactory.getInstance().getSystem();
        // The bundled chromedriver executable is picked by operating system; on any other system
        // the location stays null.
        if (system.isWindows()) {
            driver_location = SystemProperties.getUtilsFile("webdriver/chromedriver.exe");
        } else if (system.isOSX()) {
            driver_location = SystemProperties.getUtilsFile("webdriver/chromedriver");
        }
        
        ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
            .usingDriverExecutable(driver_location)
            .usingAnyFreePort();
        
        File log_file = getDriverLogLocation();
        if ( log_file != null ) {
            builder = builder.withLogFile(log_file);
        }
        
        ChromeDriverService service = builder.build();

        DriverServiceIPv6Fixer.fixForIPv6Localhost(service);

        // Local runs pass false for the separate-account flag, so Chrome uses the context's
        // profile folder rather than incognito.
        return new ChromeDriver(service, createDesiredCapabilities(false, getPath(), _context));
    }

    /**
     * Adds options in a fixed order: binary, test-type flag, profile or incognito arguments,
     * extension, window size, then download preferences. The separate-account branch never reads
     * the context, which is why the pool can pass null for both path and context; the other branch
     * expects a non-null context.
     */
    private static DesiredCapabilities createDesiredCapabilities(boolean run_in_separate_user_account, String chrome_path, BrowserContext context) {
        ChromeOptions options = new ChromeOptions();
        if (chrome_path != null) {
            options.setBinary(chrome_path);
        }

        options.addArguments("--test-type");
                        
        // separate user account: incognito with an empty user data dir
        if (run_in_separate_user_account ) {
            options.addArguments("-incognito");
            options.addArguments("--user-data-dir=");
        } else {
            if (context.getUserProfileLocation() != null) {
                options.addArguments("--user-data-dir=" + context.getUserProfileLocation().getAbsolutePath());
            }
        }
        
        if (context != null && context.getRecordingExtensionPath() != null) {
            options.addArguments("--load-extension=" + context.getRecordingExtensionPath());
        }
        
        // Set initial browser window size
        options.addArguments(INITIAL_WINDOW_SIZE_ARGUMENT);
        
        options.setExperimentalOption("prefs", getPreferenceFileSettings(context));

        DesiredCapabilities capabilities = DesiredCapabilities.chrome();
        capabilities.setCapability("chromeOptions", options);
        return capabilities;

    }
    
    /**
     * With a downloads folder this yields {download: {prompt_for_download: false,
     * default_directory: absolute path}}; otherwise an empty map.
     */
    private static Map<String, Object> getPreferenceFileSettings(BrowserContext context) {
        Map<String, Object> preferences = new HashMap<String, Object>();
        if (context != null && context.getDownloadsFolder() != null) {
            Map<String, Object> download_prefs = new HashMap<String, Object>();
            preferences.put("download", download_prefs);
            
            // disables the download prompt
            download_prefs.put("prompt_for_download", false);
            
            String path = context.getDownloadsFolder().getAbsolutePath();
            download_prefs.put("default_directory", path );
        }
        return preferences;
    }

    /**
     * Returns null, leaving pooling off, when the file is missing or unreadable; otherwise each
     * line goes to RemoteBrowserInstancePool with incognito capabilities that carry no binary
     * path.
     */
    private static RemoteBrowserInstancePool loadPool(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            List<String> lines = FileUtilities.readTextLines(file);
            return new RemoteBrowserInstancePool(lines, createDesiredCapabilities(true, null, null), false);
        } catch (IOException ex) {
            Debug.log.out("IEBrowserInstance.loadPool - error reading instance file:", ex);
            return null;
        }
    }

    @Override
    protected String getName() {
        return "Chrome";
    }
    
    /**
     * Returns up to two logs, each only if its file exists: the chromedriver log under this
     * instance's context, and chrome_debug.log from the profile folder of the execution context's
     * browser context.
     */
    @Override
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
        List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();
        File log_file = getDriverLogLocation();
        if ( log_file != null && log_file.exists()) {
            logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, log_file));
        }
        File profile_folder = context.getBrowserContext().getUserProfileLocation();
        if (profile_folder != null && profile_folder.exists()) {
            File log = new File(profile_folder, "chrome_debug.log");
            if (log.exists()) {
                logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, log));
            }
        }
        return logs;
    }
    
    /**
     * Created once per instance and reused, so close always notifies the same monitor.
     */
    @Override
    public BrowserInstanceCloseMonitor getCloseMonitor() {
        if (_monitor == null) {
            _monitor = new WebdriverGetTitleMonitor(this);
        }
        return _monitor;
    }
    
    private BrowserInstanceCloseMonitor _monitor = null;

    private BrowserContext _context;

    public static final int DEFAULT_WIDTH = 1280;
    public static final int DEFAULT_HEIGHT = 1024;
    public static final String INITIAL_WINDOW_SIZE_ARGUMENT = "--window-size=" + DEFAULT_WIDTH + "," + DEFAULT_HEIGHT;

    /**
     * Loaded once during class initialization; null means every instance is created locally.
     */
    private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(new File("chrome-servers.txt"));
}
