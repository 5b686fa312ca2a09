/*
 * Starts and controls a local Chrome through ChromeDriver for one browser instance. createDriver
 * builds the Chrome options from the path and context, starts a driver service and records which
 * child process it spawned, then attaches the driver to that service. The recorded process lets
 * forceKillDriverProcess kill chromedriver when the base close() finds quit() running too long.
 * The chromedriver and Chrome debug log files are collected from the user profile folder, and a
 * title-polling close monitor is created lazily.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

public class ChromeBrowserInstance extends BrowserInstance
{
    public static final int DEFAULT_WIDTH = 1280;
    public static final int DEFAULT_HEIGHT = 1024;
    /**
     * With the defaults this is "--window-size=1280,1024".
     */
    public static final String INITIAL_WINDOW_SIZE_ARGUMENT = "--window-size=" + DEFAULT_WIDTH + "," + DEFAULT_HEIGHT;
    
    public static BrowserInstance createInstance(String path, BrowserContext browser_context)
    {
        return new ChromeBrowserInstance(path, browser_context);
    }
    
    private BrowserContext _context;
    /**
     * Set by createDriver and cleared by forceKillDriverProcess; stays null if no new chromedriver
     * child was found.
     */
    private ProcessHandle _driverProcessHandle;

    private ChromeBrowserInstance(String path, BrowserContext browser_context)
    {
        setPath(path);
        _context = browser_context;
    }
    
    /**
     * The log goes in the profile folder, so without a profile location there is no log file, and
     * captureLogs skips it.
     */
    private File getDriverLogLocation()
    {
        if (_context.getUserProfileLocation() == null)
        {
            return null;
        }
        return new File(_context.getUserProfileLocation(), "chromedriver.log");
    }

    @Override
    protected WebDriver createDriver()
    {
        File log_file = getDriverLogLocation();
        if (log_file != null)
        {
            // This is a JVM-wide system property, so the most recent instance to create a driver
            // decides where the log goes.
            System.setProperty("webdriver.chrome.logfile", log_file.getAbsolutePath());            
        }

        ChromeOptions options = createChromeOptions(getPath(), _context);
        // Clear interrupt flag before ChromeDriver construction
        Thread.interrupted();
        ChromeDriverService service = ChromeDriverService.createDefaultService();
        // Capture the chromedriver child process: the one that is new after this service starts.
        // The start is locked, so another instance starting its driver at the same time can't
        // add a second new child.
        synchronized (ChromeBrowserInstance.class)
        {
            // Snapshot of this JVM's direct children before the service starts, used to tell the
            // new chromedriver apart.
            Set<ProcessHandle> earlier = ProcessHandle.current().children().collect(Collectors.toSet());
            try
            {
                service.start();
            }
            catch (IOException e)
            {
                // The IOException is wrapped unchecked; the base getDriver() catches it and turns
                // it into a BrowserSetupFailure.
                throw new WebDriverException(e);
            }
            // For example, if the children were {A} before and {A, B} after, and B's command
            // contains "chromedriver", B is kept; with no match the handle is null.
            _driverProcessHandle = ProcessHandle.current().children()
                    .filter(p -> !earlier.contains(p) && p.info().command()
                            .map(c -> c.contains("chromedriver"))
                            .orElse(false))
                    .findFirst()
                    .orElse(null);
        }
        // The driver uses the service started above instead of starting one of its own.
        ChromeDriver driver = new ChromeDriver(service, options);

        return driver;
    }

    @Override
    protected void forceKillDriverProcess()
    {
        if (_driverProcessHandle != null)
        {
            try
            {
                long pid = _driverProcessHandle.pid();
                Debug.log.out("ChromeBrowserInstance.forceKillDriverProcess() - killing chromedriver process PID "
                        + pid);
                _driverProcessHandle.destroyForcibly();
            }
            catch (Exception e)
            {
                Debug.log.out("ChromeBrowserInstance.forceKillDriverProcess() - failed to kill process", e);
            }
            finally
            {
                _driverProcessHandle = null;
            }
        }
    }

    /**
     * Package-visible and static, so the options can be built without an instance; a null context
     * skips the profile, extension, headless and preference settings.
     */
    static ChromeOptions createChromeOptions(String chrome_path, BrowserContext browser_context)
    {
        ChromeOptions options = new ChromeOptions();
        if (chrome_path != null) // a null path uses the default browser location
        {
            options.setBinary(chrome_path);
        }
        options.addArguments("--test-type"); // Prevent popup dialog requesting that the browser be used as default when running Chrome
        options.addArguments("--no-first-run"); // Prevent popup dialog to setup browser as default
        options.addArguments("--hide-crash-restore-bubble"); // Hide the restore bubble UI
        options.addArguments("--disable-restore-session-state"); // Disable session restore
        // Chrome runs headless in every replay mode except INTERACTIVE.
        if (browser_context != null && 
            !browser_context.getReplayMode().equals(ReplayMode.INTERACTIVE))
        {
            options.addArguments("--headless=new"); // Don't show the browser GUI
        }
        if (browser_context != null)
        {
            if (browser_context.getUserProfileLocation() != null)
            {
                options.addArguments("--user-data-dir=" + browser_context.getUserProfileLocation().getAbsolutePath());
            }
            else if (browser_context.getRecordingExtensionPath() != null)
            {
                // Extension recording needs a user-data-dir even when the caller didn't allocate one.
                // Allocate a fresh temp profile dir and delete on exit so concurrent recordings don't collide.
                try
                {
                    // createTempFile reserves a unique name, and replacing that file with a
                    // directory gives a unique empty profile folder.
                    File tmp = File.createTempFile("wpi-chrome-profile", "");
                    if (!tmp.delete() || !tmp.mkdir())
                    {
                        throw new IOException("could not create temp profile dir at " + tmp);
                    }
                    tmp.deleteOnExit();
                    options.addArguments("--user-data-dir=" + tmp.getAbsolutePath());
                }
                catch (IOException ioe)
                {
                    Debug.log.out("ChromeBrowserInstance: failed to allocate temp user-data-dir; Chrome 132+ may fail session creation under headless+load-extension", ioe);
                }
            }
            if (browser_context.getRecordingExtensionPath() != null)
            {
                options.addArguments("--load-extension=" + browser_context.getRecordingExtensionPath());
            }
        }
        // On Linux, sandboxing and /dev/shm use are both turned off; on other systems only a
        // custom binary path turns off the sandbox.
        if (SystemFactory.getInstance().getSystem().isLinux())
        {
            options.addArguments("--no-sandbox");
            options.addArguments("--disable-dev-shm-usage");
        }
        else if (chrome_path != null)
        {
            options.addArguments("--no-sandbox");
        }
        options.addArguments(INITIAL_WINDOW_SIZE_ARGUMENT);
        if (browser_context != null) // the context may be null, e.g. during unit testing
        {
            options.setExperimentalOption("prefs", getPreferenceFileSettings(browser_context));
        }
        return options;
    }

    /**
     * With a downloads folder at /tmp/x, the result is {"download": {"prompt_for_download": false,
     * "default_directory": "/tmp/x"}}; otherwise it is an empty map.
     */
    private static Map<String, Object> getPreferenceFileSettings(BrowserContext browser_context)
    {
        Map<String, Object> preferences = new HashMap<>();
        if (browser_context.getDownloadsFolder() != null)
        {
            Map<String, Object> download_prefs = new HashMap<>();
            preferences.put("download", download_prefs);
            download_prefs.put("prompt_for_download", false);
            String path = browser_context.getDownloadsFolder().getAbsolutePath();
            download_prefs.put("default_directory", path);
        }
        return preferences;
    }
    
    @Override
    protected String getName()
    {
        return "Chrome";
    }

    @Override
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext recording_context)
    {
        List<BrowserTestcaseLog> logs = new ArrayList<>();

        File log_file = getDriverLogLocation();
        if (log_file != null && log_file.exists())
        {
            logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, log_file));            
        }

        File profile_folder = recording_context.getBrowserContext().getUserProfileLocation();
        if (profile_folder != null && profile_folder.exists())
        {
            File log = new File(profile_folder, "chrome_debug.log");
            if (log.exists())
            {
                logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, log));
            }
        }
        
        return logs;
    }

    @Override
    public BrowserInstanceCloseMonitor getCloseMonitor()
    {
        // Created on first use and reused after that, so the base close() notifies the same
        // monitor that was running.
        if (_monitor == null)
        {
            _monitor = new WebdriverGetTitleMonitor(this);
        }
        return _monitor;
    }

    private BrowserInstanceCloseMonitor _monitor = null;
}
