package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.mime.MimeDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 *  This class keeps a persistent database between MIME types and file extensions.
 */
public class MimeTypeMap extends MimeDatabase
  {
  /**
   *  Get the MIME-TYPE string given the file name.  This is essentially
   * a wrapper around INSTANCE.getMimeTypeForExtension(SIMPLEFILENAME.substring(SIMPLEFILENAME.lastIndexOf('.')))
   */
  public static String getMimeType( String filename )
    {
    // The last '.' anywhere in the string is used, so the argument should be a simple file name.
    // The extension keeps its dot: "Index.HTML" gives ".HTML".
    int index = filename.lastIndexOf('.');
    // A name with no dot has no extension and maps to nothing.
    if ( index < 0 )
      return null;
    String extension = filename.substring(index);
    return INSTANCE.getMimeTypeForExtension(extension);
    }

  /**
   *  Get the MIME-TYPE string given the file extension.
   *  @implNote Class implementations are free to find this mimetype as they
   * wish.  Simply passing through to another isntance is valid.
   * @param extension the file extension to determine the mimetype for
   * @returns Returns the MIME-TYPE string for the given file extension.
   */
  @Override
  public String getMimeTypeForExtension( String extension )
    {
    initFileExtensions();
    // Lookup ignores the extension's case because it is lowercased first.
    return _file_extensions.getProperty(withPrefix(extension.toLowerCase(Locale.ROOT)));
    }

  /**
   *  Get the MIME-TYPE value from a header value.  This method allows all header
   *  values except for the attributes (i.e. everything after the first ';'
   *  character.)
   */
  public static String getMimeTypeFromContentTypeHeader( String content_type )
    {
    if ( content_type == null )
      return null;

    // Everything from the first ';' on is dropped, so "text/html;charset=UTF-8" gives "text/html".
    // A value with no ';' comes back unchanged.
    int index = content_type.indexOf(';');
    if ( index == -1 )
      return content_type;
    return content_type.substring(0, index);
    }

  /**
   *  Performs reverse lookup of the above hash table.  This is a linear search
   *  through the file extension table with an exact comparison.
   *  @param mime_type the mime type to try an identify with a file extension
   *  @return the file extension or null if none could be found.
   */
  public static String getFileExtensionForMimeType( String mime_type )
    {
    initFileExtensions();
    // Properties is a hash table, so when several extensions share a type, which one is returned
    // is not fixed. A null mime_type never matches and gives null.
    for ( Enumeration<Object> keys = _file_extensions.keys(); keys.hasMoreElements(); )
      {
      String extension = (String)keys.nextElement();
      String mime = _file_extensions.getProperty(extension);
      if ( mime.equals(mime_type) )
        return extension;
      }
    return null;
    }

  /**
   *  Performs reverse lookup of the above hash table.  This is a linear search
   *  through the file extension table with an equals ignore case comparison.
   *  @param extensions the normalized file extensions that map to the mime
   *    type will be added to this collection.
   *  @param mime the mime type to try an identify with file extensions
   *  @return true if any file extension was added to the collection.
   */
  @Override
  public boolean collectExtensions( Collection<? super String> extensions, String mime )
    {
    initFileExtensions();
    boolean result = false;
    for ( Map.Entry<Object,Object> entry : _file_extensions.entrySet() )
      {
      try
        {
        if ( mime.equalsIgnoreCase((String)entry.getValue() ) )
          {
          // result becomes true only if the collection actually changed; an extension a Set
          // already holds does not count.
          result |= extensions.add(normalizeFileExtension((String)entry.getKey()));
          }
        }
      catch ( ClassCastException cce )
        {
        // Non-String entries are logged and skipped so that one bad entry does not stop the
        // search.
        Debug.log.out("MimeTypeMap.getFileExtensionsForMimeType() unexpected entry type in file extension map", cce);
        }
      }
    return result;
    }

  /**
   *  Returns the mime part of the mime type.  The type is defined as the part
   *  before the '/'.
   */
  public static String getMimeCategory( String mime_type )
    {
    if ( mime_type == null )
      return null;

    //  Here we handle specific exceptions.
    if ( mime_type.equals("application/x-javascript") )
      return CAT_TEXT;

    // Apart from the case above, the category is the text before the first '/', so "image/png"
    // gives "image". A value without '/' is returned whole.
    int index = mime_type.indexOf('/');
    if ( index == -1 )
      return mime_type;
    return mime_type.substring(0, index);
    }

  /**
   * Synchronized so the table is loaded only once; later calls return at once.
   */
  private static synchronized void initFileExtensions()
    {
    //  If someone else already did this then go get it!
    if ( _file_extensions != null )
      return;

    Properties extensions = new Properties();
    PreferenceFile preferences = new PreferenceFile(FILENAME);
    URL source = preferences.getSource();
    // With no source or a failed read, the empty table is still stored. Lookups then return null
    // for the rest of the session, and the file is not read again.
    if ( source != null )
      {
      try
        {
        InputStream in = source.openStream();
        extensions.load(in);
        in.close();
        }
      catch ( IOException e )
        {
        Debug.log.out("MimeTypeMap.readFileExtensions() - Unable to read " + source + ": \n  " + e.toString());
        }
      }
    _file_extensions = extensions;
    }

  /**
   * Static lookups such as getMimeType() go through this shared instance.
   */
  public static final MimeTypeMap INSTANCE = new MimeTypeMap();

  /**
   *  This properties object holds all the file extensions for all the MIME
   *  types in this session.  We do not save any stored or derived properties
   *  in this object.
   */
  private static Properties _file_extensions;

  /**
   *  Name of the preference file that maps file extensions to MIME types.
   */
  private static final String FILENAME = "mimetypes.properties";
  /**
   *  The main category of any mime type which implies a text file.
   */
  private static final String CAT_TEXT = "text";
  }
