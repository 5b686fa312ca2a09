/*
 * Records one virtual user's playback run: every listener event goes to a VUEventLogger that
 * writes to the repeat's log file, and the raw bytes read from and written to each server
 * connection are copied into a transaction file for that connection. started() or bcStarted() must
 * run first, because prepareLog creates both the repeat archive and the event logger.
 * connectionOpened registers this object for channel IO, so bytes then arrive at channelBytesRead
 * and channelBytesWritten. Those methods open a transaction file lazily, keyed by the underlying
 * IOChannelHandler. responseCompleted and transactionFailure close that connection's file, and
 * bcEnded and stop call close, which releases everything and drops the repeat.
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

public class VUTraceLogger implements
	VUEventListener,
	ChannelIOListener
{
	/**
	 * Only stores the user and the archive; no repeat or file exists until started() or
	 * bcStarted() calls prepareLog.
	 */
	public VUTraceLogger(VirtualUser user, ArchivedVU archive)
	{
		_user = user;
		_archive = archive;
	}
	
	@Override
	public void started()
	{
		// This must run first: it creates the repeat archive and the event logger that every later
		// event uses. The event is forwarded only when the log file could be opened.
		this.prepareLog();
		if (_event_logger != null)
			_event_logger.started();
	}

	@Override
	public void paused()
	{
		_event_logger.paused();
	}

	@Override
	public void stop()
	{
		// The logger can already be null here, because close, for example after bcEnded, sets it
		// to null.
		if (_event_logger != null)
			_event_logger.stop();
		this.close();
	}

	@Override
	public void thinking(boolean thinking)
	{
		_event_logger.thinking(thinking);
	}

	@Override
	public void bcStarted()
	{
		// A bcStarted that follows a close, which nulled the logger, prepares a fresh log, so each
		// such start gets its own repeat from createVURepeat.
		if (_event_logger == null)
			prepareLog();
		if (_event_logger != null)
			_event_logger.bcStarted();
	}

	@Override
	public void loopStarted()
	{
		_event_logger.loopStarted();
	}

	@Override
	public void loopEnded(boolean complete)
	{
		_event_logger.loopEnded(complete);
	}

	@Override
	public void bcEnded(boolean complete)
	{
		_event_logger.bcEnded(complete);
		// Ends the repeat; later events need a new bcStarted to recreate the logger and archive.
		this.close();
	}

	@Override
	public void pageStarted(Object id)
	{
		_event_logger.pageStarted(id);
	}

	@Override
	public void pageEnded(Object id, boolean complete)
	{
		_event_logger.pageEnded(id, complete);
	}

	@Override
	public void errorRecorded(com.aldelix.util.Error error)
	{
		_event_logger.errorRecorded(error);
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		_event_logger.connectionInitiated(handler);
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		_event_logger.connectionOpened(handler);
		
		((ServerConnectionHandler)handler).addChannelIOListener(this);
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		((ServerConnectionHandler)handler).removeChannelIOListener(this);
		if (_event_logger == null)
			return;
		
		_event_logger.connectionClosed(handler, error);
	}

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.requestStarted(txn, handler);
		// Creates the connection's transaction file if none exists, so the event log records which
		// file holds this request's bytes, next to the handler id.
		TxnLogFile txn_log_entry = getTransactionLogger(((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_log_entry != null)
			_event_logger.logMessage("log=" + txn_log_entry._log_file.getName() + ", connection handler# = " + handler.handlerID());
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.requestCompleted(txn, handler);
		TxnLogFile txn_log_entry = getTransactionLogger(((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_log_entry == null)
			return;
		try {
			OutputStream outstream = txn_log_entry._output_stream;
			// Marks the end of the request in the transaction file; bytes logged after this on the
			// same connection follow the separator.
			outstream.write("\r\n---------------------------------------------------------------------------\r\n".getBytes());
		} catch (IOException e) {
			Debug.log.out("VUTraceLogger.requestCompleted() - ", e);
		}
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.responseStarted(txn, handler);
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.responseCompleted(txn, handler);
		// The entry is removed as well as closed, so the next transaction on the same connection
		// opens a new transaction file.
		this.closeTransactionLogger(handler);
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		_event_logger.transactionRestartedForCAN(txn, handler);
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		_event_logger.transactionFailure(txn, handler, error);	
		this.closeTransactionLogger(handler);
	}

	@Override
	public void channelBytesRead(IOChannelHandler handler, ByteBuffer bytes)
	{
		// Nothing is logged when no repeat archive exists, as after close, or when the file cannot
		// be opened.
		TxnLogFile txn_log_entry = getTransactionLogger(handler);
		if (txn_log_entry == null)
			return;
		OutputStream outstream = txn_log_entry._output_stream;
		if (outstream == null)
			return;
		
		// mark and reset put the position back after copying, so the caller still sees the same
		// bytes; a buffer at position 0 with 120 remaining is copied whole and left at position 0.
		bytes.mark();
		ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.remaining());
		buffer.readBytes(bytes, bytes.remaining());
		bytes.reset();
		
		try {
			outstream.write(buffer.peekByteArray());
		} catch (IOException e) {
			Debug.log.out("VUTraceLogger.channelBytesRead()", e);
		}
	}

	@Override
	public void channelBytesWritten(IOChannelHandler handler, ByteBuffer bytes, int bytes_written)
	{
		TxnLogFile txn_log_entry = getTransactionLogger(handler);
		if (txn_log_entry == null)
			return;
		OutputStream outstream = txn_log_entry._output_stream;
		if (outstream == null)
			return;
		
		// Copies from the current position to the limit without moving the position.
		bytes.mark();
		ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.remaining());
		buffer.readBytes(bytes, bytes.remaining());
		bytes.reset();
		
		try {
			outstream.write(buffer.peekByteArray());
		} catch (IOException e) {
			Debug.log.out("VUTraceLogger.channelBytesRead()", e);
		}
	}
	
	/**
	 * Every call makes a new repeat. If the log file cannot be opened, the repeat stays set while
	 * _event_logger stays null, so transaction files can still be created while the null-guarded
	 * events are skipped.
	 */
	private void prepareLog()
	{
		_repeat_archive = _archive.createVURepeat();
		
		try {
			_event_logger = new VUEventLogger(_user, new FileMessageLogger(_repeat_archive.getLogfile()));
		} catch (FileNotFoundException e) {
			Debug.log.out("VUTraceLogger.VUTraceLogger() - unable to open log file", e);
		}
	}
	
	/**
	 * Lookup-or-create keyed by the underlying IOChannelHandler, which is why callers holding a
	 * ChannelConnectionHandler unwrap it with getUnderlyingChannelHandler first.
	 */
	private TxnLogFile getTransactionLogger(IOChannelHandler handler)
	{
		TxnLogFile txn_logger_entry = _connection_streams.get(handler);
		if (txn_logger_entry != null)
			return txn_logger_entry;
		
		// Once close has cleared the repeat archive, no new transaction files are created.
		if (_repeat_archive == null)
			return null;
		File txn_log_file = _repeat_archive.createTransaction();
		
		OutputStream outstream;
		try {
			outstream = new FileOutputStream(txn_log_file);
		} catch (FileNotFoundException e) {
			Debug.log.out("VUTraceLogger.connectionOpened()", e);
			return null;
		}
		
		txn_logger_entry = new TxnLogFile(txn_log_file, outstream, handler);
		_connection_streams.put(handler, txn_logger_entry);
		
		return txn_logger_entry;
	}

	
	/**
	 * Removes the entry before closing the stream; errors on close are ignored.
	 */
	private void closeTransactionLogger(ChannelConnectionHandler handler)
	{
		IOChannelHandler io_handler = ((ServerConnectionHandler)handler).getUnderlyingChannelHandler();
		
		TxnLogFile txn_logger_entry = _connection_streams.remove(io_handler);
		if (txn_logger_entry == null)
			return;

		OutputStream outstream = txn_logger_entry._output_stream;
		if (outstream == null)
			return;
		try {
			outstream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Safe to call twice: a second call finds a null logger and an empty map. It detaches the
	 * event logger from the user before closing it.
	 */
	private void close()
	{
		if (_event_logger != null) {
			_user.removeVUEventListener(_event_logger);
			_event_logger.close();
			_event_logger = null;
		}
		
		for (TxnLogFile txn_logger_entry : _connection_streams.values()) {
			if (txn_logger_entry._output_stream != null) {
				try {
					txn_logger_entry._output_stream.close();
				} catch (IOException e) {
				}
			}
		}
		_connection_streams.clear();
		
		_repeat_archive = null;
	}
	
	/**
	 * Falls back to close if the object is collected without stop or bcEnded having run.
	 */
	@Override
	protected void finalize()
	throws Throwable
	{
		super.finalize();
		this.close();
	}
	
	private VirtualUser _user;
	private ArchivedVU _archive;
	private ArchivedVURepeat _repeat_archive;
	/**
	 * Holds at most one open transaction file per underlying channel.
	 */
	private HashMap<IOChannelHandler, TxnLogFile> _connection_streams = new HashMap<IOChannelHandler, TxnLogFile>();
	private VUEventLogger _event_logger = null;
}
