package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Launches Internet Explorer through the native PM support library for external recording
 * windows, either when the system is configured to do so or, by default, for IE versions
 * prior to 8. After the regular cache clearing, an external cache wiper process is run.
 */
public class IePmLaunchSupport extends IeLaunchSupport {

  /**
   * Loading the native library here means a missing IePmSupport library fails construction with an
   * UnsatisfiedLinkError, before any launch is attempted.
   */
  IePmLaunchSupport(InternetExplorer ie) {
    super(ie);

    System.loadLibrary("IePmSupport");
  }

  native private Process launchPm(String url) throws IOException;

  private boolean usePmLaunch(BrowserLaunchContext launch_context) {
    if (launch_context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) {
      // PM launching is only used for external recording windows.
      return false;
    }

    /*
     * See if this system has been explicitly configured to use PM.
     */
    Boolean usePm = SystemProperties.getInstance().willUseIePmApis();
    if (usePm != null) {
      return usePm;
    }

    // Without an explicit setting, only IE versions below 8 use PM launching: 7 does, 8 and later
    // do not. A failed version lookup falls back to the regular launch.
    try {
      Version launchVersion = _ie.getLaunchVersion();
      return (launchVersion.compareTo(new Version(8)) < 0);
    } catch (Exception ex) {
      Debug.log.out("IePmLaunchSupport - unable to lookup system settings for IE PM support", ex);
      return false;
    }
  }

  @Override
  public Process launch(String url, BrowserLaunchContext launch_context) throws IOException {
    if (usePmLaunch(launch_context)) {
      return launchPm(url);
    } else {
      return super.launch(url, launch_context);
    }
  }

  private static boolean launchWiperProcess() {
    try {
      File wiperLoc = getWiperLocation();
      if (!wiperLoc.exists()) {
        Debug.log.out("IePmLaunchSupport - could not find wiper process at " + wiperLoc);
        return false;
      }

      final ProcessBuilder pb = new ProcessBuilder(wiperLoc.getAbsolutePath(), "/low", "/quiet");

      pb.redirectErrorStream(true);
      Process wiper = pb.start();
      final int BUF_SIZE = 64;
      // The wiper's merged output is drained to System.out on another thread, so that it cannot
      // stall on a full output pipe while waitFor() blocks here.
      StreamUtils.asyncTransfer(wiper.getInputStream(), System.out, BUF_SIZE, false);
      final int rc = wiper.waitFor();
      if (rc != 0) {
        Debug.log.out("IePmLaunchSupport - wiper exited with error code " + rc);
      }

      return (rc == 0);
    } catch (Exception e) {
      Debug.log.out("IePmLaunchSupport - error launching cache wiper", e);
      return false;
    }
  }

  @Override
  protected void wipeInetCache() {
    /*
     * Run the default implementation first, then the external cache wiper.
     */
    super.wipeInetCache();
    // The wiper's result is ignored, and its failures are only logged, so cache wiping never
    // throws from here.
    launchWiperProcess();
  }

  public static void setWiperLocation(URL file_location) throws URISyntaxException {
    setWiperLocation(new File(file_location.toURI()));
  }

  public synchronized static void setWiperLocation(File file_location) {
    WIPER = file_location;
  }

  private synchronized static File getWiperLocation() throws URISyntaxException {
    // The location is resolved lazily from the class resource, unless setWiperLocation() was
    // called first.
    if (WIPER == null) {
      setWiperLocation(IePmLaunchSupport.class.getResource(WIPER_EXE_NAME));
    }

    return WIPER;
  }

  private static File WIPER = null;
  public static final String WIPER_EXE_NAME = "InetWipe.exe";
}
