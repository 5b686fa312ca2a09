package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This enumeration provides a set of well known locations for use by elements that need to access
 * files located within a particular class path (UTILS project). These files are relocatable
 * by allowing a local system path to be set via calls to {@link #setLocalLocation(String)}
 * or {@link #setLocalLocation(File)}.  Local path mapping is not persisted.
 */
public enum UtilsClasspath implements SimpleFilePath {

  /**
   * This constant specifies the path of the jar, found from the jar URL of this class
   * when it is loaded from a jar.
   */
  JAR_FILE(lookupDefaultJarLocation()),

  /**
   * This constant specifies the root path for all relocatable resources.
   */
  PLUGIN_ROOT(".");

  /**
   * Create an instance with the given default location.
   */
  private UtilsClasspath(String def_value) {
    // Every constant starts with a default location, so getFile never returns null.
    setLocalLocation(def_value);
  }

  /**
   * Allow a system dependant location to be provied for this resource. The value will
   * not be persisted.
   */
  public void setLocalLocation(String location) {
    setLocalLocation(new File(location));
  }

  /**
   * Allow a system dependant location to be provied for this resource. The value will
   * not be persisted.
   */
  public void setLocalLocation(File location) {
    // Rejecting null keeps the guarantee that getFile returns a location.
    if (location == null) {
      throw new NullPointerException();
    }
    _location = location;
  }

  /**
   * Returns the current local location of this resource
   */
  @Override
  public File getFile() {
    return _location;
  }

  /**
   * Volatile, so a location set on one thread is seen by others without locking.
   */
  private volatile File _location = null;
  /**
   * Must stay a compile-time constant. It is read while the enum constants are being built, before
   * non-constant static fields are set.
   */
  private static final String JAR_FILE_PATH_SPEC = "file:";

  /**
   * Falls back to the relative default path when the class is not loaded from a jar or the URL has
   * no "file:" prefix.
   */
  private static String lookupDefaultJarLocation() {
    Class<?> target = UtilsClasspath.class;
    String path = "com.dalvinia.util/com.dalvinia.util.jar";
    URL location = target.getClassLoader().getResource(target.getName().replace('.', '/') + ".class");
    if (location != null && location.getProtocol().equalsIgnoreCase("jar")) {
      try {
        String url_path = location.getPath();
        int jf_len = JAR_FILE_PATH_SPEC.length();

        // the jar path sits between "file:" and the '!' separator
        if (url_path.regionMatches(true, 0, JAR_FILE_PATH_SPEC, 0, jf_len)) {
          // Example: "file:/opt/app/utils.jar!/com/dalvinia/filing/UtilsClasspath.class"
          // yields "/opt/app/utils.jar".
          int bang_idx = url_path.indexOf('!', jf_len);
          if (bang_idx >= 0) {
            // Decoding turns escapes such as %20 back into the real path characters.
            path = URLDecoder.decode(url_path.substring(jf_len, bang_idx).replace("+", "%2B"), "UTF-8");

          }
        }
      } catch (UnsupportedEncodingException uee) {
        Debug.log.out("Unable to decode URL " + location, uee);
      }
    }
    // Converts the separators to the local form, for example backslashes on Windows.
    return path.replace('/', File.separatorChar);
  }


  /**
   * This constant defines a well known relative location for the UTILS lib files
   */
  public static final SimpleFilePath UTILS_LIB_FOLDER = new FilePath(PLUGIN_ROOT, "lib");
  /**
   * These derive from PLUGIN_ROOT, whose default "." is relative to the working directory.
   */
  public static final SimpleFilePath UTILS_WEBDRIVER_FOLDER = new FilePath(PLUGIN_ROOT, "webdriver");
  public static final SimpleFilePath STAND_ALONE_UTILS_FOLDER = new FilePath(PLUGIN_ROOT, "com.dalvinia.util");
  public static final SimpleFilePath VERSION_FILE = new FilePath(STAND_ALONE_UTILS_FOLDER, "version.txt");


}
