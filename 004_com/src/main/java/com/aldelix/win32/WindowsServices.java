/*
 * Throws UnsatisfiedLinkError from winInit unless the JVM's os.name contains "windows", and hands
 * out a system-info generator whose methods do nothing; getFile always returns null.
 */
package com.aldelix.win32;

import java.io.File;

/** Placeholder for Windows-only native services. */
public class WindowsServices {
  public static void winInit () {
    String os = System.getProperty("os.name");
    // A missing os.name counts as non-Windows, and the match ignores case.
    if (os == null || ! os.toLowerCase().contains("windows")) {
      throw new UnsatisfiedLinkError("Non-Windows system");
    }
  }

  public static SystemInfoGenerator startFullInfoGenerator() {
    return new SystemInfoGenerator();
  }

  public static class SystemInfoGenerator {
    SystemInfoGenerator () {

    }

    public File getFile() {
      return null;
    }

    public void deleteFile () { }

    public void finish () { }
  }
}
