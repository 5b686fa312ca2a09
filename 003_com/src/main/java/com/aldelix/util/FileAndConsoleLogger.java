package com.aldelix.util;

import com.aldelix.io.FileUtilities;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Date;

/**
 * Generic logging utilities for creating customized output information.  The destination for output will be a file
 * and, optionally, the console.
 * <p>
 * Writes to the file are synchronized on the writer and writes to the console are synchronized on the standard output
 * so that output from different threads is not interleaved.  The file writer is flushed after every message.
 *
 */
public class FileAndConsoleLogger extends BaseLogger
{

   /**
    * @param filename name of the log file
    */
   public FileAndConsoleLogger(String filename)
   {
      _logfile_name = filename;
   }

   public FileAndConsoleLogger(String filename, boolean clear_log_at_startup)
   {
      _logfile_name = filename;
      _clear_log_at_startup = clear_log_at_startup;
   }

   /**
    * Opens the output on first use; once a writer exists, later calls return at once.
    */
   protected synchronized void initOutput()
   {
      // Skip the reinitialization if we've already performed it
      if(_out_writer != null)
         return;

      try
      {
         try
         {
            if(_log_file == null)
               _log_file = new File(SystemProperties.getPreferencesFileLocation(), _logfile_name);

            // Appends to an existing file unless clearing at startup was requested.
            _out_stream = new FileOutputStream(_log_file, !_clear_log_at_startup);
            _out_writer = new PrintWriter(_out_stream);
         }
         catch(FileNotFoundException e)
         {
            // Fall back to the preferences folder
            _log_file = new File(FileUtilities.getPrefsFolder(), _logfile_name);
            // If this second attempt fails too, its exception goes to the outer catch and output
            // falls back to the console.
            _out_stream = new FileOutputStream(_log_file, !_clear_log_at_startup);
            _out_writer = new PrintWriter(_out_stream);
         }
      }
      catch(IOException e)
      {
         // Output goes to the console instead, so suppress the console echo to avoid printing everything twice.
         _echo_to_console = false;
         // The writer is assigned before out() is called so that the failure message has somewhere
         // to go.
         _out_writer = new PrintWriter(System.out);

         out("Unable to create log file: " + _log_file, e);
         
         // There is no log file in this case
         _log_file = null;
      }
   }

   /**
    * @return The log file location allocated to this instance
    */
   public synchronized File getLogFile()
   {
      return _log_file;
   }

   /**
    * Closes the current output and unsets the writer, so initOutput opens the file again. Returns
    * false when nothing was open or there was no log file.
    */
   public synchronized boolean resetLog(long limit_bytes) throws IOException
   {
      // if there is no active output there is nothing to reset
      if(_out_writer == null)
         return false;

      // close the current output
      if(_out_stream == null)
         _out_writer.flush();
      else
         _out_writer.close();
      _out_writer = null;
      if(_out_stream != null)
         _out_stream.close();
      _out_stream = null;

      File log_file = getLogFile();
      if(log_file == null)
         return false;

      // if the file still has the given length delete it instead of saving it
      if(log_file.length() == limit_bytes)
      {
         if(!log_file.delete())
            throw new IOException("Unable to delete file " + log_file);
      }
      else
      {
         // Save the file off under a unique name.  Note that this file has been closed so we can always take it's name.
         int suffix_dot = _logfile_name.indexOf('.');
         if(suffix_dot < 0)
            suffix_dot = _logfile_name.length();
         File dest_parent = log_file.getParentFile();
         // If there is no parent folder available then set this to the user "working folder"
         if(dest_parent == null)
            dest_parent = SystemFileBase.USER_WORKING_DIRECTORY.getFile();
         File _dest_file = new File(dest_parent, FileUtilities.createUniqueFileName(_logfile_name.substring(0, suffix_dot),
               _logfile_name.substring(suffix_dot), dest_parent));
         // Move the old file to the new name
         FileUtilities.moveDataFile(log_file, _dest_file);
      }

      return true;
   }

   /**
    * First write the message parameter and then the stack trace of the exception, if any.
    */
   protected void writeOutput(final String message, final Throwable e, final boolean line_feed)
   {
      // The message and its stack trace are written under one lock, so output from another thread
      // cannot fall between them.
      synchronized(_out_writer)
      {
         if(line_feed)
            _out_writer.println(message);
         else
            _out_writer.print(message);
         if(e != null)
            e.printStackTrace(_out_writer);
      }
      _out_writer.flush();

      if(_echo_to_console)
         synchronized(System.out)
         {
            if(line_feed)
               System.out.println(message);
            else
               System.out.print(message);
            System.out.flush();

            // printStackTrace() writes to standard error, which is flushed on its own after
            // standard output.
            if(e != null)
            {
               e.printStackTrace();
               System.err.flush();
            }
         }
   }

