/*
 * Static helpers for moving bytes, text and serialized objects between files, streams and class
 * resources, plus recursive directory copying and deletion and file-name building. Single-file
 * copies go through copyFile's channel transfer. The directory routines recurse and keep going
 * past failures, reporting them only at the end. Text reading funnels into openText, which looks
 * for a byte order mark to pick a charset and then rewinds or reopens the stream through an
 * InputStreamProvider. Apart from constants no state is shared, so the methods may be called in
 * any order.
 */
package com.aldelix.io;

import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.net.StreamUtils;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.util.NameManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtilities {

  /**
   * Copies every byte of source into destination, creating or truncating it. If opening the
   * destination fails, the already-open input channel is closed before the error propagates.
   */
  public static void copyFile( File source, File destination ) throws IOException {
    IOException ex = null;
    FileChannel fileChannelIn = new FileInputStream( source ).getChannel();
    FileChannel fileChannelOut;
    try {
      fileChannelOut = new FileOutputStream( destination ).getChannel();
    } catch( IOException ex2 ) {
      fileChannelIn.close();
      throw ex2;
    }
    try {
      long lngTransferred = 0L;
      // transferTo may move fewer bytes than requested, so the loop advances from the running
      // total. For example, for a 10,000-byte file, a first transfer of 8,192 bytes leaves 1,808
      // to request from position 8,192.
      while( lngTransferred < fileChannelIn.size() ) {
        lngTransferred +=
          fileChannelIn.transferTo( lngTransferred, fileChannelIn.size() - lngTransferred, fileChannelOut );
      }
    } catch( IOException ex2 ) {
      ex = ex2;
    }
    // Both channels are closed before a held transfer error is rethrown from finally. If a close
    // also fails, the held transfer error is the one thrown.
    try {
      fileChannelOut.close();
      fileChannelIn.close();
    } finally {
      if( ex != null ) {
        throw ex;
      }
    }
  }

  /**
   * Equal paths return at once; without this check the delete below would remove the source
   * itself. A rename is tried first, and only when it fails is the data copied and the source
   * deleted.
   */
  public static void moveDataFile( File source, File destination ) throws IOException {
    if( source.equals( destination ) ) {
      return;
    }
    if( destination.exists() ) {
      destination.delete();
    }
    if( !source.renameTo( destination ) ) {
      copyFile( source, destination );
      if( !source.delete() ) {
        throw new IOException( "Unable to remove source " + source );
      }
    }
  }

  /**
   * Copies in 2048-byte chunks until read returns -1; neither stream is flushed or closed, which
   * is left to the caller.
   */
  public static void copy( InputStream input, OutputStream output ) throws IOException {
    byte[] bt = new byte[ 2048 ];
    int n;
    while( ( n = input.read( bt ) ) >= 0 ) {
      output.write( bt, 0, n );
    }
  }

  /**
   * Only the file input opened here is closed; output stays open.
   */
  public static void copy( File file, OutputStream output ) throws IOException {
    FileInputStream fileInput = new FileInputStream( file );
    try {
      copy( fileInput, output );
    } finally {
      fileInput.close();
    }
  }

  /**
   * Replaces destination with a recursive copy of source; a missing or non-directory source does
   * nothing. An existing destination directory is emptied, or a destination file deleted, before
   * mkdirs recreates it. A failing child does not stop the walk; the last error seen is thrown
   * after all children are tried.
   */
  public static void copyDirectory( File source, File destination ) throws IOException {
    if( !source.exists() ) {
      return;
    }
    if( !source.isDirectory() ) {
      return;
    }
    if( destination.exists() ) {
      if( destination.isDirectory() ) {
        deleteDirectoryContents( destination );
      } else {
        destination.delete();
      }
    }
    destination.mkdirs();
    String sDir = System.getProperty( "file.separator" );
    IOException ex = null;
    File[] fileChild = source.listFiles();
    for( int i = 0; i < fileChild.length; i++ ) {
      File fileOut;
      File fileIn = fileChild[ i ];
      if( fileIn.exists() ) {
        if( fileIn.isDirectory() ) {
          fileOut = new File( destination + sDir + fileIn.getName() );
          // An existing target subdirectory is removed and recreated before recursing into it.
          deleteDirectoryAndContents( fileOut );
          fileOut.mkdir();
          try {
            copyDirectory( fileIn, fileOut );
          } catch( IOException ex2 ) {
            ex = ex2;
          }
        } else {
          fileOut = new File( destination + sDir + fileIn.getName() );
          try {
            copyFile( fileIn, fileOut );
          } catch( IOException ex2 ) {
            ex = ex2;
          }
        }
      }
    }
    if( ex != null ) {
      throw ex;
    }
  }

  /**
   * Returns true only when every child and the directory itself were deleted. For a plain file the
   * file is removed, but false is still returned because the contents step refuses
   * non-directories.
   */
  public static boolean deleteDirectoryAndContents( File aDirectory ) {
    boolean success = deleteDirectoryContents( aDirectory );
    if( !aDirectory.delete() ) {
      success = false;
    }
    return success;
  }

  /**
   * Keeps aDirectory itself but deletes everything inside it, recursing into subdirectories and
   * continuing past failures. Returns false for a missing path, a non-directory, or any entry that
   * could not be removed.
   */
  public static boolean deleteDirectoryContents( File aDirectory ) {
    if( !aDirectory.exists() ) {
      return false;
    }
    if( !aDirectory.isDirectory() ) {
      return false;
    }
    boolean success = true;
    File[] fileChild = aDirectory.listFiles();
    for( int i = 0; i < fileChild.length; i++ ) {
      File childFile = fileChild[ i ];
      if( childFile.exists() ) {
        if( childFile.isDirectory() ) {
          if( !deleteDirectoryAndContents( childFile ) ) {
            success = false;
          }
        } else if( !childFile.delete() ) {
          success = false;
        }
      }
    }
    return success;
  }

  /**
   * Writes the first size bytes of data, replacing the file's contents; size must not exceed
   * data.length.
   */
  public static void saveFile( File file, byte[] data, int size ) throws IOException {
    FileOutputStream out = new FileOutputStream( file );
    try {
      out.write( data, 0, size );
    } finally {
      out.close();
    }
  }

  /**
   * On success, closing the object stream flushes the 2048-byte buffer and closes fileOut through
   * the chain. On a write failure the raw stream is closed, the partly written destination is
   * removed with deleteDestination, and the original error is rethrown.
   */
  public static void saveObjectToFile( Serializable object, PreferenceFile file ) throws IOException {
    OutputStream fileOut = file.openDestination();
    try {
      ObjectOutputStream objectOut = new ObjectOutputStream( new BufferedOutputStream( fileOut, 2048 ) );
      objectOut.writeObject( object );
      objectOut.close();
    } catch( IOException ex ) {
      try {
        fileOut.close();
      } catch( IOException e ) {
        // ignore
      }
      file.deleteDestination();
      throw ex;
    }
  }

  /**
   * Reads one serialized object from the URL. On failure the raw stream is closed directly, and
   * close errors are swallowed, so the caller sees the original exception.
   */
  public static Object readObjectFromFile( URL url ) throws ClassNotFoundException, IOException {
    InputStream fileIn = url.openStream();
    try {
      ObjectInputStream objectIn = new ObjectInputStream( new BufferedInputStream( fileIn, 2048 ) );
      Object obj = objectIn.readObject();
      objectIn.close();
      return obj;
    } catch( IOException ex ) {
      try {
        fileIn.close();
      } catch( IOException e ) {
        // ignore
      }
      throw ex;
    } catch( ClassNotFoundException ex ) {
      try {
        fileIn.close();
      } catch( IOException e ) {
        // ignore
      }
      throw ex;
    }
  }

  /**
   * Empty files and files over Integer.MAX_VALUE bytes are rejected before opening. The array is
   * sized from file.length(), and reading continues into the remaining space. For example, a
   * 5,000-byte file read as 4,096 and then 904 bytes ends when the third call asks for 0 bytes and
   * gets 0.
   */
  public static byte[] loadFile( File file ) throws IOException {
    long lngLen = file.length();
    if( lngLen == 0 ) {
      throw new IOException( "File has zero length - no data to read! (" + file.getAbsolutePath() + ")" );
    }
    if( lngLen > Integer.MAX_VALUE ) {
      throw new IOException( "File is too big to read! (" + file.getAbsolutePath() + ")" );
    }
    byte[] bt = new byte[ ( int )lngLen ];
    FileInputStream fileIn = new FileInputStream( file );
    long bytesRead = 0;
    long lngRead;
    try {
      do {
        lngRead = fileIn.read( bt, ( int )bytesRead, ( int )( bt.length - bytesRead ) );
        bytesRead = bytesRead + lngRead;
      } while( lngRead > 0 );
    } finally {
      fileIn.close();
    }
    return bt;
  }

  /**
   * Decoding goes through openText, so a leading byte order mark selects the charset and is not
   * returned. The writer is presized from the byte count only as a capacity hint.
   */
  public static String loadTextFile( File aFile ) throws IOException {
    Reader reader = openText( aFile );
    try {
      StringWriter w = new StringWriter( ( int )aFile.length() );
      StreamUtils.copyAndCloseInput( reader, w );
      return w.toString();
    } finally {
      reader.close();
    }
  }

  /**
   * FileWriter encodes with the platform default charset and writes no byte order mark.
   */
  public static void saveTextFile( File aFile, String text ) throws IOException {
    FileWriter out = new FileWriter( aFile );
    try {
      out.write( text );
    } finally {
      out.close();
    }
  }

  /**
   * The resource name is resolved relative to cls. Data is gathered 1000 bytes at a time until
   * read returns 0 or -1.
   */
  public static byte[] loadResource( Class cls, String resourceName ) throws IOException {
    InputStream fromFile = cls.getResourceAsStream( resourceName );
    ByteArrayOutputStream copyTo = new ByteArrayOutputStream();
    byte[] buffer = new byte[ 1000 ];
    int amountRead;
    try {
      do {
        amountRead = fromFile.read( buffer );
        if( amountRead > 0 ) {
          copyTo.write( buffer, 0, amountRead );
        }
      } while( amountRead > 0 );
    } finally {
      fromFile.close();
    }
    return copyTo.toByteArray();
  }

  /**
   * A relative aName resolves against the working directory.
   */
  public static byte[] loadFile( String aName ) throws IOException {
    return loadFile( new File( aName ) );
  }

  /**
   * Folder created under the user's home directory to hold preference files.
   */
  private static final String WP_FOLDER = ".peltanor";

  public static final SimpleFilePath PREFS_FOLDER_PATH =
    new FilePath( SystemFileBase.USER_HOME, WP_FOLDER );

  /**
   * Creates the folder on first use and returns null if that fails. mkdir creates only the last
   * level, so the parent must already exist.
   */
  public static File getPrefsFolder() {
    // define the prefs folder
    File preferencesFolder = PREFS_FOLDER_PATH.getFile();
    if( !preferencesFolder.exists() ) {
      if( !preferencesFolder.mkdir() ) {
        return null;
      }
    }
    return preferencesFolder;
  }

  public static ArrayList<String> readTextLines( File file ) throws IOException {
    return readTextLines( new LineNumberReader( new FileReader( file ) ) );
  }

  public static ArrayList<String> readTextLines( String aString ) throws IOException {
    return readTextLines( new LineNumberReader( new StringReader( aString ) ) );
  }

  /**
   * Lines are kept in order, but zero-length lines are dropped, so a line of spaces survives while
   * a blank line does not. The reader is closed after the last line is read.
   */
  public static ArrayList<String> readTextLines( Reader reader ) throws IOException {
    LineNumberReader r = new LineNumberReader( reader );
    ArrayList<String> lines = new ArrayList<String>();
    String line;
    while( ( line = r.readLine() ) != null ) {
      if( line.length() > 0 ) {
        lines.add( line );
      }
    }
    r.close();
    return lines;
  }

  /**
   * Keeps printable ASCII from space to tilde, drops characters reserved in file names on common
   * systems, and lowercases the rest. For example, "My File: v2?.txt" becomes "my file v2.txt".
   * Input with no kept characters yields "".
   */
  public static String suggestFileName( String aName ) {
    StringBuilder sb = new StringBuilder( aName.length() );
    for( int i=0; i < aName.length(); i++ ) {
      char ch = aName.charAt( i );
      if( ( '\u0020' <= ch ) && ( ch <= '\u007e' ) && ( "\\/:;*?\"<>|".indexOf( ch ) < 0 ) ) {
        sb.append( Character.toLowerCase( ch ) );
      }
    }
    return sb.toString();
  }

  /**
   * The suffix must begin with a dot. The name is first cleaned by suggestFileName. Each matching
   * entry in the given directories is lowercased, with its suffix cut off, into the used list.
   * getItemName then picks the base from the cleaned name and that list, and the lowercased suffix
   * is appended.
   */
  public static String createUniqueFileName( String name, String suffix, File ... directories )
    throws IOException {
    if( !suffix.startsWith( "." ) ) {
      throw new IllegalArgumentException( suffix + " is not a valid file suffix" );
    }
    name = suggestFileName( name );
    List used = new ArrayList();
    SuffixFilter filter = new SuffixFilter( suffix );
    for( File dir : directories ) {
      // list returns null for a directory that is missing or unreadable, and such directories are
      // skipped.
      String[] contents = dir.list( filter );
      if( contents != null ) {
        for( String content : contents ) {
          // The cut is by length only; with suffix ".txt", an entry "Report.txt" contributes
          // "report".
          used.add( content.substring( 0, content.length() - suffix.length() ).toLowerCase() );
        }
      }
    }
    name = NameManager.getInstance().getItemName( name, used ) + suffix.toLowerCase();
    return name;
  }

  /**
   * Internal tags for the detected byte order mark, used only to choose the charset name below;
   * DEFAULT means none was recognised.
   */
  private static final short UTF8 = 3;
  private static final short UTF16BE = 10;
  private static final short UTF16LE = 2;
  private static final short UTF32BE = 12;
  private static final short UTF32LE = 4;
  private static final short DEFAULT = 0;

  public static final char BOM = 0xfeff;

  public static Reader openText( File file ) throws IOException {
    return openText( new FileInputStreamProvider( file ) );
  }

  /**
   * Peeks at up to four leading bytes for a byte order mark. It then returns to the start, by
   * reset when marks are supported or else by reopening through the provider, and skips the mark's
   * length. With no recognised mark the reader uses the platform default charset.
   */
  public static Reader openText( InputStreamProvider provider ) throws IOException {
    InputStream in = null;
    int byte1;
    short encoding = DEFAULT;
    long skip = 0;
    in = provider.getInputStream();
    // The mark is placed on the raw stream before the buffered wrapper pulls bytes from it, so
    // reset can return to the first byte.
    in.mark( 8 );
    InputStream pin = new BufferedInputStream( in, 4 );
    // Test the first bytes for a byte order mark
    byte1 = pin.read();
    switch( byte1 ) {
      case 0x00 :
        if( pin.read() == 0x00 && pin.read() == 0xfe && pin.read() == 0xff ) {
          // ( 0x0, 0x0, 0xfe, 0xff ) -> UCS-4, big-endian
          encoding = UTF32BE;
          skip = 4;
        }
        break;
      case 0xff :
        if( pin.read() == 0xfe ) {
          if( pin.read() == 0 && pin.read() == 0 ) {
            // ( 0xff, 0xfe, 0x0, 0x0 ) -> UCS-4, little-endian
            encoding = UTF32LE;
            skip = 4;
          } else {
            // ( 0xff, 0xfe, ? ) -> UTF-16LE
            encoding = UTF16LE;
            skip = 2;
          }
        }
        byte1 = 0;
        break;
      case 0xfe :
        if( pin.read() == 0xff ) {
          // ( 0xfe, 0xff ) -> UTF-16BE
          encoding = UTF16BE;
          skip = 2;
        }
        break;
      case 0xef :
        if( pin.read() == 0xbb && pin.read() == 0xbf ) {
          // ( 0xef, 0xbb, 0xbf ) -> UTF-8
          encoding = UTF8;
          skip = 3;
        }
    }
    // byte1 is -1 only for an empty stream, which needs no repositioning and falls through to the
    // default reader.
    boolean isInputStream = byte1 >= 0;
    if( isInputStream ) {
      if( in.markSupported() ) {
        in.reset();
      } else {
        in.close();
        in = provider.getInputStream();
      }
    }
    // Skip the byte order marks - if indicated to do so
    while( skip > 0 ) {
      // skip may consume fewer bytes than requested, so it repeats until all 2 to 4 mark bytes are
      // gone.
      skip -= in.skip( skip );
    }
    String javaEncoding = null;
    switch( encoding ) {
      // no byte order mark found
      case DEFAULT :
        return new InputStreamReader( in );
      case UTF8 :
        javaEncoding = "UTF-8";
        break;
      case UTF16BE :
        javaEncoding = "UTF-16BE";
        break;
      case UTF16LE :
        javaEncoding = "UTF-16LE";
        break;
      case UTF32BE :
        javaEncoding = "UTF-32BE";
        break;
      case UTF32LE :
        javaEncoding = "UTF-32LE";
        break;
      default :
        break;
    }
    return new InputStreamReader( in, javaEncoding );
  }

}
