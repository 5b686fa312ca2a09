package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

// This abstract class manages a single browser instance (e.g. one persistant visit to the site during the test script)

public abstract class BrowserInstance
{
    /**
     * Null until getDriver() first creates it, and null again once close() has detached it.
     */
    protected WebDriver _driver;
    private String _path;

    /**
     * Creates the driver lazily on first use and reuses it afterwards; the base window handle is
     * captured only on that first creation.
     */
    public WebDriver getDriver() throws TestcaseFailure
    {
        if (_driver == null)
        {
            long start = System.currentTimeMillis();
            _live_drivers.incrementAndGet();
            try
            {
                _driver = createDriver();
            }
            catch (BrowserSetupFailure bsfe)
            {
                _live_drivers.decrementAndGet();
                // Setup failures from createDriver() pass through unchanged so their message is
                // not wrapped a second time.
                throw bsfe;
            }
            catch (Exception e)
            {
                _live_drivers.decrementAndGet();
                Debug.log.out("BrowserInstance.getDriver()", e);
                // Any other failure is wrapped with the browser name and the time spent trying,
                // e.g. a failure after 2500 ms reports that elapsed time in seconds.
                throw new BrowserSetupFailure(TextFactory.getText("BrowserInstance.start_failure", 
                        new Object[] { getName(), DateUtil.toSimpleSecondsString(System.currentTimeMillis() - start) }), e);
            }
            _base_window_handle = _driver.getWindowHandle(); // save the current initial window handle so we can tell when new ones open
        }
        return _driver;
    }

    /**
     * Called at most once per driver lifetime, from getDriver(); a null return would fail when the
     * window handle is read.
     */
    protected abstract WebDriver createDriver() throws Exception;

    /**
     * Detaches and quits the driver without letting a hung quit() block the caller for more than
     * QUIT_TIMEOUT_MS, then sweeps leftover test-browser processes.
     */
    public void close()
    {
        // Remember the interrupt state so it can be restored after the quit attempt.
        boolean wasInterrupted = Thread.currentThread().isInterrupted();
        WebDriver driverToQuit;
        
        // Detach the driver under the lock so getDriver() no longer hands it out while it is being quit.
        synchronized(this)
        {
            // Cancel the close monitor before quitting the driver.
            if (getCloseMonitor() != null)
            {
                getCloseMonitor().closingInternally();
            }
            driverToQuit = _driver;
            _driver = null;
            _window_stack.clear();
        }
        if (driverToQuit != null)
        {
            AtomicReference<Throwable> quit_error = new AtomicReference<>();
            final WebDriver driver = driverToQuit;
            // quit() runs on its own thread so a browser that stops responding cannot block
            // close(); its failure is handed back through quit_error.
            Thread quitThread = new Thread(() -> {
                try
                {
                    driver.quit();
                }
                catch (Exception e)
                {
                    quit_error.set(e);
                }
            }, "BrowserInstance-quit-" + System.identityHashCode(driver));
            // Daemon, so a quit() that never returns cannot keep the JVM alive.
            quitThread.setDaemon(true);
            quitThread.start();
            // Only the timeout cuts quit() short: an interrupt (e.g. the user group stopping) waits
            // on, as a driver killed while quitting leaves its browser running.
            long quit_deadline = System.currentTimeMillis() + QUIT_TIMEOUT_MS;
            while (quitThread.isAlive() && System.currentTimeMillis() < quit_deadline)
            {
                try
                {
                    quitThread.join(Math.max(1, quit_deadline - System.currentTimeMillis()));
                }
                catch (InterruptedException ie)
                {
                    // remember the interrupt so it can be restored afterwards
                    Debug.log.out("BrowserInstance.close() - interrupted while waiting for quit()");
                    // Catching InterruptedException has already cleared the flag, so it is recorded
                    // here to be restored below.
                    wasInterrupted = true;
                }
            }
            if (quitThread.isAlive())
            {
                Debug.log.out("BrowserInstance.close() - quit() did not complete within " + QUIT_TIMEOUT_MS
                        + "ms; force-killing driver process");
                // The stuck thread is interrupted and the driver process is killed; quit_error is
                // not examined in this case.
                quitThread.interrupt();
                forceKillDriverProcess();
            }
            else if (quit_error.get() != null)
            {
                Throwable error = quit_error.get();
                // An unreachable browser has already gone away, so that failure is not worth
                // logging.
                if (!(error instanceof UnreachableBrowserException))
                {
                    Debug.log.out("BrowserInstance.close() - quit() threw exception", error);
                }
            }
            _live_drivers.decrementAndGet();
            // Always restore interrupt state
            Thread.interrupted(); // clear the current thread's flag, then restore it if it was set
            if (wasInterrupted)
            {
                Thread.currentThread().interrupt();
            }
        }

        // Runs even when no driver was attached, but only while no other instance holds a driver,
        // so browsers still in use elsewhere in this JVM are left running.
        if (_live_drivers.get() == 0)
        {
            sweepOrphanedChromeForTesting();
        }
    }

    /**
     * Forcibly kills every descendant process of this JVM whose command names the test browser,
     * not only the processes started by this instance. A process without command info is matched
     * against an empty string and left alone.
     */
    private static void sweepOrphanedChromeForTesting()
    {
        try
        {
            ProcessHandle.current().descendants().forEach(p -> {
                String cmd = p.info().command().orElse("");
                if (cmd.contains("chrome-for-testing") || cmd.contains("Chrome for Testing"))
                {
                    try { p.destroyForcibly(); } catch (Exception ignore) { }
                }
            });
        }
        catch (Exception e)
        {
            Debug.log.out("BrowserInstance.sweepOrphanedChromeForTesting() - sweep failed", e);
        }
    }

