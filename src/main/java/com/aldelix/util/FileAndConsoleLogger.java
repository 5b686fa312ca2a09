package com.aldelix.util;

import com.aldelix.net.StreamUtils;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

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
 * Logger that writes diagnostic output to:
 * <ul>
 * <li>a log file</li>
 * <li>the console, when echoing is enabled</li>
 * <li>the registered message listener</li>
 * </ul>
 */
public class FileAndConsoleLogger extends BaseLogger
{
	/**
	 * Construct log writing to the default file.
	 * @see #DEFAULT_DEBUG_FILENAME
	 */
	public FileAndConsoleLogger()
	{
		// Delegates through the File constructor, so the default file is cleared at startup rather
		// than appended to.
		this(new File(DEFAULT_DEBUG_FILENAME));
	}
	
	public static final String DEFAULT_DEBUG_FILENAME = "diagnostic.log";
	
	/**
	 * Construct log writing to the specified file, clearing it at startup.
	 * @param	log_file	File to write output to (eg. foo.log).
	 * 
	 * @see #getLogFile
	 */
	public FileAndConsoleLogger(File log_file)
	{
		this(log_file, true);
	}
	
	/**
	 * Construct log writing to specified file name
	 * @param	log_file_name	Name of file to write output to (eg. foo.log)
	 * 				If no log file is set when output starts, it is created in the current local directory.
	 */
	public FileAndConsoleLogger(String log_file_name)
	{
		// Only the name is set here: the file itself is created in the current directory by
		// initOutput when output starts.
		_logfile_name = log_file_name;
	}
	
	/**
	 * @param log_file	File to write to, or a directory (or null) in which the file of the
	 * 				current log file name is used
	 * @param clear_log_at_startup	When true, existing content is overwritten instead of appended to
	 */
	public FileAndConsoleLogger(File log_file, boolean clear_log_at_startup)
	{
		// A directory or null keeps the current _logfile_name, which is still
		// DEFAULT_DEBUG_FILENAME here because field initializers run before this body. A null
		// parent gives a path relative to the current directory.
		if (log_file != null && !log_file.isDirectory())
		{	
			_log_file = log_file;
			// Keep the name in step with the file, because the fallback in initOutput and the
			// renaming in resetLog both build paths from _logfile_name.
			_logfile_name = _log_file.getName();
		}
		else
			_log_file = new File(log_file, _logfile_name);

		_clear_log_at_startup = clear_log_at_startup;
	}

	/**
	 * Opens the log file for writing if it is not open yet.
	 */
	@Override
	protected synchronized void initOutput()
	{
		// Opens at most once. resetLog sets the writer back to null, so the next write through
		// writeToLog or importTextFile reopens the file.
		if (_out_writer == null)
		{
			try
			{
				try
				{
					if (_log_file == null)
					{
						_log_file = new File(".", _logfile_name);
					}
					// The append flag is the inverse of clearing: true appends to existing
					// content, false truncates it.
					_out_stream = new FileOutputStream(_log_file, !_clear_log_at_startup);
					_out_writer = new PrintWriter(_out_stream);
				}
				catch (FileNotFoundException e)
				{
					// If the given path cannot be opened, retry with the same name in the current
					// directory. A second FileNotFoundException is an IOException, so it falls to
					// the outer handler.
					_log_file = new File(".", _logfile_name);
					_out_stream = new FileOutputStream(_log_file, !_clear_log_at_startup);
					_out_writer = new PrintWriter(_out_stream);				
				}
			}
			catch (IOException ioe)
			{
				// Output now goes to the console, so echoing would duplicate every message.
				_echo_to_console = false;
				_out_writer = new PrintWriter(System.out);
				// Logged before _log_file is cleared so that the message names the file that
				// failed.
				out("Unable to create log file: " + _log_file, ioe);

				// Remember that there is no log file.
				_log_file = null;
			}
		}
	}
	
	/**
	 * @return	The log file, or null if none could be created
	 */
	public synchronized File getLogFile()
	{
		return _log_file;
	}

	/**
	 * Close the log. If the file size is exactly the given size, delete it;
	 * otherwise move it to a new unique name.
	 */
	public synchronized boolean resetLog(long max_size) throws IOException
	{
		// Nothing is open, so there is no file to close or move.
		if (_out_writer == null)
			return false;
		
		// Close the writer before the stream so that buffered text reaches the file before its
		// length is checked. A console writer is only flushed, so standard output stays open.
		if (_out_stream == null)
			_out_writer.flush();
		else
			_out_writer.close();
		_out_writer = null;
		if (_out_stream != null)
			_out_stream.close();
		_out_stream = null;
		
		File log_file = getLogFile();
		if (log_file == null)
			return false;

		// A file holding exactly max_size bytes is deleted. Any other size is kept under a new
		// unique name.
		if (log_file.length() == max_size)
		{
			if (!log_file.delete())
				throw new IOException("Unable to delete file " + log_file);
		}
		else
		{
			// Split at the first dot: "diagnostic.log" gives "diagnostic" and ".log", and
			// "a.b.log" gives "a" and ".b.log". A name without a dot gets an empty extension.
			int dot_pos = _logfile_name.indexOf('.');
			if (dot_pos < 0)
				dot_pos = _logfile_name.length();
			// Made canonical so that a bare relative name still has a parent directory.
			File dir = log_file.getCanonicalFile().getParentFile();
			if (dir == null)
				dir = new File(".");
			FileUtilities.moveDataFile(log_file, new File(dir,
					FileUtilities.createUniqueFileName(
					_logfile_name.substring(0, dot_pos),
					_logfile_name.substring(dot_pos), dir)));
		}
		return true;
	}
	
