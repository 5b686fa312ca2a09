/*
 * Static helpers for files and streams: copying, moving and deleting files and directory trees,
 * loading and saving bytes and text, and building file names. File-to-file byte copies go through
 * copyFile, which moveDataFile falls back on and copyDirectory calls for each file it copies. Text
 * reads go through openText, which reads a byte-order mark to choose the charset and skips past
 * it. createUniqueFileName combines suggestFileName with NameUtils.getItemName to produce a
 * lowercase name that the given folders do not already use.
 */
package com.dalvinia.util;

import com.aldelix.io.FileInputStreamProvider;
import com.aldelix.io.InputStreamProvider;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.net.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtilities
{
  /**
   * Copies source to target with FileChannel.transferTo, creating or truncating target. The input
   * channel is opened first and is closed again if the output cannot be opened.
   */
  public static void copyFile(File source, File target) throws IOException
  {
    IOException exc = null;
    FileChannel in_channel = new FileInputStream(source).getChannel();
    FileChannel out_channel;
    try
    {
      out_channel = new FileOutputStream(target).getChannel();
    }
    catch (IOException ex)
    {
      in_channel.close();
      throw ex;
    }
    try
    {
      long offset = 0;

      // transferTo may move fewer bytes than requested, so offset advances by each returned count
      // until it reaches the source size.
      while (offset < in_channel.size())
      {
        long bytes_transferred = in_channel.transferTo(offset, in_channel.size() - offset, out_channel);
        offset += bytes_transferred;
      }
    }
    catch (IOException ex)
    {
      // The transfer error is held here so both channels are closed before it is rethrown.
      exc = ex;
    }
    try
    {
      out_channel.close();
      in_channel.close();
    }
    finally
    {
      if (exc != null)
        throw exc;
    }
  }

  /**
   * Moves old_file to new_file, replacing any file already at new_file. Moving a file onto itself
   * does nothing.
   */
  public static void moveDataFile(File old_file, File new_file) throws IOException
  {
    if (old_file.equals(new_file))
      return;

    if (new_file.exists())
      new_file.delete();

    // When renameTo fails, the data is copied and the source is then deleted. If that delete
    // fails, the copy stays at new_file but an IOException is still thrown.
    if (!old_file.renameTo(new_file))
    {
      copyFile(old_file, new_file);
      if (!old_file.delete())
        throw new IOException("Unable to remove source " + old_file);
    }
  }

  /**
   * Copies in 2048-byte chunks until read returns -1. Neither stream is closed, so the caller
   * keeps ownership of both.
   */
  public static void copy(InputStream is, OutputStream os) throws IOException
  {
    byte[] buffer = new byte[2048];
    int len;

    while ((len = is.read(buffer)) >= 0)
      os.write(buffer, 0, len);
  }

  /**
   * Only the input stream opened here is closed; os stays open for the caller.
   */
  public static void copy(File file, OutputStream os) throws IOException
  {
    InputStream is = new FileInputStream(file);
    try
    {
      copy(is, os);
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Recursively copies the contents of src into dest. A missing or non-directory src returns
   * without doing anything.
   */
  public static void copyDirectory(File src, File dest) throws IOException
  {
    if (!src.exists())
      return;

    if (!src.isDirectory())
      return;

    // An existing dest directory is emptied but kept. A plain file at dest is deleted so that
    // mkdirs can create the directory.
    if (dest.exists())
    {
      if (dest.isDirectory())
        deleteDirectoryContents(dest);
      else
        dest.delete();
    }
    dest.mkdirs();

    String separator = System.getProperty("file.separator");

    IOException saved_exc = null;

    File[] files = src.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (file.exists())
      {
        if (file.isDirectory())
        {
          // Each subdirectory's target is removed and recreated before the recursive call fills
          // it.
          File new_dir = new File(dest + separator + file.getName());
          deleteDirectoryAndContents(new_dir);
          new_dir.mkdir();
          try
          {
            copyDirectory(file, new_dir);
          }
          catch (IOException ex)
          {
            // A failed entry does not stop the loop; the exception is kept and the remaining
            // entries are still copied.
            saved_exc = ex;
          }
        }
        else
        {
          File new_file = new File(dest + separator + file.getName());
          try
          {
            copyFile(file, new_file);
          }
          catch (IOException ex)
          {
            saved_exc = ex;
          }
        }
      }
    }

    // When several entries failed, only the last saved exception reaches the caller.
    if (saved_exc != null)
      throw saved_exc;
  }

  /**
   * Returns false if any deletion failed, including when dir is missing or is not a directory.
   */
  public static boolean deleteDirectoryAndContents(File dir)
  {
    boolean no_errors = deleteDirectoryContents(dir);

    if (!dir.delete())
       no_errors = false;

    return no_errors;
  }

  /**
   * Deletes everything under dir depth-first but keeps dir itself. It continues after a failed
   * deletion and reports it by returning false.
   */
  public static boolean deleteDirectoryContents(File dir)
  {
    if (!dir.exists())
      return false;

    if (!dir.isDirectory())
      return false;

    boolean no_errors = true;

    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (file.exists())
      {
        if (file.isDirectory())
        {
          if (!deleteDirectoryAndContents(file))
            no_errors = false;
        }
        else
        {
          if (!file.delete())
            no_errors = false;
        }
      }
    }

    return no_errors;
  }

  /**
   * Writes the first size bytes of block, replacing the file's previous contents.
   */
  public static void saveFile(File file, byte[] block, int size) throws IOException
  {
    FileOutputStream file_out = new FileOutputStream(file);
    try
    {
      file_out.write(block, 0, size);
    }
    finally
    {
      file_out.close();
    }
  }

  /**
   * Reads the whole file into an array sized from File.length. Empty files and files over
   * Integer.MAX_VALUE bytes are rejected.
   */
  public static byte[] loadFile(File file) throws IOException
  {
    long size = file.length();

    if (size == 0)
      throw new IOException("File has zero length - no data to read! (" + file.getAbsolutePath() + ")");

    if (size > Integer.MAX_VALUE)
      throw new IOException("File is too big to read! (" + file.getAbsolutePath() + file.getName() + ")");

    byte[] data = new byte[(int)size];

    FileInputStream inf = new FileInputStream(file);

    long read;
    int start_position = 0;
    try
    {
      // read may return fewer bytes than asked, so reading resumes at start_position. Once the
      // array is full, the requested length is 0 and read returns 0, which ends the loop. For
      // example, a 10-byte file read in one call returns 10 and then 0.
      do
      {
        read = (long)inf.read(data, start_position, data.length - start_position);
        start_position += read;
      } while (read > 0);
    }
    finally
    {
      inf.close();
    }

    return data;
  }

  /**
   * Because the text goes through openText, a leading byte-order mark selects the encoding and is
   * left out of the returned string.
   */
  public static String loadTextFile(File file) throws IOException
  {
    Reader is = openText(file);

    try
    {
      // The file's byte length is only the starting capacity; the character count differs for
      // multi-byte encodings.
      StringWriter sw = new StringWriter((int)file.length());
      StreamUtils.copyAndCloseInput(is, sw);
      return sw.toString();
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Reads a class-relative resource as text, like {@link #loadTextFile(File)}.
   * @throws FileNotFoundException if there is no such resource
   */
  public static String loadTextResource(Class this_class, String resource_name) throws IOException
  {
    final URL resource = this_class.getResource(resource_name);
    if (resource == null)
      throw new FileNotFoundException(resource_name);
    // The provider opens a new buffered stream from the URL on each call.
    Reader is = openText(new InputStreamProvider()
    {
      public InputStream getInputStream() throws IOException
      {
        return new BufferedInputStream(resource.openStream());
      }
    });
    try
    {
      StringWriter sw = new StringWriter();
      StreamUtils.copyAndCloseInput(is, sw);
      return sw.toString();
    }
    finally
    {
      is.close();
    }
  }

  /**
   * FileWriter uses the platform default encoding and writes no byte-order mark.
   */
  public static void saveTextFile(File file, String text) throws IOException
  {
    Writer os = new FileWriter(file);

    try
    {
      os.write(text);
    }
    finally
    {
      os.close();
    }
  }

  /**
   * Reads a class-relative resource fully into memory and throws FileNotFoundException when
   * getResourceAsStream returns null.
   */
  public static byte[] loadResource(Class this_class, String resource_name) throws IOException
  {
    InputStream inp_stream = this_class.getResourceAsStream(resource_name);
    if (inp_stream == null)
      throw new FileNotFoundException(resource_name);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] tmp_buffer = new byte[1000];
    int bytes_read;

    // Stops on the first read that returns no bytes.
    do
    {
      bytes_read = inp_stream.read(tmp_buffer);
      if (bytes_read > 0)
        baos.write(tmp_buffer, 0, bytes_read);
    } while (bytes_read > 0);

    inp_stream.close();

    return baos.toByteArray();
  }

  public static byte[] loadFile(String file_name) throws IOException
  {
    return loadFile(new File(file_name));
  }

  /**
   * FileReader uses the platform default encoding; unlike loadTextFile, it does no byte-order-mark
   * detection.
   */
  public static ArrayList<String> readTextLines(File file) throws IOException
  {
    LineNumberReader lnr = new LineNumberReader(new FileReader(file));
    return readTextLines(lnr);
  }

  public static ArrayList<String> readTextLines(String string) throws IOException
  {
    LineNumberReader lnr = new LineNumberReader(new StringReader(string));
    return readTextLines(lnr);
  }

  /**
   * Returns the lines of the reader in order, dropping empty ones, and closes the reader even on
   * failure. For example, the text a, an empty line, then b gives [a, b].
   */
  public static ArrayList<String> readTextLines(Reader reader) throws IOException
  {
    LineNumberReader lnr = new LineNumberReader(reader);

    ArrayList<String> url_list = new ArrayList<String>();

    String line;
    try
    {
      while ((line = lnr.readLine()) != null)
      {
        if (line.length() > 0)
          url_list.add(line);
      }
    }
    finally
    {
      lnr.close();
    }
    return url_list;
  }

  /**
   * Keeps only printable ASCII (0x20 to 0x7E), drops the characters listed below and lowercases
   * the rest. For example, "My File: v2?.txt" becomes "my file v2.txt". Non-ASCII characters are
   * removed, not replaced.
   */
  public static String suggestFileName(String name)
  {
    StringBuilder sb = new StringBuilder(name.length());

    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);

      if ((0x20 <= c) && (c <= 0x7E))
      {
        if ("\\/:;*?\"<>|".indexOf(c) < 0)
          sb.append(Character.toLowerCase(c));
      }
    }

    return sb.toString();
  }


  // -------------------------------------------------------------------------
  // Unicode BOM reading support
  // -------------------------------------------------------------------------


  public static final short UTF8 = 3;
  /**
   * The low three bits of each code give the byte-order-mark length that openText skips: UTF8 3,
   * UTF16LE 2, UTF16BE 10 & 7 = 2, UTF32LE 4, UTF32BE 12 & 7 = 4. Bit 8 keeps the big-endian codes
   * distinct from the little-endian ones.
   */
  public static final short UTF16LE = 2;
  public static final short UTF16BE = 10;
  public static final short UTF32LE = 4;
  public static final short UTF32BE = 12;
  public static final short DEFAULT = 0;

  public static final char BOM = '\uFEFF';

  /**
   * Opens a text file, detecting the encoding from its BOM.
   * <p/>
   * BOM values:
   * <p/>
   * <pre>
   * EF BB BF      UTF-8
   * FE FF         UTF-16 big-endian
   * FF FE         UTF-16 little-endian
   * FF FE 00 00   UTF-32 little-endian
   * 00 00 FE FF   UTF-32 big-endian
   * </pre>
   * Without a BOM the platform default encoding is used.
   */
  public static Reader openText(File file) throws IOException
  {
    return openText(new FileInputStreamProvider(file));
  }

  /**
   * Reads up to four bytes through a small BufferedInputStream to find a byte-order mark. It then
   * resets the marked raw stream, or reopens it from the provider when mark is unsupported, skips
   * the mark's length and wraps the stream in a reader with the matching charset.
   */
  public static Reader openText(InputStreamProvider inp_stream_provider) throws IOException
  {
    InputStream inp_stream = inp_stream_provider.getInputStream();
    int enc_indicator = DEFAULT;

    // The mark is set on the raw stream before wrapping, so the reset below also undoes whatever
    // the buffer pulled in.
    inp_stream.mark(8);
    InputStream bis = new BufferedInputStream(inp_stream, 4);
    int firstByte = bis.read();
    switch (firstByte)
    {
      case 0:
      {
        if (bis.read() == 0 && bis.read() == 0xfe && bis.read() == 0xff)
          enc_indicator = UTF32BE;
        break;
      }
      case 0xef:
      {
        if (bis.read() == 0xbb && bis.read() == 0xbf)
          enc_indicator = UTF8;
        break;
      }
      case 0xfe:
      {
        if (bis.read() == 0xff)
          enc_indicator = UTF16BE;
        break;
      }
      // FF FE is taken as UTF-16LE and becomes UTF-32LE only if the next two bytes are both zero.
      case 0xff:
      {
        if (bis.read() == 0xfe)
          if (bis.read() == 0 && bis.read() == 0)
            enc_indicator = UTF32LE;
          else
            enc_indicator = UTF16LE;
        firstByte = 0;
        break;
      }
      default:
        break;
    }

    // Rewind unless the stream was empty
    if (firstByte >= 0)
    {
      if (inp_stream.markSupported())
        inp_stream.reset();
      else
      {
        inp_stream.close();
        inp_stream = inp_stream_provider.getInputStream();
      }
    }

    // Handle skip and set encoding
    long skip_bytes = (enc_indicator & 0x07);
    // skip may skip fewer bytes than asked, so it is repeated until the whole mark length has been
    // consumed.
    while (skip_bytes > 0)
      skip_bytes -= inp_stream.skip(skip_bytes);

    String encoding = null;
    switch (enc_indicator)
    {
      case DEFAULT:
        return new InputStreamReader(inp_stream);
      case UTF8:
        encoding = "UTF-8";
        break;
      case UTF16LE:
        encoding = "UTF-16LE";
        break;
      case UTF16BE:
        encoding = "UTF-16BE";
        break;
      case UTF32LE:
        encoding = "UTF-32LE";
        break;
      case UTF32BE:
        encoding = "UTF-32BE";
        break;
    }

    return new InputStreamReader(inp_stream, encoding);
  }

  /**
   * Returns the first entry, in listFiles order, whose name starts with prefix (a case-sensitive
   * match), or null if none does.
   */
  public static File findFileStartingWith(File folder, String prefix)
  {
    File[] files = folder.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      String name = file.getName();
      if (name.startsWith(prefix))
        return file;
    }
    return null;
  }

  /**
   * Returns a lowercase name with suffix ext, not a path, and ext must begin with a dot. For
   * example, "Report" with ".txt" and a folder holding report.txt and report [2].txt gives the
   * bases report and report [2], so the result is "report [3].txt".
   */
  public static String createUniqueFileName(String name, String ext, File... folders) throws IOException
  {
    if (!ext.startsWith("."))
      throw new IllegalArgumentException(ext + " is not a valid file suffix");

    name = FileUtilities.suggestFileName(name);

    List<String> existing_list = new ArrayList<String>();
    SuffixFilter filter = new SuffixFilter(ext);
    for (File folder : folders)
    {
      String[] existing_names = folder.list(filter);
      if (existing_names != null)
      {
        // Each base name is the listed name with ext.length() characters cut from its end,
        // lowercased to match the sanitized name.
        for (String exist_name : existing_names)
          existing_list.add(exist_name.substring(0, exist_name.length() - ext.length()).toLowerCase());
      }
    }
    name = NameUtils.getItemName(name, existing_list);
    name += ext.toLowerCase();
    return name;
  }
}