    private static final long QUIT_TIMEOUT_MS = 5000;

    private static final AtomicInteger _live_drivers = new AtomicInteger();

    /**
     * Default is a no-op; close() calls it only when quit() is still running after the timeout.
     */
    protected void forceKillDriverProcess()
    {
        // subclasses override to destroy the underlying process (e.g. chromedriver)
    }

    public String getPath()
    {
        return _path;
    }
    
    public void setPath(String path)
    {
        _path = path;
    }
    
    public boolean isHighlightEnabled()
    {
        return true;
    }
    
    // keep track of windows that were already opened to prevent switching to them again
    private Stack<String> _window_stack = new Stack<>();
    private String _base_window_handle;
    
    /**
     * Check to see if a new browser window/tab has been opened. If it has been, make the browser switch focus to that new
     * window/tab and return true. If there was no new browser window/tab, return false.
     * @return true if a new tab/window was opened and we switched to it, false otherwise
     */
    public boolean switchToNewWindow()
    {
        // Requires the driver to exist already, because _driver is used directly and not through
        // getDriver(). Only the first unseen handle is taken, in the order the driver returns
        // them.
        for (String handle: _driver.getWindowHandles())
        {
            if (!handle.equals(_base_window_handle))
            {
                if (!_window_stack.contains(handle))
                {
                    _window_stack.push(handle);
                    // there was a new tab/window opened
                    _driver.switchTo().window(handle);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Switch back to the previous window.
     * @return true if we were able to switch back, false otherwise
     */
    public boolean returnToPreviousWindow()
    {
        // An empty stack means focus is already on the base window, so there is nothing to return
        // from.
        if (_window_stack.size() == 0)
        {
            return false;
        }
        // Discards the current window; the new top, or the base window once the stack is empty,
        // becomes the target. For example, with a stack of [A, B], B is dropped and focus moves to
        // A.
        _window_stack.pop();
        String window_handle;
        if (_window_stack.size() > 0)
        {
            window_handle = _window_stack.peek();
        }
        else
        {
            // we switched from the main browser window to the last opened window, return back to the base window
            window_handle = _base_window_handle;
        }
        try
        {
            _driver.switchTo().window(window_handle);
        }
        catch (Exception e)
        {
            Debug.log.out("BrowserInstance.returnToPreviousWindow()", e);
            // The popped handle stays removed even when the switch fails.
            return false;
        }
        return true;
    }
    
    /**
     * Return the javascript alert text if this alert is open
     * @return the text of the alert or null if it is not open
     */
    public String getAlertText()
    {
        try
        {
            // Any WebDriverException other than NoAlertPresentException reaches the caller.
            Alert alert = _driver.switchTo().alert();
            return alert.getText();
        }
        catch (NoAlertPresentException nape)
        {
            // no alert is open so let's just proceed as normal
            return null;
        }
    }

    /**
     * Returns null when there is no driver, when the driver cannot take screenshots, or when
     * capture fails with a WebDriverException; other runtime exceptions propagate.
     */
    public byte[] captureScreenshot()
    {
        if (_driver != null && _driver instanceof TakesScreenshot)
        {
            try
            {
                byte[] screenshot = ((TakesScreenshot) _driver).getScreenshotAs(OutputType.BYTES);
                if (screenshot != null)
                {
                    if (_debug_screensthot_to_disk)
                    {
                        try
                        {
                            File file = File.createTempFile("screenshot", ".png");
                            FileUtilities.saveFile(file, screenshot, screenshot.length);
                            Debug.log.out("SteppedBrowserVirtualUser.run() - saved screenshot to: " + file.getAbsolutePath());
                        }
                        catch (IOException ioe)
                        {
                            Debug.log.out("BrowserInstance.captureScreenshot() - unable to save screenshot to disk", ioe);
                        }                  
                    }
                }
                return screenshot;
            }
            catch (UnreachableBrowserException ube)
            {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because the browser is unreachable");
                return null;
            }
            catch (UnhandledAlertException uae)
            {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because it is blocked by a javascript dialog: " +
                        getAlertText());
                return null;
            }
            catch (WebDriverException wde)
            {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot for an unexpected reason:", wde);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    protected abstract String getName();

    /**
     * Captures the HTML for the current webdriver page
     * @return the html if we were able to fetch it, otherwise null
     */
    public String captureHtml()
    {
        String html = null;
        if (_driver != null)
        {
            try
            {
                // A page blocked by a JavaScript alert yields a localized placeholder message
                // instead of null.
                html = _driver.getPageSource();
            }
            catch (UnhandledAlertException uae)
            {
                // this happens when there is a javascript alert running
                html = TextFactory.getText("UnexpectedAlertFailure.html_capture_message");
            }
        }
        return html;
    }

    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext recording_context)
    {
        Debug.log.out("BrowserInstance.captureLogs() - not implemented for this browser: " + this.getClass().getSimpleName());
        return Collections.emptyList();
    }

    /**
     * Null means there is no monitor; close() checks for that before notifying it.
     */
    public BrowserInstanceCloseMonitor getCloseMonitor()
    {
        return null;
    }
    
    /**
     * Read once when the class loads; when set, every successful screenshot is also written to a
     * new temp PNG.
     */
    public static boolean _debug_screensthot_to_disk = DebugProperties.getDebugState("BrowserInstance.save_screenshot_to_disk");
}
