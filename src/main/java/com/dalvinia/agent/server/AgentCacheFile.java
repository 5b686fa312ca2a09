/*
 * Writes a per-test log file of serialized events and reads back the identifying header of such
 * files. A file is one raw version byte, then a Java object stream holding the test name, test id,
 * controller set id, configuration and start date. Each recorded event follows, and finish()
 * writes a terminator string last; finalize calls finish if it was skipped. readDescription reads
 * only the version byte and the first three header fields.
 */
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
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * A file description for use by the background logging process.
 * This class is not threadsafe, and should be guarded using a separate sync mechanism.
 */
public class AgentCacheFile
{
	AgentCacheFile
	(
		String               name,
		UUID                 test_id,
		int                  controller_set_id,
		MonitorConfiguration config
	)
	throws IOException
	{
		// Passing true creates the logging folder if it is absent; the file name is made unique
		// among that folder's files using the .dat suffix.
		final File destination = suggestDestination(name, true);
		_output = openOutputStream(destination);
		try
		{
			writeHeaders(name, test_id, controller_set_id, config);
		}
		catch (IOException e)
		{
			// Marking the file closed first keeps finalize from writing the terminator to the
			// failed stream.
			_closed = true;
			try
			{
				_output.close();
			}
			catch (IOException ignored)
			{
				// The original failure is the one reported.
			}
			throw e;
		}

		Debug.log.out(TextFactory.getText("console.ServerAgent.logging_started", new Object[]{name, destination}));
	}
	
	public void recordEvent(Object event) throws IOException
	{
		// writeUnshared writes the event as a new object rather than as a back-reference to an
		// earlier one.
		_output.writeUnshared(event);
		finishedSegment();
	}
	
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
		{
			finish();
		}
		super.finalize();
	}

	private static File suggestDestination(String testname, boolean mk_parent) throws IOException
	{
		File folder = ServerMonitorAgent.getAgentLoggingPath().getFile();
		if (mk_parent && !folder.exists())
		{
			folder.mkdirs();
		}

		return new File(folder, FileUtilities.createUniqueFileName(testname, DEFAULT_LOG_FILE_NAME_SUFFIX, new File[]{folder}));
	}

	private static ObjectOutputStream openOutputStream(File destination) throws IOException
	{
		OutputStream out = new FileOutputStream(destination);
		out = new BufferedOutputStream(out, SUGGESTED_BUFFER_SIZE);
		// The version byte goes out before the ObjectOutputStream is created, because that
		// constructor writes the stream header; readDescription reads this byte first and then
		// opens an ObjectInputStream on the rest.
		out.write(LOG_FILE_FORMAT_DEFAULT_VERSION);

		final ObjectOutputStream ob_out = new ObjectOutputStream(out);
		ob_out.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_2);
		return ob_out;
	}

	private void writeHeaders(String name, UUID test_id, int controller_set_id, MonitorConfiguration config) throws IOException
	{
		_output.writeObject(name);
		_output.writeObject(test_id);
		_output.writeInt(controller_set_id);
		_output.writeObject(config);
		_output.writeObject(new Date());
		finishedSegment();
	}

	private void finishedSegment() throws IOException
	{
		// Resetting clears the stream's table of written objects, so memory does not grow over a
		// long log; flushing pushes each segment through the 4096-byte buffer to the file.
		_output.reset();
		_output.flush();
	}
	
	private final ObjectOutputStream       _output;
	private volatile boolean               _closed = false;

	public static LogFileDescription readDescription(SimpleFilePath path) throws IOException
	{
		File target = path.getFile();
		InputStream in = new FileInputStream(target);
		in = new BufferedInputStream(in, 1024);

		// An empty file reads -1, which casts to byte -1 and falls to the default case.
		final byte version_code = (byte)in.read();
		switch (version_code)
		{
		case LOG_FILE_FORMAT_SERIALIZED_V1:
		case LOG_FILE_FORMAT_SERIALIZED_V2:
		case LOG_FILE_FORMAT_SERIALIZED_V3:
			final ObjectInputStream ois;
			try
			{
				ois = new ObjectInputStream(in);
			}
			catch (IOException e)
			{
				in.close();
				throw e;
			}
			try
			{
				// A field of the wrong type raises ClassCastException and an unloadable class
				// raises ClassNotFoundException; either way the file is skipped with null.
				final String name = (String)ois.readObject();
				final UUID   id = (UUID)ois.readObject();
				final int    controller_id = ois.readInt();
				return new LogFileDescription
				(
					name,
					id,
					controller_id,
					FileMetaInfo.createWithoutChecksums(path)
				);
			}
			catch (ClassNotFoundException cnfe)
			{
				if (DEBUG_FILE_PARSE)
				{
					Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + target, cnfe);
				}
				return null;
			}
			catch (ClassCastException cce)
			{
				if (DEBUG_FILE_PARSE)
				{
					Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + target, cce);
				}
				return null;
			}
			finally
			{
				// Closing the object stream also closes the streams beneath it, and an IOException
				// from reading still propagates after this close.
				ois.close();
			}

		default:
			Debug.log.out("AgentCacheFile - Rejected a log file " + path.toString() + "due to version code.");
			in.close();
			return null;
		}
	}

	public static boolean DEBUG_FILE_PARSE = DebugProperties.getDebugState("AgentCacheFile.parse");

	static final Object LOG_TERMINATOR = "Collection Stopped";
	static final int SUGGESTED_BUFFER_SIZE = 4096;
	static final byte LOG_FILE_FORMAT_SERIALIZED_V1 = 0x01;
	static final byte LOG_FILE_FORMAT_SERIALIZED_V2 = 0x02;
	static final byte LOG_FILE_FORMAT_SERIALIZED_V3 = 0x03;

	private static final byte LOG_FILE_FORMAT_DEFAULT_VERSION = LOG_FILE_FORMAT_SERIALIZED_V3;

	public static final String DEFAULT_LOG_FILE_NAME_SUFFIX = ".dat";
}
