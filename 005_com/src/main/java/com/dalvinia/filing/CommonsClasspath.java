/*
 * Finds the file system path of the jar holding this enum's class and stores it as a File in the
 * JAR_FILE constant, which callers can later repoint. The constructor computes the default path
 * once, at class load; setLocalLocation replaces it and getFile returns the current value. The
 * field is volatile so that other threads see a replaced location.
 */
package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public enum CommonsClasspath implements SimpleFilePath {

  JAR_FILE(lookupDefaultJarLocation());

  CommonsClasspath(String default_location) {
    setLocalLocation(default_location);
  }

  public void setLocalLocation(String location) {
    setLocalLocation(new File(location));

  }

  public void setLocalLocation(File file) {
    // Rejecting null keeps getFile from returning null once the constant is built.
    if (file == null) {
      throw new NullPointerException();
    }
    _location = file;
  }

  @Override
  public File getFile() {
    return _location;
  }

  private volatile File _location = null;

  private static final String JAR_FILE_PATH_SPEC = "file:";

  private static String lookupDefaultJarLocation() {
    final Class<?> my_class = CommonsClasspath.class;
    String path = "com.dalvinia.common-minimal/com.dalvinia.common-minimal.jar"; //Default path if it cannot be computed.
    // The class's own .class resource uses the "jar" protocol only when the class was loaded from
    // a jar.
    final URL url = my_class.getClassLoader().getResource(my_class.getName().replace('.', '/') + ".class");
    if ((url != null) && url.getProtocol().equalsIgnoreCase("jar")) {

      try {
        final String raw_path = url.getPath();
        final int length = JAR_FILE_PATH_SPEC.length();
        if (raw_path.regionMatches(true, 0, JAR_FILE_PATH_SPEC, 0, length)) {
          // For example,
          // 'file:/opt/app/lib.jar!/com/dalvinia/filing/CommonsClasspath.class' keeps
          // '/opt/app/lib.jar'. Without a '!', the default path remains.
          final int end_of_path_index = raw_path.indexOf('!', length);
          if (end_of_path_index >= 0) {
            final String local_path = raw_path.substring(length, end_of_path_index);
            // '+' is escaped first so that URLDecoder keeps it instead of turning it into a space,
            // e.g. 'a+b%20c' becomes 'a+b c'.
            path = URLDecoder.decode(local_path.replace("+", "%2B"), "UTF-8");
          }
        }
      }
      catch (UnsupportedEncodingException e) {
        Debug.log.out("Unable to decode URL " + url, e);
      }
    }
    // Both the decoded path and the fallback path use '/', so the separators are converted to the
    // platform's own.
    return path.replace('/', File.separatorChar);
  }
}
