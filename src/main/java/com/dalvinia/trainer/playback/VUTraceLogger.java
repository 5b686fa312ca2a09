/*
 * Forwards a virtual user's events to a VUEventLogger that writes one event log per repeat, and
 * copies the raw bytes of each connection into per-transaction files of the same repeat archive.
 * started and bcStarted call prepareLog, which creates the repeat archive and the event logger.
 * connectionOpened registers this object for channel I/O, so the bytes read and written on a
 * connection reach a TxnLogFile that is looked up or created per IOChannelHandler in
 * _connection_streams. responseCompleted and transactionFailure close that connection's file,
 * while stop and bcEnded close everything. Most event methods use _event_logger without a null
 * check, so they expect started or bcStarted to have opened the log first.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileMessageLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class VUTraceLogger implements VUEventListener, ChannelIOListener
{
	/**
	 * Maps each IOChannelHandler to its open TxnLogFile. getTransactionLogger adds entries,
	 * closeTransactionLogger removes one, and close empties the map.
	 */
	private HashMap _connection_streams = new HashMap();
	/**
	 * Null until prepareLog opens a log file, and null again after close; only started, stop,
	 * bcStarted and connectionClosed check it.
	 */
	private VUEventLogger			_event_logger = null;
	private VirtualUser				_user;
	private ArchivedVU				_archive;
	/**
	 * Set by prepareLog and cleared by close. While it is null getTransactionLogger returns null,
	 * so no transaction file is created before a start or after a close.
	 */
	private ArchivedVURepeat		_repeat_archive;
	
	public VUTraceLogger(VirtualUser user, ArchivedVU archive)
	{
		_user		= user;
		_archive	= archive;
	}
	
	/*
	 *	VUEventListener
	 */
	
	public void started()
	{
		// Every start opens a new repeat archive and event log; the event is forwarded only when
		// the log file could be opened.
		prepareLog();
		if (_event_logger != null)
		{
			_event_logger.started();
		}
	}
	
	public void paused()
	{
		_event_logger.paused();
	}
	
	public void stop()
	{
		if (_event_logger != null)
		{
			_event_logger.stop();
		}
		
		close();
	}
	
	public void thinking(boolean b)
	{
		_event_logger.thinking(b);
	}
	
	public void bcStarted()
	{
		// bcStarted opens a log only when none is open, so it reuses the repeat archive that
		// started already created.
		if (_event_logger == null)
		{
			prepareLog();
		}
		
		if (_event_logger != null)
		{
			_event_logger.bcStarted();
		}
	}
	
	public void loopStarted()
	{
		_event_logger.loopStarted();
	}
	
	public void loopEnded(boolean b)
	{
		_event_logger.loopEnded(b);
	}
	
	public void bcEnded(boolean b)
	{
		_event_logger.bcEnded(b);
		// Closing here ends the repeat, so the next bcStarted makes a new repeat archive.
		close();
	}
	
	public void pageStarted(Object o)
	{
		_event_logger.pageStarted(o);
	}
	
	public void pageEnded(Object o, boolean b)
	{
		_event_logger.pageEnded(o, b);
	}
	
	public void errorRecorded(com.aldelix.util.Error r)
	{
		_event_logger.errorRecorded(r);
	}
	
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		_event_logger.connectionInitiated(handler);
	}
	
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		// The cast requires a ServerConnectionHandler; registering makes channelBytesRead and
		// channelBytesWritten receive this connection's traffic.
		_event_logger.connectionOpened(handler);
		((ServerConnectionHandler)handler).addChannelIOListener(this);
	}
	
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error r)
	{
		((ServerConnectionHandler)handler).removeChannelIOListener(this);
		// The listener is removed before this check, so a connection is still deregistered after
		// close has dropped the event logger.
		if (_event_logger == null)
		{
			return;
		}
		
		_event_logger.connectionClosed(handler, r);
	}
	
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.requestStarted(txn, handler);
		
		// Keys the file by the underlying channel handler, the same key the channel byte callbacks
		// use, so request and response bytes land in one file.
		TxnLogFile	txn_log_entry = getTransactionLogger(((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_log_entry == null)
		{
			return;
		}
		
		// Records the transaction file's name and the handler id in the event log, linking the two
		// logs.
		_event_logger.logMessage(new StringBuilder("log=")
			.append(txn_log_entry._log_file.getName())
			.append(", connection handler# = ").append(handler.handlerID()).toString());
	}
	
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.requestCompleted(txn, handler);
		
		TxnLogFile	txn_log_entry = getTransactionLogger(((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_log_entry == null)
		{
			return;
		}
		
		try
		{
			OutputStream	outstream = txn_log_entry._output_stream;
			// Separates the request bytes from the response bytes that follow in the same file.
			outstream.write("\r\n---------------------------------------------------------------------------\r\n".getBytes());
		}
		catch (IOException ioe)
		{
			Debug.log.out("VUTraceLogger.requestCompleted() - ", ioe);
			return;
		}
	}
	
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.responseStarted(txn, handler);
	}
	
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.responseCompleted(txn, handler);
		
		// Removing the file here means the next request on the same connection gets a new
		// transaction file.
		closeTransactionLogger(handler);
	}
	
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.transactionRestartedForCAN(txn, handler);
	}
	
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error r)
	{
		_event_logger.transactionFailure(txn, handler, r);
		
		closeTransactionLogger(handler);
	}
	
	/*
	 *	ChannelIOListener
	 */

	public void channelBytesRead(IOChannelHandler handler, ByteBuffer bytes)
	{
		TxnLogFile txn_log_entry = getTransactionLogger(handler);
		if (txn_log_entry == null)
		{
			return;
		}
		OutputStream outstream = txn_log_entry._output_stream;
		if (outstream == null)
		{
			return;
		}
		
		// mark and reset restore the buffer's position after copying, so logging does not consume
		// bytes; with position 10 and limit 50, 40 bytes are copied and the position returns to
		// 10.
		bytes.mark();
		ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.remaining());
		buffer.readBytes(bytes, bytes.remaining());
		bytes.reset();
		
		try
		{
			outstream.write(buffer.peekByteArray());
		}
		catch (IOException ioe)
		{
			Debug.log.out("VUTraceLogger.channelBytesRead()", ioe);
		}
	}
	
	public void channelBytesWritten(IOChannelHandler handler, ByteBuffer bytes, int bytes_written)
	{
		TxnLogFile txn_log_entry = getTransactionLogger(handler);
		if (txn_log_entry == null)
		{
			return;
		}
		OutputStream outstream = txn_log_entry._output_stream;
		if (outstream == null)
		{
			return;
		}
		
		// Copies everything still remaining in the buffer, the same way channelBytesRead does.
		bytes.mark();
		ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.remaining());
		buffer.readBytes(bytes, bytes.remaining());
		bytes.reset();
		
		try
		{
			outstream.write(buffer.peekByteArray());
		}
		catch (IOException ioe)
		{
			Debug.log.out("VUTraceLogger.channelBytesRead()", ioe);
		}
	}
	
	private void prepareLog()
	{
		// Every call creates a new repeat archive. If the log file cannot be opened, the archive
		// is still set, so transaction files can be written while _event_logger keeps its earlier
		// value.
		_repeat_archive = _archive.createVURepeat();
		
		try
		{
			_event_logger = new VUEventLogger(_user, new FileMessageLogger(_repeat_archive.getLogfile()));
		}
		catch (FileNotFoundException fnfe)
		{
			Debug.log.out("VUTraceLogger.VUTraceLogger() - unable to open log file", fnfe);
		}
	}
	
	/**
	 *	Creates a TxnLogFile if needed
	 */
	private TxnLogFile getTransactionLogger(IOChannelHandler handler)
	{
		// An existing entry is returned as it is; a file is only created on the first lookup for a
		// handler.
		TxnLogFile			txn_logger_entry = (TxnLogFile)_connection_streams.get(handler);
		if (txn_logger_entry != null)
		{
			return txn_logger_entry;
		}
		
		if (_repeat_archive == null)
		{
			return null;
		}
		// Each new connection entry gets its own file from the current repeat archive.
		File				txn_log_file = _repeat_archive.createTransaction();
		OutputStream	outstream;
		
		try
		{
			outstream = new FileOutputStream(txn_log_file);
		}
		catch (FileNotFoundException fnfe)
		{
			Debug.log.out("VUTraceLogger.connectionOpened()", fnfe);
			return null;
		}
		
		txn_logger_entry = new TxnLogFile(txn_log_file, outstream, handler);
		_connection_streams.put(handler, txn_logger_entry);
		
		return txn_logger_entry;
	}
	
	/**
	 *	Shuts down the transaction logger
	 */
	private void closeTransactionLogger(ChannelConnectionHandler handler)
	{
		IOChannelHandler	io_handler = ((ServerConnectionHandler)handler).getUnderlyingChannelHandler();
		// The entry is removed before the stream is closed, so later bytes on the same handler
		// open a new file.
		TxnLogFile				txn_logger_entry = (TxnLogFile)_connection_streams.remove(io_handler);
		
		if (txn_logger_entry == null)
		{
			return;
		}
		
		OutputStream	outstream = txn_logger_entry._output_stream;
		if (outstream == null)
		{
			return;
		}
		
		try
		{
			outstream.close();
		}
		catch (IOException ioe)
		{
			return;
		}
	}
	
	private void close()
	{
		if (_event_logger != null)
		{
			// Detaches the event logger from the user before closing it, so no further events
			// reach a closed log.
			_user.removeVUEventListener(_event_logger);

			_event_logger.close();
			_event_logger = null;
		}
		
		// Close errors are ignored so that one failing stream does not leave the others open.
		for (Object entry : _connection_streams.values())
		{
			OutputStream outstream = ((TxnLogFile)entry)._output_stream;
			if (outstream != null)
			{
				try
				{
					outstream.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		_connection_streams.clear();
				
		// Until the next prepareLog, getTransactionLogger cannot create files.
		_repeat_archive = null;
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
		// close can run again safely: a second call finds no event logger and an empty map.
		close();
	}
}
