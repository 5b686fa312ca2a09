/*
 * Records a virtual user's playback into an archive. VU events are passed to a VUEventLogger that
 * writes the log file of the current repeat, and the raw bytes read from or written to each
 * connection's underlying channel are copied into a transaction file for that channel. started or
 * bcStarted calls prepareLog, which creates the repeat entry and the event logger.
 * connectionOpened registers this object for channel IO, so the byte callbacks arrive, and each
 * transaction file is opened on first use and closed on responseCompleted or transactionFailure.
 * bcEnded and stop run close, which nulls the logger; the null checks in stop, bcStarted and
 * connectionClosed cover callbacks that arrive after that.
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
	 * Nothing is opened here; files are created only once started or bcStarted runs prepareLog.
	 */
	public VUTraceLogger(VirtualUser vu,ArchivedVU avu)
	{
		_user = vu;
		_archive = avu;
	}
    private VirtualUser _user;
	private ArchivedVU _archive;
	/**
	 * Set by prepareLog and cleared by close; while it is null, getTransactionLogger returns null,
	 * so no transaction file is created between a close and the next bcStarted.
	 */
	private ArchivedVURepeat _repeat_archive;
	public void started()
	{
		prepareLog();
		if (_event_logger != null)
			_event_logger.started();
	}
	public void paused()
	{
		_event_logger.paused();
	}
	public void stop()
	{
		// bcEnded may already have closed the logger, so stop can arrive with it null.
		if (_event_logger != null)
			_event_logger.stop();
		this.close();
	}
	public void thinking(boolean start)
	{
		_event_logger.thinking(start);
	}
	/**
	 * Reopens logging after bcEnded has closed it, so each business cycle gets its own repeat
	 * entry and log file; if the file cannot be opened the logger stays null and the event is
	 * dropped.
	 */
	public void bcStarted()
	{
		if (_event_logger == null)
			prepareLog();
		if (_event_logger != null)
			_event_logger.bcStarted();
	}
	public void loopStarted()
	{
		_event_logger.loopStarted();
	}
	public void loopEnded(boolean end)
	{
		_event_logger.loopEnded(end);
	}
	public void bcEnded(boolean final_bc)
	{
		_event_logger.bcEnded(final_bc);
		// close also closes every open transaction stream and clears the repeat entry, so later
		// byte callbacks write nothing.
		this.close();
	}
	public void pageStarted(Object page_id)
	{
		_event_logger.pageStarted(page_id);
	}
	public void pageEnded(Object page_id,boolean is_final)
	{
		_event_logger.pageEnded(page_id,is_final);
	}
	public void errorRecorded(com.aldelix.util.Error error)
	{
		_event_logger.errorRecorded(error);
	}
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		_event_logger.connectionInitiated(handler);
	}
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		// Registering as a channel IO listener is what makes channelBytesRead and
		// channelBytesWritten fire for this connection; the cast expects a
		// ServerConnectionHandler.
		_event_logger.connectionOpened(handler);
		((ServerConnectionHandler)handler).addChannelIOListener(this);
	}
		public void connectionClosed(ChannelConnectionHandler handler,com.aldelix.util.Error err)
	{
		((ServerConnectionHandler)handler).removeChannelIOListener(this);
		// The listener was removed first, so it is detached even when the logger is already
		// closed.
		if (_event_logger == null)
			return; // Don't close anything after test (stopped event) is over.

		_event_logger.connectionClosed(handler,err);
	}
	public void requestStarted(
		HttpTransaction txn,
		ChannelConnectionHandler handler)
	{
		_event_logger.requestStarted(txn,handler);
		TxnLogFile txn_logger;
		// Files are keyed by the underlying channel handler, the same object the byte callbacks
		// receive, so both paths reach one file; this lookup may create and open the file.
		txn_logger =
			getTransactionLogger(
				((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_logger == null)
			return;
		// Writes the transaction file name and handler id into the event log so that the two logs
		// can be matched up.
		_event_logger.logMessage(
			"log=" + txn_logger._log_file.getName() +
			", connection handler# = " + handler.handlerID());
	}
	public void requestCompleted(
		HttpTransaction txn,
		ChannelConnectionHandler handler)
	{
		_event_logger.requestCompleted(txn,handler);
		TxnLogFile txn_logger;
		txn_logger =
			getTransactionLogger(
				((ServerConnectionHandler)handler).getUnderlyingChannelHandler());
		if (txn_logger == null)
			return;
		try
		{
			// The separator follows the request bytes, so the file holds the request, a dashed
			// line, then the response.
			txn_logger._output_stream.write(
				"\r\n---------------------------------------------------------------------------\r\n".getBytes());
		}
		catch (IOException ex)
		{
			Debug.log.out("VUTraceLogger.requestCompleted() - ",ex);
		}
	}
	public void responseStarted(
		HttpTransaction txn,
		ChannelConnectionHandler handler)
	{
		_event_logger.responseStarted(txn,handler);
	}
	public void responseCompleted(
		HttpTransaction txn,
		ChannelConnectionHandler handler)
	{
		_event_logger.responseCompleted(txn,handler);
		// Removing the file here means the next request on the same channel gets a new transaction
		// file.
		closeTransactionLogger(handler);
	}
	public void transactionRestartedForCAN(
		HttpTransaction txn,
		ChannelConnectionHandler handler)
	{
		_event_logger.transactionRestartedForCAN(txn,handler);
	}
	public void transactionFailure(
		HttpTransaction txn,
		ChannelConnectionHandler handler,
		com.aldelix.util.Error err)
	{
		_event_logger.transactionFailure(txn,handler,err);
		closeTransactionLogger(handler);
	}

	public void channelBytesRead(IOChannelHandler handler,ByteBuffer buf)
	{
	    TxnLogFile txn_logger;
		txn_logger = getTransactionLogger(handler);
		if (txn_logger == null)
			return;

        OutputStream output = txn_logger._output_stream; 
		if (output == null)
			return;

		// Record the data that has been read:
		buf.mark(); // Save position and limit for buffer reset.
		// readBytes moves buf's position up to its limit; for example, with position 0 and limit
		// 100, all 100 bytes are copied, and the reset below puts the position back at 0 so that
		// the channel's own reader still sees them.
		ByteArrayBuffer data_buf = new ByteArrayBuffer(buf.remaining());
		data_buf.readBytes(buf,buf.remaining());
		buf.reset(); // Restore position and limit for reading buf later.
        try
        {
		    output.write(data_buf.peekByteArray());
		}
		catch (IOException ex)
		{
			Debug.log.out("VUTraceLogger.channelBytesRead()",ex);
		}
	}

	public void channelBytesWritten(
		IOChannelHandler handler,
		ByteBuffer buf,
		int bytes_written)
	{
	    TxnLogFile txn_logger;
	    txn_logger = getTransactionLogger(handler);
		if (txn_logger == null)
			return;

        OutputStream output = txn_logger._output_stream; 
		if (output == null)
			return;

		// Record the data that has been written:
		buf.mark(); // Save position and limit for buffer reset.
		// Same copy and restore as the read path, so the writer's buffer position is left
		// unchanged.
		ByteArrayBuffer data_buf = new ByteArrayBuffer(buf.remaining());
		data_buf.readBytes(buf,buf.remaining());
		buf.reset(); // Restore position and limit for reading buf later.
        try
        {
			output.write(data_buf.peekByteArray());
		}
		catch (IOException ex)
		{
			Debug.log.out("VUTraceLogger.channelBytesRead()",ex);
		}
	}

	/* 
	 * PRIVATE helper methods.
	 */
	private void prepareLog()
	{
		// Create the archive entry for this repeat of the virtual user:
		_repeat_archive = _archive.createVURepeat();

		// The FileNotFoundException is only logged; _repeat_archive is already set, so transaction
		// files can still be created while the event logger is null.
		try
		{
			_event_logger =
				new VUEventLogger(_user,new FileMessageLogger(_repeat_archive.getLogfile()));
		}
		catch (FileNotFoundException ex)
		{
			Debug.log.out("VUTraceLogger.VUTraceLogger() - unable to open log file",ex);
		}
	}
	/*
	 * getTransactionLogger() retrieves the opened transaction logfile corresponding
	 * to the specified channel handler. If the logfile is not in the 
	 * connection-logfile map, a new one is created and stored there. Returns
	 * null if the new logfile cannot be opened.
	 */
	private TxnLogFile getTransactionLogger(IOChannelHandler channel_handler)
	{
		TxnLogFile ret;

		ret = (TxnLogFile)_connection_streams.get(channel_handler);
		if (ret != null)
			return ret;

		// With no repeat entry, before start or after close, no file is made and callers skip
		// logging.
		if (_repeat_archive == null)
			return null;
		File transaction_file = _repeat_archive.createTransaction();

		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(transaction_file);
		}
		catch (FileNotFoundException ex)
		{
			Debug.log.out("VUTraceLogger.connectionOpened()",ex);
			// The failure is not stored, so each later callback on this channel tries again to
			// create a file.
			return null;
		}

		ret = new TxnLogFile(transaction_file,output,channel_handler);
		_connection_streams.put(channel_handler,ret);

		return ret;
	}
	private void closeTransactionLogger(ChannelConnectionHandler handler)
	{
		IOChannelHandler primary_channel =
			((ServerConnectionHandler)handler).getUnderlyingChannelHandler();

		// The entry is removed rather than read, so a later lookup for this channel opens a fresh
		// file.
		TxnLogFile txn_logger =
			(TxnLogFile)_connection_streams.remove(primary_channel);
		if (txn_logger == null)
			return;

		OutputStream output = txn_logger._output_stream;
		if (output == null)
			return;

		try { output.close(); } catch (IOException ioe) { }
	}
	private void close()
	{
		// Detaches the event logger from the virtual user before closing it; a second call finds
		// it null and the map empty, so it does nothing.
		if (_event_logger != null)
		{
			_user.removeVUEventListener(_event_logger);
			_event_logger.close();
			_event_logger = null;
		}

		for (Object entry : _connection_streams.values())
		{
			OutputStream output = ((TxnLogFile)entry)._output_stream;
			if (output != null)
				try { output.close(); } catch (IOException ioe) { }
		}
		_connection_streams.clear();

		_repeat_archive = null;
	}
	// Release the event logger if it was never closed:
	protected void finalize() throws Throwable
	{
		super.finalize();
		
		close();
	}

	/**
	 * Maps each IOChannelHandler to its TxnLogFile; entries are added by getTransactionLogger and
	 * removed one at a time by closeTransactionLogger or all at once by close.
	 */
	private HashMap _connection_streams = new HashMap();
	private VUEventLogger _event_logger = null;
}
