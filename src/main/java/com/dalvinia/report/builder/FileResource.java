/*
 * Represents a report resource backed by a single file, given either as a name relative to the
 * report configuration or as an explicit File. Relative names are read from the classpath, first
 * under config/reports/ and then at the root. An explicit File is read straight from disk. The
 * resource name is the filename's base without any extension, or the name passed in. Equality and
 * hashing use the File when one is set and the filename otherwise, so registering the same file
 * twice resolves to the resource already registered.
 */
package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * This resource is built from a single file.
 */
public class FileResource extends ReportResource {

  /**
   * Files can either be identified either by their ReportManager relative path or by their absolute path.
   */
  private File _file;
  /**
   * Null when the resource was built from an explicit File.
   */
  private String _filename;
  
  public FileResource(Report2 report, String filename) {
    // "images/report.css" is passed to the superclass as "report".
    super(report, getBaseFilename(filename));
    _filename = filename;
  }
  
  public FileResource(Report2 report, String resource_name, File file) {
    super(report, resource_name);
    _filename = null;
    _file = file;
  }
  
  /**
   * The cut is at the first dot, so "jquery.min.js" gives "jquery" and a name without a dot is
   * returned whole.
   */
  private static String getBaseFilename(String filename) {
    filename = new File(filename).getName();
    int index = filename.indexOf('.');
    if (index == -1) {
      return filename;
    }
    return filename.substring(0, index);
  }
  
  @Override
  public String getMimeType() {
    // The MIME type is derived from the name's extension; for an explicit File, its absolute path
    // is used.
    String name = _filename;
    if (_file != null) {
      name = _file.getAbsolutePath();
    }
    
    return MimeTypeMap.getMimeType(name);
  }
  
  private static File getFile(String filename) {
    return new File(ReportManager.getInstance().getConfigFileLocation(filename));
  }
  
  /**
   * Relative names resolve through the report manager's config location here, whereas the write
   * and stream methods read them from the classpath.
   */
  public File getFile() {
    if (_file != null) {
      return _file;
    }
    
    return getFile(_filename);
  }
  
  @Override
  public void writeContent(OutputStream outstream) throws Exception {
    // look up the resource on the classpath
    String resourcePath = "config/reports/" + _filename;
    // For an explicit File, a missing file throws FileNotFoundException here; a classpath lookup
    // returns null instead and falls through to the next attempt.
    InputStream in = (_file != null) ? new FileInputStream(_file) : getClass().getClassLoader().getResourceAsStream(resourcePath);
    
    // If not found, try root level
    if (in == null) {
        in = getClass().getClassLoader().getResourceAsStream(_filename);
    }
    
    if (in == null) {
        throw new FileNotFoundException("Resource not found in classpath: " + resourcePath + " or " + _filename);
    }
    
    try {
        // Only the input is closed; the output stream stays open for the caller.
        FileUtilities.copy(in, outstream);
    } finally {
        if (in != null) {
            in.close();
        }
    }
  }
  
  @Override
  public void writeContent(java.io.File destination) throws IOException {
    // look up the resource on the classpath
    String resourcePath = "config/reports/" + _filename;
    InputStream in = (_file != null) ? new FileInputStream(_file) : getClass().getClassLoader().getResourceAsStream(resourcePath);
    
    // If not found, try root level
    if (in == null) {
        in = getClass().getClassLoader().getResourceAsStream(_filename);
    }
    
    if (in == null) {
        throw new FileNotFoundException("Resource not found in classpath: " + resourcePath + " or " + _filename);
    }
    
    try {
        // The destination is opened only after a source was found, so a missing source neither
        // creates nor truncates the destination.
        FileOutputStream out = new FileOutputStream(destination);
        try {
            FileUtilities.copy(in, out);
        } finally {
            out.close();
        }
    } finally {
        if (in != null) {
            in.close();
        }
    }
  }
  
  @Override
  public InputStream getInputStream(ExecutorService service) throws IOException {
    // look up the resource on the classpath
    String resourcePath = "config/reports/" + _filename;
    InputStream in = (_file != null) ? new FileInputStream(_file) : getClass().getClassLoader().getResourceAsStream(resourcePath);
    
    // If not found, try root level
    if (in == null) {
        in = getClass().getClassLoader().getResourceAsStream(_filename);
    }
    
    if (in == null) {
        throw new FileNotFoundException("Resource not found in classpath: " + resourcePath + " or " + _filename);
    }
    
    // The caller owns the returned stream and must close it; the executor is not used.
    return in;
  }
  
  public static boolean fileExists(String filename) {
    // Check if file exists in classpath
    String resourcePath = "config/reports/" + filename;
    // Checks only the classpath, in the same two places writeContent reads from, and never an
    // explicit File on disk.
    if (FileResource.class.getClassLoader().getResource(resourcePath) != null) {
        return true;
    }
    
    // Also check root level without config/reports/ prefix
    if (FileResource.class.getClassLoader().getResource(filename) != null) {
        return true;
    }
    
    return false;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FileResource) {
      FileResource that = (FileResource) obj;
      // Two resources match if either their Files or their filenames are equal; since only one of
      // the two is set, a File-based resource never equals a filename-based one.
      if ((_file != null) && (_file.equals(that._file))) {
        return true;
      }
      if ((_filename != null) && _filename.equals(that._filename)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Hashes the same field that equals compares, so equal resources hash alike.
    if (_file != null) {
      return _file.hashCode() ^ getClass().hashCode();
    }
    return _filename.hashCode() ^ getClass().hashCode();
  }
}
