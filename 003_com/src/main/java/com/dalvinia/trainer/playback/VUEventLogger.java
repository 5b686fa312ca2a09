/*
 * Writes a text line to a MessageLogger for each virtual-user event, reading test-case names and
 * page URLs back from the VirtualUser. Headline lines carry the elapsed time since started(), and
 * detail lines are indented without a time. All lines go through one shared StringBuffer that is
 * locked per line, so events from different threads cannot mix their text.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.DateUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.util.MessageLogger;

import java.util.Date;

public class VUEventLogger implements VUEventListener
{
	public VUEventLogger(VirtualUser user, MessageLogger logger)
	{
		_user = user;
		_logger = logger;
	}

	/**
	 * Closes the logger passed in, so the logger is closed for every holder of that same instance.
	 */
	public void close()
	{
		_logger.close();
	}

	@Override
	public void started()
	{
		// This is the zero point for every timestamped line that follows. It is taken before the
		// first message, so that message shows an elapsed time near zero.
		_start_time = System.nanoTime();
		logMessage("VU started at " + DateUtil.toDateTimeString(new Date(System.currentTimeMillis())));
	}

	@Override
	public void paused()
	{
		logMessage("VU paused");
	}

	@Override
	public void stop()
	{
		logMessage("VU stopped");
	}

	@Override
	public void thinking(boolean starting_think_time)
	{

		if (starting_think_time)
			logMessage("Start think time");
		else
			logMessage("End think time");
	}

	@Override
	public void bcStarted()
	{
		logMessage("started testcase " + _user.getTestCase().getName());

	}

	@Override
	public void loopStarted()
	{
		logMessage("started loop");
	}

	@Override
	public void loopEnded(boolean abnormal)
	{
		logMessage("completed loop");
	}

	@Override
	public void bcEnded(boolean abnormal)
	{
		logMessage("completed testcase " + _user.getTestCase().getName());
	}

	@Override
	public void pageStarted(Object page_num)
	{
		logMessage("started page #" + page_num + ", PAGE=" + _user.getCurrentPage().getURL());
	}

	@Override
	public void pageEnded(Object page_num, boolean abnormal)
	{
		logMessage("completed page #" + page_num + ", PAGE=" + _user.getCurrentPage().getURL());
	}

	@Override
	public void errorRecorded(com.aldelix.util.Error error)
	{
		logMessage("Error: " + error.getDescription());
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler conn)
	{
		logMessage("initiated connection to: " + conn.getConnection());
		// This is an indented detail line under the line above, carrying no timestamp of its own.
		logMessage("connection handler# " + conn.handlerID(), true);
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler conn)
	{
		logMessage("connection opened to: " + conn.getConnection());
		logMessage("connection handler# " + conn.handlerID(), true);
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler conn, com.aldelix.util.Error error)
	{
		logMessage("closed connection to: " + conn.getConnection());
		logMessage("connection handler# " + conn.handlerID(), true);
		// A close with no error logs only the two lines above.
		if (error != null)
			logMessage("error=" + error, true);
	}

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		logMessage("started request for: " + txn.getRequest().getFullURL(txn.isSecure()));
		logMessage("on connection handler# " + conn.handlerID(), true);
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		logMessage("completed request for: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		logMessage("started response for: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		logMessage("completed response for: " + txn.getRequest().getFullURL(txn.isSecure()));
		final int len = txn.getResponse().getContentLength();
		// A zero content length logs only the status line; any other value, including a negative
		// one, is appended to it.
		if (len == 0)
			logMessage(txn.getResponse().getStatusLine().toString(), true);
		else
			logMessage(txn.getResponse().getStatusLine().toString() + ", content length = " + len, true);
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler conn)
	{
		logMessage("transaction restarted for CAN: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error error)
	{
		logMessage("transaction failed for: " + txn.getRequest().getFullURL(txn.isSecure()));
		logMessage("connection handler# = " + conn.handlerID(), true);
		logMessage(error.toString(), true);
		// The exception goes on its own timestamped line, not as an indented detail.
		if (error.getException() != null)
			logMessage(error.getException().toString());
	}

	/**
	 * Writes a continuation line with no timestamp; the indent is a fixed run of spaces. The whole
	 * line is built and logged while the lock is held, then the buffer is emptied for the next
	 * caller.
	 */
	void logMessage(String where, boolean indent)
	{
		synchronized (_buffer)
		{
			if (indent)
			{
				_buffer.append("                  ");
			}
			_buffer.append(where);
			_buffer.append('\n');
			_logger.logMessage(_buffer.toString());
			_buffer.setLength(0);
		}
	}

	/**
	 * Prefixes the message with the time elapsed since started(), converting nanoseconds to
	 * milliseconds by dividing by 1000000; 2500000000 ns becomes 2500 ms. Until started() runs,
	 * _start_time is 0, so the value is measured from the nanoTime origin.
	 */
	void logMessage(String where)
	{
		long curr_time = System.nanoTime();
		synchronized (_buffer)
		{
			DateUtil.toElapsedTimeString((curr_time - _start_time) / 1000000, 2, _buffer);
			_buffer.append(" ");
			_buffer.append(where);
			_buffer.append('\n');
			_logger.logMessage(_buffer.toString());
			_buffer.setLength(0);
		}
	}
	private StringBuffer _buffer = new StringBuffer();
	private MessageLogger _logger;
	private long _start_time;
	VirtualUser _user;
}
