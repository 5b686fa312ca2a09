/*
 * Provides two adjustable base locations. JAR_FILE defaults to the jar that loaded this class, or
 * to a relative fallback path when the class did not come from a jar. PLUGIN_ROOT defaults to the
 * working directory. setLocalLocation replaces either one at run time, and the FilePath constants
 * below are built on PLUGIN_ROOT.
 */
package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public enum UtilsClasspath implements SimpleFilePath {
  JAR_FILE(lookupDefaultJarLocation()),
  PLUGIN_ROOT(".");

  UtilsClasspath(final String location) {
    setLocalLocation(location);
  }

  public void setLocalLocation(final String path) {
    setLocalLocation(new File(path));
  }

  public void setLocalLocation(final File path) {
    if (path == null) { // trap here, if this becomes null need to know whats happening fast
      throw new NullPointerException();
    }
    _location = path;
  }

  @Override
  public File getFile() {
    return _location;
  }

  private static String lookupDefaultJarLocation() {
    final Class<?> this_clazz = UtilsClasspath.class;

    String jar_path = "com.dalvinia.util/com.dalvinia.util.jar";

    // The class's own resource URL shows where it was loaded from.
    final URL resource = this_clazz.getClassLoader().getResource(this_clazz.getName().replace('.', '/')+".class");

    if(resource != null && resource.getProtocol().equalsIgnoreCase("jar")) {
      try {
        final String path = resource.getPath();
        final int start = JAR_FILE_PATH_SPEC.length();

        if(path.regionMatches(true, 0, JAR_FILE_PATH_SPEC, 0, start)) {
          // For a path such as file:/opt/app/x.jar!/com/dalvinia/filing/UtilsClasspath.class, the
          // text between "file:" and '!' is /opt/app/x.jar.
          final int end = path.indexOf('!', start);

          if(end >= 0) {
            // A literal '+' is escaped first so URLDecoder keeps it instead of turning it into a
            // space.
            jar_path = URLDecoder.decode(path.substring(start, end).replace("+", "%2B"), "UTF-8"); // interpret url into file/path
          }
        }
      }
      catch(final UnsupportedEncodingException e) {
        Debug.log.out("Unable to decode URL " + resource, e);
      }
    }


    return jar_path.replace('/', File.separatorChar);
  }

  /**
   * volatile so that a location set on one thread is seen by others.
   */
  private volatile File _location = null;

  /**
   * A compile-time constant, so it is usable while JAR_FILE is being constructed during enum
   * initialization.
   */
  private static final String JAR_FILE_PATH_SPEC = "file:";

  public static final SimpleFilePath UTILS_LIB_FOLDER = new FilePath(PLUGIN_ROOT, "lib");

  public static final SimpleFilePath CLASSES_FOLDER = new FilePath(PLUGIN_ROOT, "classes");

  public static final SimpleFilePath STAND_ALONE_UTILS_FOLDER = new FilePath(PLUGIN_ROOT, "com.dalvinia.util");

  public static final SimpleFilePath VERSION_FILE = new FilePath(STAND_ALONE_UTILS_FOLDER, "version.txt");
}
