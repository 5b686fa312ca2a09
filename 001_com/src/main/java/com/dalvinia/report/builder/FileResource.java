/*
 * Serves a file as a report resource, either a file found by name in the report configuration
 * location or an explicit File with its own resource name. Content is copied straight from the
 * file to a stream or to another file. Two resources count as equal when they point to the same
 * file or the same name.
 */
package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public class FileResource extends ReportResource
{
  public FileResource(Report2 report, String filename)
  {
    super(report, getBaseFilename(filename));
    _filename = filename;
  }

  public FileResource(Report2 report, String resource_name, File file)
  {
    super(report, resource_name);
    _filename = null;
    _file = file;
  }

  /**
   * Strips the directory and everything from the first dot on, so "img/print.css" becomes "print"
   * and "a.b.png" becomes "a".
   */
  private static String getBaseFilename(String filename)
  {
    // drop the directory portion, if any
    filename = (new File(filename)).getName();
    
    // drop the extension
    int index = filename.indexOf('.');
    if ( index == -1 ) {
      return filename;
    }
    return filename.substring(0, index);
  }

  /**
   * The MIME type is chosen from the file name: the explicit file's absolute path when one is set,
   * else the configured name.
   */
  public String getMimeType()
  {
    String name = _filename;
    if ( _file != null ) {
      name = _file.getAbsolutePath();
    }
    
    return MimeTypeMap.getMimeType(name);
  }

  private static File getFile(String filename)
  {
    return new File(
      ReportManager.getInstance().getConfigFileLocation(filename) );
  }
  
  public File getFile()
  {
    if ( _file != null ) {
      return _file;
    }
    return getFile( _filename );
  }

  public void writeContent(OutputStream outstream) throws Exception
  {
    FileUtilities.copy(getFile(), outstream);
  }

  public void writeContent(File destination) throws IOException
  {
    FileUtilities.copyFile(getFile(), destination);
  }

  /**
   * The executor is not used, and the caller owns and must close the returned stream.
   */
  public InputStream getInputStream(ExecutorService service) throws IOException
  {
    return new FileInputStream(getFile());
  }

  public static boolean fileExists(String filename)
  {
    return getFile(filename).exists();
  }

  public boolean equals(Object obj)
  {
    if ( obj instanceof FileResource ) {
      FileResource other = (FileResource) obj;
      if ( (_file != null) && (_file.equals(other._file))) {
        return true;
      }
      if ( (other._filename != null) && other._filename.equals(_filename) ) {
        return true;
      }
    }
    return false;
  }

  public int hashCode()
  {
    if ( _file != null ) {
      return _file.hashCode() ^ getClass().hashCode();
    }
    return _filename.hashCode() ^ getClass().hashCode();
  }

  private File _file;
  private String _filename;
}
