/*
 * Offers a PhantomJS executable as a Browser that cannot record, cannot serve as a real browser
 * and has nothing to clear. findInstallations picks the executable from a system property or a
 * bundled file for the current OS, asks it for its version, and returns a list with at most one
 * entry. getBrowserInstance always throws.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PhantomJS extends Browser {

    private static final long serialVersionUID = 9118892407865366309L;

    private PhantomJS(String name, String version, String path) {
        super(name, version, path);
    }

    @Override
    public boolean isRecordingSupported() {
        return false;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void clearCookies() {
    }

    @Override
    public boolean isRealBrowsersSupported() {
        return false;
    }

    @Override
    public BrowserInstance getBrowserInstance(BrowserContext context) {
        // Callers should check isRealBrowsersSupported, which returns false here, before asking
        // for an instance.
        throw new UnsupportedOperationException("PhantomJS real browser support removed. Use Chrome instead.");
    }

    @Override
    public BrowserType getType() {
        return BrowserType.PhantomJS;
    }

    public static ArrayList<PhantomJS> findInstallations() {
        ArrayList<PhantomJS> list = new ArrayList<PhantomJS>();

        // The browser.phantomjs.path property takes precedence over the bundled binaries, whatever
        // the OS.
        String phantomjs_path = System.getProperty("browser.phantomjs.path");
        String path;
        iSystem system = SystemFactory.getInstance().getSystem();

        if (phantomjs_path != null) {
            path = phantomjs_path;
        }
        else if (system.isWindows()) {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs.exe").getAbsolutePath();
        }
        else if (system.isLinux()) {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs-linux64")
                    .getAbsolutePath();
        }
        else if (system.isOSX()) {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs").getAbsolutePath();
        }
        else {
            // On an OS other than Windows, Linux or OS X, with no property set, no installation is
            // reported.
            return list;
        }

        // A path that does not exist yields an empty list rather than an error.
        if (new File(path).exists()) {
            Process process = null;
            String version;

            try {
                process = new ProcessBuilder(path, "--version").start();
                BufferedReader stdin = new BufferedReader(new InputStreamReader(process
                        .getInputStream()));
                // Only the first line of the --version output is used as the version string.
                version = stdin.readLine();

                Version version_num = new Version(version);
                // A version with a non-numeric part is replaced by the placeholder "?.?.?", the
                // same value used when the probe fails.
                if (!version_num.isAllNumeric()) {
                    // Non-numeric versions are reported as unknown
                    version = "?.?.?";
                }
            }
            catch (IOException e) {
                if (process != null) {
                    try {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running, which is how the two log messages are told apart.
                        Debug.log.out("process.exitValue()=" + process.exitValue());
                    }
                    catch (IllegalThreadStateException ex) {
                        Debug.log.out("process has not exited");
                    }
                }
                Debug.log.out("PhantomJS.findInstallations()", e);
                version = "?.?.?";
            }
            finally {
                // The streams are closed and the process destroyed on every path, since only the
                // first output line was read and the process may still be running.
                if (process != null) {
                    try {
                        process.getInputStream().close();
                        process.getErrorStream().close();
                        process.getOutputStream().close();
                    }
                    catch (IOException e) {
                        Debug.log.out("PhantomJS.findInstallations()", e);
                    }
                    process.destroy();
                }
            }

            // The entry is added even when the version is unknown, as long as the file exists.
            list.add(new PhantomJS("Headless browser (based on WebKit)", version, path));
        }

        return list;
    }
}