   /**
    * Write some arbitrary content to the log.  Assumption is that the content should be
    * displayed as is (i.e., without translation or case changes or other significant formatting).
    * <p>
    * Synchronization eliminates the risk that other additions to the log would happen at the same time and modify the content.
    *
    * @param content The data to be displayed in the log.  This may span more that one line.
    */
   public synchronized void writeToLog(final CharSequence content)
   {
      initOutput();
      // Not flushed here; the content reaches the file with the next flushed write.
      _out_writer.println(content);
   }

   /**
    * Write the content of a file into the log, framed by start and end markers.  The file is copied in chunks
    * rather than loaded into a string.
    *
    * @param file The reference to a file that should be loaded into the log.  The content is probably text but
    * theoretically it could be anything.
    *
    */
   public synchronized void importTextFile(File file)
   {
      initOutput();

      try
      {
         if(_show_time)
         {
            // The time format is only locked when the time is shown.
            String time;
            synchronized(_time_format)
            {
               time = _time_format.format(new Date());
            }
            _out_writer.print(time);
         }

         _out_writer.print("#-----> Imported file: ");
         _out_writer.println(file);
         Reader in = FileUtilities.openText(file);
         try
         {
            char[] buffer = new char[4096];
            int length;
            // read returns -1 at the end of the input, which ends the loop.
            while((length = in.read(buffer)) > 0)
               _out_writer.write(buffer, 0, length);
         }
         finally
         {
            in.close();
         }
         // a trailing CR would be much appreciated in any case
         _out_writer.println();
         _out_writer.print("#-----> End of file: ");
         _out_writer.println(file);
      }
      catch(IOException e)
      {
         // Start a new line, since the failure may come partway through a line of the copied text.
         _out_writer.println();
         _out_writer.println("Error importing file: " + e);
      }
      _out_writer.flush();
   }

   public synchronized void copyLogContents(StringBuilder buf)
   {
      File file = getLogFile();
      if(file == null)
         return;

      // Lengths above Integer.MAX_VALUE wrap: 3,000,000,000 becomes -1,294,967,296 and skips
      // straight to the size message.
      int capacity = (int) file.length();
      // length() is 0 for a missing or empty file; nothing is appended in that case.
      if(capacity == 0)
         return;
      int position = buf.length(); // save for recovery

      // a negative size means the length did not fit in an int
      if(capacity > 0)
      {
         try
         {
            // Reserving space for a large file can throw OutOfMemoryError, which is caught below.
            buf.ensureCapacity(buf.length() + capacity);
            // The log file will be the active file which is why it needs to be captured under synchronization
            InputStream in = new FileInputStream(getLogFile());
            try
            {
               StreamUtils.readAndClose(new InputStreamReader(in, _charset), buf);
            }
            finally
            {
               in.close();
            }
            // The out-of-memory path appends its own note and then reaches the size message below.
            return;
         }
         catch(IOException e)
         {
            out("Debug.copyLogContents - unable to copy log file", e);
            buf.setLength(position);
            buf.append("Unable to load log file: ").append(e);
            return;
         }
         catch(OutOfMemoryError e)
         {
            // If the append failed for any reason restore the buffer and block the operation with a message in its place
            buf.setLength(position);
            buf.append(e); // tell the user about the error
         }
      }
      buf.append("Log file too large to load: size=").append(file.length()).append(" bytes");
   }

   /**
    * The stream opened on the log file.
    */
   private FileOutputStream _out_stream = null;

   /**
    * The writer over the log file stream, or over the standard output if the log file could not be created.
    */
   private PrintWriter _out_writer = null;

   /**
    * Location where the log is located on disk.
    */
   private File _log_file;

   /**
    * Name of the file to be used for the output log file.
    */
   private String _logfile_name = null;

   /**
    * Attach to any number of log listeners, this logger will pass the output to them as well.
    */
   public void addDebugListener(DebugListener dbl)
   {
      _listener_manger.addTarget(dbl);
   }

   public void removeDebugListener(DebugListener dbl)
   {
      _listener_manger.removeTarget(dbl);
   }

   private MethodDispatcher _listener_manger = new MethodDispatcher(DebugListener.class);
   protected DebugListener _listener = (DebugListener) MethodDispatcher.getImplementation(_listener_manger);

}
