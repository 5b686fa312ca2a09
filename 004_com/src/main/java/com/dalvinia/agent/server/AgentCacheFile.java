package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Creates and accesses files used by the monitoring agent to log server metrics for later retrieval by the
 * controller.
 */
public class AgentCacheFile
{

	/**
	 * Creates a sink file in the agent logging directory with the requested <code>name</code>.
	 */
	AgentCacheFile(String name, UUID test_id, int controller_set_id, MonitorConfiguration config) throws IOException
	{
		final File destination = suggestDestination(name, true);
		_output = openOutputStream(destination);
		writeHeaders(name, test_id, controller_set_id, config);
		Debug.log.out(TextFactory.getText("console.ServerAgent.logging_started", new Object[]{name, destination}));
	}

	/**
	 * Receive and store a collected event such as a sample or an error.
	 */
	public void recordEvent(final Object event)  throws IOException
	{
		_output.writeUnshared(event);
		finishedSegment();
	}

	/**
	 * Writes the terminator and closes the serialization log.
	 */
	public void finish() throws IOException
	{
		_output.writeUnshared(LOG_TERMINATOR);
		_output.close();
		_closed = true;
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (!_closed)
			finish();
		super.finalize();
	}

	private static File suggestDestination(final String testname, final boolean mk_parent) throws IOException
	{
		final File folder = ServerMonitorAgent.getAgentLoggingPath().getFile();
		if (mk_parent && !folder.exists())
			folder.mkdirs();
		return new File(folder,
			FileUtilities.createUniqueFileName(testname, DEFAULT_LOG_FILE_NAME_SUFFIX, new File[]{folder}));
	}

	/**
	 * Creates a new buffered stream to the named file. The format version byte is written first, ahead of the
	 * serialization stream.
	 */
	private static ObjectOutputStream openOutputStream(final File destination) throws IOException
	{
		OutputStream out = new FileOutputStream(destination);
		out = new BufferedOutputStream(out, SUGGESTED_BUFFER_SIZE);
		out.write(LOG_FILE_FORMAT_DEFAULT_VERSION);
		final ObjectOutputStream ob_out = new ObjectOutputStream(out);
		ob_out.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
		return ob_out;
	}

	/**
	 * Writes a small set of headers to the output stream and flushes the stream.
	 */
	private void writeHeaders(String name, UUID test_id, int controller_set_id, MonitorConfiguration config) throws IOException
	{
		// Data needed to find the definition for the result set this log file will
		// be merged into.
		_output.writeObject(name);
		_output.writeObject(test_id);
		_output.writeInt(controller_set_id);

		_output.writeObject(config);
		_output.writeObject(new Date());
		finishedSegment();
	}

	private void finishedSegment() throws IOException
	{
		_output.reset();
		_output.flush();
	}

	private volatile boolean _closed = false;
	private final ObjectOutputStream _output;

	/**
	 * Reads the header of an already constructed log file to identify it. The file is closed before returning.
	 * @return null if the file has an unrecognized version code or unparseable headers
	 * @throws IOException if the file cannot be accessed or read
	 */
	public static LogFileDescription readDescription(SimpleFilePath path) throws IOException
	{
		final File target = path.getFile();
		InputStream in = new FileInputStream(target);
		in = new BufferedInputStream(in, 1024);
		final byte version_code = (byte) in.read();

		switch (version_code)
		{
			case LOG_FILE_FORMAT_SERIALIZED_V1:
			case LOG_FILE_FORMAT_SERIALIZED_V2:
			case LOG_FILE_FORMAT_SERIALIZED_V3:
			{
				final ObjectInputStream ois;
				try
				{
					ois = new ObjectInputStream(in);
				}
				catch (IOException ie)
				{
					in.close();
					throw ie;
				}
				try
				{
					final String name = (String)ois.readObject();
					final UUID id = (UUID)ois.readObject();
					final int controller_id = ois.readInt();
					return new LogFileDescription(name, id, controller_id, FileMetaInfo.createWithoutChecksums(path));
				}
				catch (ClassNotFoundException cnfe)
				{
					if (DEBUG_FILE_PARSE)
						Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + target, cnfe);
					return null;
				}
				catch (ClassCastException cce)
				{
					if (DEBUG_FILE_PARSE)
						Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + target, cce);
					return null;
				}
				finally
				{
					ois.close();
				}
			}
			default:
			{
				Debug.log.out("AgentCacheFile - Rejected a log file " + path.toString() + "due to version code.");
				in.close();
				return null;
			}
		}
	}

	// Constants

	/** Marker object written at the end of a complete log file */
	static final Object LOG_TERMINATOR = "Collection Stopped";

	/** Size of the buffer used when writing log files. */
	static final int SUGGESTED_BUFFER_SIZE = 4096;

	/**
	 * Serialized logging with Version 1 format
	 */
	static final byte LOG_FILE_FORMAT_SERIALIZED_V1 = 1;
	/**
	 * Serialized logging with Version 2 format
	 */
	static final byte LOG_FILE_FORMAT_SERIALIZED_V2 = 2;
	/**
	 * Serialized logging with Version 3 format
	 */
	static final byte LOG_FILE_FORMAT_SERIALIZED_V3 = 3;
	/**
	 * Current default logging format;
	 */
	private static final byte LOG_FILE_FORMAT_DEFAULT_VERSION = LOG_FILE_FORMAT_SERIALIZED_V3;


	/**
	 * Allows developers to toggle the output of parsing debug info to the console.
	 */
	public static boolean DEBUG_FILE_PARSE = DebugProperties.getDebugState("AgentCacheFile.parse");

	public static final String DEFAULT_LOG_FILE_NAME_SUFFIX = ".dat";
}
