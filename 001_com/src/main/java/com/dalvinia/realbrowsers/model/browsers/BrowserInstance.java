/*
 * Wraps one WebDriver-controlled browser. Subclasses build the driver in createDriver, and
 * getDriver creates it lazily on first use, recording the window open at that moment as the base
 * window. switchToNewWindow and returnToPreviousWindow keep a stack of window handles so windows
 * can be unwound back to the base window. close discards the driver and the stack, so a later
 * getDriver call builds a fresh driver. The capture methods return null or empty results rather
 * than throwing when the driver is missing or blocked.
 */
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

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

/**
 * Represents an abstract encapsulation of a real browser controlled through a WebDriver.
 *
 */
public abstract class BrowserInstance  {
   
    /**
     * Creates the driver only when none exists. A BrowserSetupFailure passes through unchanged;
     * any other exception is logged and wrapped in one whose message holds the browser name and
     * how long the attempt took. The base window handle is read only after creation succeeds.
     */
    public WebDriver getDriver() throws TestcaseFailure {
        if (_driver == null) {
            long start = System.currentTimeMillis();
            try {
                _driver = createDriver();
            } catch (BrowserSetupFailure bsfe) {
                throw bsfe;
            } catch (Exception e) {
                Debug.log.out("BrowserInstance.getDriver()", e);
                throw new BrowserSetupFailure(TextFactory.getText("BrowserInstance.start_failure", getName(), DateUtil.toSimpleSecondsString(System.currentTimeMillis() - start)), e);
            }
            _base_window_handle = _driver.getWindowHandle();
        }
        return _driver;
    }

    protected abstract WebDriver createDriver() throws Exception;
    
    /**
     * The close monitor is told first, even when no driver was ever created. The field is cleared
     * and the stack emptied before quit, so a failing quit still leaves the instance ready to
     * build a new driver. An unreachable browser is ignored silently; other errors are only
     * logged.
     */
    public synchronized void close() {
        if (getCloseMonitor() != null) {
            getCloseMonitor().closingInternally();
        }
        if (_driver == null) {
            return;
        }
        try {
            WebDriver tmp = _driver;
            _driver = null;
            _window_stack.clear();
            tmp.quit();
        } catch (UnreachableBrowserException ube) {
            // unable to close a browser that is unreachable
        } catch (Exception e) {
            Debug.log.out("BrowserInstance.close()", e);
        }
    }

    public String getPath() {
        return _path;
    }
    
    public void setPath(String path) {
        _path = path;
    }
    
    
    public boolean isHighlightEnabled() {
        return true;
    }

    
    /**
     * Expects a driver already created through getDriver. Pushes and switches to the first handle,
     * in the order the driver returns them, that is neither the base window nor already stacked.
     * Returns false without switching when every open window is already known.
     */
    public boolean switchToNewWindow() {
        for (String handle : _driver.getWindowHandles()) {
            if (!handle.equals(_base_window_handle) && !_window_stack.contains(handle)) {
                _window_stack.push(handle);
                _driver.switchTo().window(handle);
                return true;
            }
        }
        return false;
    }

    /**
     * The top of the stack is the current window, so it is popped and the driver moves to the new
     * top, or to the base window once the stack is empty. With stack [A, B] it pops B and switches
     * to A; with [A] it pops A and switches to base. A failed switch returns false, but the handle
     * stays popped.
     */
    public boolean returnToPreviousWindow() {
        if (_window_stack.size() == 0) {
            return false;
        }
        _window_stack.pop();
        String window_handle;
        if (_window_stack.size() > 0) {
            window_handle = _window_stack.peek();
        } else {
            window_handle = _base_window_handle;
        }
        try {
            _driver.switchTo().window(window_handle);
            return true;
        } catch (Exception e) {
            Debug.log.out("BrowserInstance.returnToPreviousWindow()", e);
            return false;
        }

    }

    /**
     * Returns null when no JavaScript dialog is open.
     */
    public String getAlertText() {
        try {
            Alert alert = _driver.switchTo().alert();
            return alert.getText();
        } catch (NoAlertPresentException nape) {
            return null;
        }
    }
    
    /**
     * Grab a screen capture from this browser
     */
    public byte[] captureScreenshot() {
        byte[] screenshot = null;
        // No driver, or a driver without screenshot support, yields null.
        if (_driver != null && _driver instanceof TakesScreenshot) {
            try {
                screenshot = ((TakesScreenshot)_driver).getScreenshotAs(OutputType.BYTES);
            } catch (UnreachableBrowserException ube) {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because the browser is unreachable");
                return null;
            } catch (UnhandledAlertException uae) {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because it is blocked by a javascript dialog: " + getAlertText());
                return null;
            } catch (WebDriverException wde) {
                Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot for an unexpected reason:", wde);
                return null;
            }
            
            // With the debug flag on, a copy is also written to a new temporary PNG file; a failed
            // write is only logged and the bytes are still returned.
            if (screenshot != null && _debug_screensthot_to_disk ) {
                try {
                    File file = File.createTempFile("screenshot", ".png");
                    FileUtilities.saveFile(file, screenshot, screenshot.length);
                    Debug.log.out("SteppedBrowserVirtualUser.run() - saved screenshot to: " + file.getAbsolutePath());
                } catch (IOException e) {
                    Debug.log.out("BrowserInstance.captureScreenshot() - unable to save screenshot to disk", e);
                }
            }
        }
        return screenshot;
    }


    protected abstract String getName();

    /**
     * Returns null before a driver exists; when an open dialog blocks reading the page, a
     * translated placeholder text comes back instead of the page source.
     */
    public String captureHtml() {
        if (_driver == null) {
            return null;
        }
        try {
            return _driver.getPageSource();
        } catch (UnhandledAlertException uae) {
             return TextFactory.getText("UnexpectedAlertFailure.html_capture_message");
        }
    }
    
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
        Debug.log.out("BrowserInstance.captureLogs() - not implemented for this browser: " + this.getClass().getSimpleName());
        return Collections.emptyList();
    }

    public BrowserInstanceCloseMonitor getCloseMonitor() {
        return null;
    }

    protected WebDriver _driver;
    private Stack<String> _window_stack = new Stack<String>();
    private String _base_window_handle;
    private String _path;
    
    /**
     * Read once at class load; public and mutable, so changing it affects every instance.
     */
    public static boolean _debug_screensthot_to_disk = DebugProperties.getDebugState("BrowserInstance.save_screenshot_to_disk");

}
