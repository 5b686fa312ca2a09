/*
 * Writes a cache log of monitoring events and reads back the start of one. The file holds one raw
 * format byte, then a Java serialization stream. That stream carries a header (name, test UUID,
 * set id, configuration, start date), then each event written unshared, then a terminator string.
 * The constructor opens the file and writes the header, so recordEvent and finish rely on it
 * having succeeded, and finish must be the last call. readDescription reopens a log and reads only
 * the name, test id and set id from its header.
 */
package com.dalvinia.agent.server;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.SimpleFilePath;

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

public class AgentCacheFile
{
										
								
		/**
		 * Written by finish as the last object; readers compare each event with equals against
		 * this string to detect a cleanly ended log.
		 */
		static final Object						LOG_TERMINATOR									=
																							"Collection Stopped";
		

		static final int						SUGGESTED_BUFFER_SIZE							= 4096;

		
		/**
		 * Format byte written raw before the serialization stream; both readers in this package
		 * accept all three values.
		 */
		static final byte						LOG_FILE_FORMAT_SERIALIZED_V1			= 0x01;
		static final byte						LOG_FILE_FORMAT_SERIALIZED_V2			= 0x02;
		static final byte						LOG_FILE_FORMAT_SERIALIZED_V3			= 0x03;
		private static final byte		LOG_FILE_FORMAT_DEFAULT_VERSION		= LOG_FILE_FORMAT_SERIALIZED_V3;
		
		public static final String		DEFAULT_LOG_FILE_NAME_SUFFIX			= ".dat";

		public static boolean									DEBUG_FILE_PARSE		= DebugProperties
																														.getDebugState("AgentCacheFile.parse");
		
		
		/**
		 * Picks a unique .dat name in the agent logging directory, creating the directory if it is
		 * missing, then writes the header before any event can be recorded.
		 */
		AgentCacheFile(String name,UUID testID,int setID,MonitorConfiguration config) throws IOException
		{
				super();

				File dest=AgentCacheFile.suggestDestination(name,true);
				_output=openOutputStream(dest);
				writeHeaders(name,testID,setID,config);
				Debug.log.out(TextFactory.getText("console.ServerAgent.logging_started",name,dest));
		}
		
		
		public void recordEvent(Object event) throws IOException
		{
				// writeUnshared together with the reset in finishedSegment serializes each event
				// in full rather than as a back-reference to an earlier object.
				_output.writeUnshared(event);
				finishedSegment();
		}

		public void finish() throws IOException
		{		
				_output.writeUnshared(LOG_TERMINATOR);
				_output.close();
				_closed=true;
		}

		@Override
		protected void finalize() throws Throwable
		{
				// A log dropped without finish still gets its terminator and is closed here.
				if (!_closed) finish();
				super.finalize();
		}
		
		
		private volatile boolean	_closed					= false;
		
		private static File suggestDestination(String name,boolean create_path) throws IOException
		{
				File dir=ServerMonitorAgent.getAgentLoggingPath().getFile();
				if (create_path&&!dir.exists()) dir.mkdirs();
				return new File(dir,FileUtilities.createUniqueFileName(name,DEFAULT_LOG_FILE_NAME_SUFFIX,dir));
		}

		
		private static ObjectOutputStream openOutputStream(File dest) throws IOException
		{
				OutputStream file=null;
				file=new FileOutputStream(dest);				
				file=new BufferedOutputStream(file,SUGGESTED_BUFFER_SIZE);
				// The version byte must precede the ObjectOutputStream constructor, which writes
				// its own stream header at once; readers therefore read one byte before opening an
				// ObjectInputStream.
				file.write(LOG_FILE_FORMAT_DEFAULT_VERSION);
				ObjectOutputStream output=new ObjectOutputStream(file);
				output.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
				return (output);
		}
		
		
		
		private final ObjectOutputStream	_output;

		
		private void writeHeaders(String name,UUID testID,int setID,MonitorConfiguration config) throws IOException
		{
				// Header order (name, UUID, int set id, configuration, Date) must match
				// AgentLogParser.readHeaders and readDescription, which read the fields
				// positionally.
				_output.writeObject(name);
				_output.writeObject(testID);
				_output.writeInt(setID);
				_output.writeObject(config);
				_output.writeObject(new Date());
				finishedSegment();
		}
		
		
		private void finishedSegment() throws IOException
		{
				// reset drops the stream's back-reference table so later objects are written in
				// full; flush pushes the buffered bytes to the file so that everything written so
				// far is on disk.
				_output.reset();
				_output.flush();
		}
		
		
		
		public static LogFileDescription readDescription(SimpleFilePath path) throws IOException
		{
				File file=path.getFile();				
				InputStream input=new FileInputStream(file);
				input=new BufferedInputStream(input,1024);

				// On an empty file read returns -1, which the byte cast keeps as -1, so the
				// default branch rejects it.
				int version=(int) input.read();
				
				switch((byte) version)
				{
						case LOG_FILE_FORMAT_SERIALIZED_V3:
						case LOG_FILE_FORMAT_SERIALIZED_V2:
						case LOG_FILE_FORMAT_SERIALIZED_V1:
								
								ObjectInputStream read_input;
								try
								{
										read_input=new ObjectInputStream(input);
								}
								catch (IOException e)
								{
										// If the serialization header is truncated or corrupt, the
										// raw stream is closed before the error propagates.
										input.close();
										throw e;
								}
								try
								{
									// Only the first three header fields are read; the
									// configuration and start date are left unread.
									String server_name=(String) read_input.readObject();
									UUID test_id=(UUID) read_input.readObject();
									int set_id=read_input.readInt();
									return new LogFileDescription(server_name,test_id,set_id,new FileMetaInfo(path));
								}
								catch (ClassNotFoundException e)
								{
										if (DEBUG_FILE_PARSE)
												Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file "+file,e);
										// A header of unexpected type yields null, so the caller
										// can skip the file instead of failing.
										return null;
								}
								catch (ClassCastException e)
								{
										if (DEBUG_FILE_PARSE)
												Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file "+file,e);
										return null;
								}
								finally
								{
										// Closing the object stream also closes the underlying
										// file stream, on every return path of this case.
										read_input.close();
								}
								
						default:
									Debug.log.out("AgentCacheFile - Rejected a log file "+path.toString()+"due to version code.");
									
									input.close();
									return null;
				}
		}
		
						
}