	/**
	 * Actually write to this appender's output sink.
	 * @param	message	Message to write to the appropriate output sink
	 */
	@Override
	protected void writeOutput(final String message, final Throwable ex, final boolean newline)
	{
		// Synchronize on the writer so that a message and its stack trace
		// are written contiguously. Output is flushed after each message.
		synchronized (_out_writer)
		{
			if (newline)
				_out_writer.println(message);
			else
				_out_writer.print(message);
			
			if (ex != null)
			{
				ex.printStackTrace(_out_writer);
			}
		}
		_out_writer.flush();
		// The listener gets the line break before the message, while the file and console get it
		// after.
		if (newline)
			_listener.messageSent("\n" + message);
		else
			_listener.messageSent(message);
		if (ex != null)
		{
			// The listener gets the user-level message and the full stack trace as two separate
			// calls.
			_listener.messageSent(ExceptionUtils.getMessageForUser(ex));
			_listener.messageSent(ExceptionUtils.getStackTrace(ex));
		}
		
		if (_echo_to_console)
		{
			// Locking System.out keeps a concurrent console message from splitting this one.
			synchronized (System.out)
			{
				if (newline)
					System.out.println(message);
				else
					System.out.print(message);
				System.out.flush();
				
				if (ex != null)
				{
					// printStackTrace() with no argument writes to System.err, which is why that
					// stream is flushed too.
					ex.printStackTrace();
					System.err.flush();
				}
			}
		}
	}

	/**
	 * Write single-line message to log.
	 * @param	message	Message to write to log
	 */
	@Override
	public synchronized void writeToLog(CharSequence message)
	{
		// Goes to the file only: there is no listener call, no console echo and no flush.
		initOutput();
		_out_writer.println(message);
	}
	
	/**
	 * Import the contents of a text file by copying its contents to the log.
	 * If the file cannot be read, an error message is added to the output.
	 * @param	text_file	File to import the contents of (This file is not deleted)
	 */
	@Override
	public synchronized void importTextFile(File text_file)
	{
		initOutput();
		try
		{
			if (_show_time)
			{
				String time_string;
				synchronized (_time_format)
				{
					// The time format is shared and not thread safe.
					time_string =_time_format.format(new Date());
				}
				_out_writer.print(time_string);
			}
			_out_writer.print("#-----> Imported file: ");
			_out_writer.println(text_file);
			Reader input_file = FileUtilities.openText(text_file);
			try
			{
				char[] buf = new char[4096];
				int num_read;
				while ((num_read = input_file.read(buf)) > 0)
				{
					_out_writer.write(buf, 0, num_read);
				}
			}
			finally
			{
				input_file.close();
			}
			_out_writer.println();
			_out_writer.print("#-----> End of file: ");
			_out_writer.println(text_file);
		}
		catch (IOException ioex)
		{
			// Start the error on a new line, since the failure may come partway through a copied
			// line.
			_out_writer.println();
			_out_writer.println("Error importing file: " + ioex);
		}
		_out_writer.flush();
	}

	/**
	 * Copy the contents of the log file to the StringBuilder.
	 * @param sb	String buffer to add to (presumably clear upon entry)
	 */
	public synchronized void copyLogContents(StringBuilder sb)
	{		
		File log_file = getLogFile();
		if (log_file == null)
			return;
		// A length beyond int range wraps. If it turns negative, the read is skipped and only the
		// too-large note is appended.
		int file_size = (int)log_file.length();
		if (file_size == 0)
			return;

		// Kept so that a partial read can be dropped if the read fails or memory runs out.
		int original_length = sb.length();
		try
		{
			if (file_size > 0)
			{
				sb.ensureCapacity(sb.length() + file_size);
				InputStream fin = new FileInputStream(getLogFile());
				try
				{
					StreamUtils.readAndClose(new InputStreamReader(fin, _charset), sb);
				}
				finally
				{
					fin.close();
				}				
				// Return here so that a successful copy gets no size note.
				return;
			}
		}
		catch (IOException e)
		{
			out("Debug.copyLogContents - unable to copy log file", e);
			sb.setLength(original_length);
			sb.append("Unable to load log file: ");
			sb.append(e);
			return;
		}
		catch (OutOfMemoryError e)
		{
			// Drop the partial content to free memory before the note is appended.
			sb.setLength(original_length);
			sb.append(e);
		}
		sb.append("Log file too large to load: size=").append(log_file.length()).append(" bytes");
	}
	
	@Override
	public String toString()
	{
		// Shows just the name when no file exists, either before output starts or after creation
		// failed.
		return "FileAndConsoleLogger: " + (_log_file == null ? _logfile_name : _log_file.getAbsolutePath());
	}

	private String _logfile_name = DEFAULT_DEBUG_FILENAME;
    private FileOutputStream _out_stream = null;
    private PrintWriter _out_writer = null;
    private File _log_file;
}
