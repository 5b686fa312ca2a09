/*
 * Drives one non-blocking TCP socket for an owner object: either an accepted incoming channel, or
 * an outgoing connection to a host and port that is opened only when output is first requested. An
 * IOChannelRunner polls getInterestOps and calls back service, connect, read, write and cancel,
 * and each of these stamps _last_event_NT, the point the optional inactivity timeout counts from.
 * Outgoing setup runs initateOutput, then prepareConnection (open and register), then service and
 * initiateConnection (resolve, bind, connect), then connect (finish). Bind failures and refused
 * addresses are retried before any failure reaches the owner. Bytes read are pushed to the owner
 * through processInputBytes, and outgoing bytes are pulled from it through getOutputBytes into one
 * output buffer, whose unsent remainder is always written before the next refill.
 */
package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.hostname.HostnameRecord;
import com.dalvinia.net.hostname.RecordType;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only prepareConnection is synchronized; _channel, the counters and the buffer are otherwise read
 * and written without locks.
 */
public class BaseChannelHandler
implements
IOChannelHandler
{
	/**
	 * Wraps an already accepted channel and takes the remote address and port from its socket. It
	 * registers with the runner at once, because with no context prepareConnection will never open
	 * a channel for it.
	 */
	public BaseChannelHandler(IOChannelRunner runner, SocketChannel channel,
			BaseChannelHandlerOwner owner)
	{
		_runner = runner;
		_channel = channel;
		_remote_address = channel.socket().getInetAddress();
		_port = channel.socket().getPort();
		_owner = owner;
		_context = null;
		_runner.addChannel(this);
		reset();
	}

	/**
	 * Outgoing case: no channel exists yet, and nothing is registered with the runner until
	 * prepareConnection opens one. _remote_address stays null, so toString and dumpFields show the
	 * host instead.
	 */
	public BaseChannelHandler(IOChannelRunner runner, String host, int port, NetworkContext context, BaseChannelHandlerOwner owner)
	{
		_runner = runner;
		_host = host;
		_port = port;
		_context = context;
		_owner = owner;
		reset();
	}


	/**
	 * Closes and forgets the channel and unregisters from the runner, but leaves the retry
	 * counters and the resolved hostname record intact so the bind and address retries can reuse
	 * them. A repeated call finds _channel null and does nothing.
	 */
	private void performClose(Throwable t)
	{
		if ((_debug_progress) || _debug_summary)
		{
			Debug.log.out("BaseChannelHandler.performClose() " + toString());
			if (t != null)
			{
				Debug.log.out("  ERROR: " + t.toString());
			}
		}
		final SocketChannel channel = _channel;
		if (channel == null)
		{
			return;
		}
		try
		{
			channel.close();
		}
		catch (Exception e)
		{
			Debug.log.out("Couldn't close channel", e);
		}
		finally
		{
			// Cleared in finally so that a close that throws still leaves the handler without a
			// channel.
			_channel = null;
		}
		_runner.removeChannel(this);
	}

	/**
	 * The owner gets channelClosed only when the channel had been connected or was connecting and
	 * the cause is not a ClosedByInterruptException; a channel that was merely open closes
	 * silently.
	 */
	public void close(final Throwable error)
	{
		if (_channel == null)
		{
			return;
		}
		// Evaluated before closing, because closing changes what isConnected and
		// isConnectionPending report.
		final boolean notify = !((!_channel.isConnected() && !_channel.isConnectionPending()) || (error instanceof ClosedByInterruptException));
		closeWithoutNotification(error);
		if (notify)
		{
			_owner.channelClosed(error);
		}
	}

	/**
	 * Full teardown for paths that tell the owner through another callback, such as
	 * channelConnectionFailed, or not at all.
	 */
	public void closeWithoutNotification(Throwable t)
	{
		performClose(t);
		reset();
	}

	/**
	 * Returns the handler to its pre-connection state, so the next connection starts with a fresh
	 * hostname resolution and zeroed retry counters. The byte totals are not touched.
	 */
	protected void reset()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.reset() " + toString());
		}
		// clear followed by flip leaves position and limit both at 0, so hasRemaining is false and
		// fillOutputBuffer will refill the buffer.
		_output_buffer.clear();
		_output_buffer.flip();
		_rebind_attempt = 0;
		_hostname_record = null;
		_hostname_record_type = null;
		_ip_connection_attempt = 0;
	}

	/**
	 * Opens a fresh non-blocking channel for an outgoing handler and registers it with the runner;
	 * the connect itself waits until the runner calls service.
	 */
	private synchronized void prepareConnection()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.prepareConnection() " + toString());
		}
		// An open channel, whether connected, connecting or not yet connecting, is reused, so
		// calling this repeatedly is harmless.
		if ((_channel != null) && _channel.isOpen())
		{
			return;
		}
		if (_context == null)
		{
			// This is the case for incoming connections. There's no context 
			// (and hence any user-defined settings) and no action will be taken.
			// The channel simply remains in its current state until either the 
			// local side or the remote side closes it.
			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.prepareConnection() "
						+ toString() + " - channel closed - "
						+ "cannot re-initate an incoming conection.");
			}
			return;
		}
		// An IOException is rethrown unchecked, so it reaches whoever called initateOutput or the
		// retry paths in handleBindException and handleRemoteConnectionFailure.
		try
		{
			_channel = _runner.getProvider().openSocketChannel();
			final Socket s = _channel.socket();
			// SO_REUSEADDR lets a new socket bind to the chosen local address while an earlier
			// socket on it is still in TIME_WAIT, which the rebind retries depend on.
			s.setReuseAddress(true);

			final int recv_size = _context.getSocketReceiveBufferSize();
			// Zero or a negative size leaves the operating system default in place.
			if (recv_size > 0)
			{
				s.setReceiveBufferSize(recv_size);
			}
			
			// Non-blocking mode is required for selector registration and lets connect return
			// before the handshake has finished.
			_channel.configureBlocking(false);
		}
		catch (IOException e)
		{
			Debug.log.out("BaseChannelHandler.prepareConnection() "
					+ toString() + " - Unable to create the channel.", e);
			throw new RuntimeException("BaseChannelHandler.prepareConnection() - Unable to create the channel.", e);
		}
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.prepareConnection() "
					+ toString() + " - new channel opened.");
		}
		_runner.addChannel(this);
	}

	/**
	 * Definition required by IOChannelHandler, do not call
	 * @see com.dalvinia.net.io.IOChannelHandler#getChannel()
	 */
	public SelectableChannel getChannel()
	{
		return _channel;
	}

	/**
	 * Definition required by IOChannelHandler, do not call
	 * @see com.dalvinia.net.io.IOChannelHandler#cancel()
	 */
	public final void cancel()
	{
		// The timestamp is refreshed even if close throws.
		try
		{
			close(new IOException("Channel cancelled."));
		}
		finally
		{
			_last_event_NT = System.nanoTime();
		}
	}

	/**
	 * Logs the message, a full state dump and the current stack as a single log entry; nothing is
	 * thrown.
	 */
	protected void assumptionFailed(String message)
	{
		final StringWriter buf = new StringWriter(512);
		final PrintWriter out = new PrintWriter(buf);
		out.println(message);
		dumpState(out, 1);
		ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), 1, out);
		out.close();
		Debug.log.out(buf.toString());
	}

	/**
	 * Set by initateOutput and then by each getOutputBytes result; while true, the handler
	 * requests OP_WRITE and keeps pulling data from the owner.
	 */
	private boolean _owner_has_more_data_to_write = false;
	/**
	 * Picks one interest only: OP_CONNECT while connecting, OP_WRITE while bytes are queued or the
	 * owner has more, otherwise OP_READ. An open but unconnected channel, or no channel, gets 0,
	 * so reading pauses while any output is pending.
	 */
	public int getInterestOps()
	{
		int ops = 0;
		if (_channel != null)
		{
			if (_channel.isConnectionPending())
			{
				ops = SelectionKey.OP_CONNECT;
			}
			else if (_channel.isConnected())
			{
				if (_owner_has_more_data_to_write || _output_buffer.hasRemaining())
				{
					ops |= SelectionKey.OP_WRITE;
				}
				else
				{
					ops |= SelectionKey.OP_READ;
				}
			}
		}
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.getInterestOps() " + toString() + " - ops=" + ops + ":" + IOChannelRunner.OP_DESCRIPTOR[ops]);
		}
		return ops;
	}

	/**
	 * Determine if this channel handler is currently connected 
	 * to its target server.
	 * @return
	 *     That is, returns true if there is an open OS socket for communicating
	 *     with the server we've elected to talk to.
	 */
	public boolean isConnected()
	{
		if ((_channel != null) && _channel.isConnected())
		{
			return true;
		}
		return false;
	}

	/**
	 * Definition required by IOChannelHandler, do not call
	 * @see com.dalvinia.net.io.IOChannelHandler#accept()
	 */
	public void accept()
	{
		// does nothing...except allow a hook for classes overriding this call
	}

	/**
	 * owner.service runs first and may close the channel or queue output, hence the null check
	 * after it. A connected channel is drained with write, and an opened channel that is not yet
	 * connecting starts its connect. A pending connect is left for connect() to finish on
	 * OP_CONNECT.
	 */
	public final void service()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.service() " + toString());
		}
		try
		{
			_owner.service();
			if (_channel == null)
			{
				return;
			}
			if (_channel.isConnected())
			{
				write();
			}
			else
			{
				if (!_channel.isConnectionPending())
				{
					initiateConnection();
				}
			}
		}
		finally
		{
			_last_event_NT = System.nanoTime();
		}
	}

	/**
	 * Allows up to 10 retries, each replacing the channel while keeping the hostname record; the
	 * next service call binds again. The 11th BindException in a row, with the counter already at
	 * 10, is fatal, and the counter is cleared only by reset or a successful connect.
	 */
	private void handleBindException(BindException be)
	{
		if (_rebind_attempt < 10)
		{
			_rebind_attempt++;
			if ((_debug_progress) || _debug_summary)
			{
				Debug.log.out("BaseChannelHandler.initiateConnection() - failed to bind after "
						+ _rebind_attempt + " attempts...will retry.");
			}
			performClose(be);
			prepareConnection();
		}
		else
		{
			handleFatalConnectionFailure(be);
		}
	}

	/**
	 * Runs from service on a freshly opened channel and is re-entered after each retry reopens
	 * one.
	 */
	private void initiateConnection()
	{
		try
		{			
			// channelInitiated fires only on the first attempt of a sequence, not on bind or
			// address retries, which arrive here with a nonzero counter.
			if ((_rebind_attempt == 0) && (_ip_connection_attempt == 0))
			{
				_owner.channelInitiated(_channel, _host, _port);
			}
			
			final InetAddress networkInterface = _context.getNetworkInterface();
			InetSocketAddress bindpoint = null;
			if (networkInterface != null)
			{
				bindpoint = new InetSocketAddress(networkInterface, 0);
				// Provided bindpoint is the interface to use...allow any port to be assigned
			}
			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.initiateConnection() " + toString()
						+ " - attempting to connect to " + _host + ":" + _port + " from "
						+ bindpoint);
			}
			// The record type follows the bound interface's address family so that the destination
			// matches it; with no interface, the context's default type is used.
			if (networkInterface instanceof Inet4Address)
			{
				_hostname_record_type = RecordType.IPv4;
			}
			else if (networkInterface instanceof Inet6Address)
			{
				_hostname_record_type = RecordType.IPv6;
			}
			else
			{
				_hostname_record_type = _context.getDefaultDnsRecordType();
			}
			// Resolved once per connection sequence. Retries keep the record, so the alternate
			// address chosen in handleRemoteConnectionFailure is the one used next.
			if (_hostname_record == null)
			{
				_hostname_record = _context.getHostnameResolver().getRecord(_host, _hostname_record_type, _context.getDefaultDnsRefreshMode());
			}
			final InetAddress destination_address = _hostname_record.getAddress(_hostname_record_type);

			synchronized (BIND_LOCK)
			{
				if (bindpoint != null)
				{
					_channel.socket().bind(bindpoint);
				}
				// Start time for getTimeSinceChannelInitiation, taken just before a non-blocking
				// connect that normally returns with the connection still pending.
				_channel_initiation_time = System.nanoTime();
				_channel.connect(new InetSocketAddress(destination_address, _port));
			}
		}
		catch (BindException e)
		{
			// BindException is a SocketException, so it has to be caught first to take the rebind
			// path rather than the address fallback.
			handleBindException(e);
		}
		catch (SocketException se)
		{
			// Any other SocketException from bind or connect moves on to the host's next address.
			handleRemoteConnectionFailure(se);
		}
		catch (IOException e)
		{
			handleFatalConnectionFailure(e);
		}
		catch (UnresolvedAddressException e)
		{
			// connect throws this unchecked exception when the address was not resolved; it is
			// treated as final, with no address fallback.
			handleFatalConnectionFailure(e);
		}
	}

	/**
	 * This failure reaches the owner as channelConnectionFailed rather than channelClosed.
	 */
	private void handleFatalConnectionFailure(Exception e)
	{
		if (_debug_progress || _debug_summary)
		{
			Debug.log.out("BaseChannelHandler " + toString()
					+ " - connection failed.", e);
		}
		closeWithoutNotification(e);
		_owner.channelConnectionFailed(e);
	}

	/**
	 * Tries the hostname's next address until min(addresses of this type, per-hostname limit)
	 * attempts have failed. Example: 3 addresses and a limit of 2 — the first failure gives
	 * attempt 1 < 2 and a retry at the alternate address, and the second gives 2 >= 2 and is
	 * fatal. A count or limit of 0 or 1 makes the first failure fatal.
	 */
	private void handleRemoteConnectionFailure(SocketException ce)
	{
		final int maxattempts = Math.min(_hostname_record.countAddresses(_hostname_record_type), _context.getMaxIPConnectionAttemptsPerHostname());
		_ip_connection_attempt++;
		if (_ip_connection_attempt >= maxattempts)
		{
			handleFatalConnectionFailure(ce);
		}
		else
		{
			final InetAddress attempted = _hostname_record.getAddress(_hostname_record_type);
			_hostname_record.advanceToAlternateOf(attempted);
			final InetAddress next = _hostname_record.getAddress(_hostname_record_type);
			if (_debug_progress || _debug_summary)
			{
				Debug.log.out("BaseChannelHandler.connect() - failed connection attempt "
						+ _ip_connection_attempt
						+ " at "
						+ attempted
						+ ", will retry at " + next, ce);
			}
			// Listener errors are logged and swallowed so they cannot stop the retry.
			try
			{
				_connection_feedback_listener.connectionToAddressFailed(this, attempted, next, ce);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("BaseChannelHandler.handleRemoteConnectionFailure() - unable to dispatch feedback listener:", re);
			}
			// The failed channel is replaced by a fresh one, and the next service call connects to
			// the address now current in the record.
			performClose(ce);
			prepareConnection();
		}
	}

	/**
	 * Called on OP_CONNECT to complete the non-blocking connect. Refused or unreachable addresses
	 * fall back to alternates and bind failures rebind; any other IOException, including the
	 * timeout built below, is fatal.
	 */
	public void connect()
	{
		try
		{
			boolean success = _channel.finishConnect();
			// false means the connect is still pending. Once the timeout has run out since the
			// last event, this becomes a SocketTimeoutException, which the IOException handler
			// treats as fatal.
			if (!success)
			{
				if (requiresForcedWakeupNow())
				{
					throw new SocketTimeoutException(getElapsedTimeSinceLastEventMs() + "ms");
				}
				Debug.log.out("BaseChannelHandler.connect() " + toString()
						+ " - connection failed but no " + "exeption was thrown??? " + this,
						new Exception());
				return;
			}
			if (_debug_progress || _debug_summary)
			{
				Debug.log.out("BaseChannelHandler.connect() " + toString()
						+ " - connection opened to " + _host + ":" + _port);
			}
			_owner.channelConnected(_channel);
			// Only the rebind counter is cleared on success; the address attempt counter keeps its
			// value.
			_rebind_attempt = 0;
		}
		catch (BindException be)
		{
			handleBindException(be);
		}
		catch (ConnectException ce)
		{
			handleRemoteConnectionFailure(ce);
		}
		catch (NoRouteToHostException nrthe)
		{
			handleRemoteConnectionFailure(nrthe);
		}
		catch (IOException e)
		{
			if (_debug_connect_error)
			{
				Debug.log.out("BaseChannelHandler.connect() " + toString(), e);
			}
			handleFatalConnectionFailure(e);
		}
		finally
		{
			_last_event_NT = System.nanoTime();
		}
	}

	public final void read()
	{
		try
		{
			readImpl();
		}
		finally
		{
			_last_event_NT = System.nanoTime();
		}
	}
	
	/**
	 * A readable event that yields no new bytes after the timeout has run out counts as a timeout.
	 * The channel is closed at end of stream with a null cause, or on any IOException, and close
	 * decides whether the owner is told.
	 */
	private void readImpl()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.read() " + toString() + " - will try to read something.");
		}
		IOException read_exception = null;
		final int initial_bytes_read = _total_bytes_read;
		boolean isreadable = false;
		try
		{
			isreadable = readAndDeliver();
			if (isreadable && (initial_bytes_read == _total_bytes_read) && requiresForcedWakeupNow())
			{
				read_exception = new SocketTimeoutException();
			}
		}
		catch (IOException ex)
		{
			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.read() " + toString()
						+ "\n  exception reading input - closing.", ex);
			}
			read_exception = ex;
		}
		if ((!isreadable) || (read_exception != null))
		{
			close(read_exception);
		}
	}

	/**
	 * The optional IO listener sees the buffer before the owner consumes it through
	 * processInputBytes.
	 */
	protected void deliverBytesRead(ByteBuffer buffer)
	{
		if (_channel_io_listener != null)
		{
			_channel_io_listener.channelBytesRead(this, buffer);
		}
		_owner.processInputBytes(buffer);
	}

	/**
	 * Keeps reading while each read fills the runner's input buffer completely, since a full
	 * buffer suggests more data is waiting. Example: with 4096 bytes free and 5000 waiting, the
	 * first pass fills 4096 and loops, and the second reads 904 and stops. Returns false at end of
	 * stream or when the channel is not connected.
	 */
	protected boolean readAndDeliver()
	throws
	IOException
	{
		boolean keep_reading = false;
		do
		{
			final ByteBuffer input = _runner._buffers.getInputBuffer();
			if (!fillInputBuffer(input))
			{
				return false;
			}
			keep_reading = !input.hasRemaining();
			input.flip();
			if (input.hasRemaining())
			{
				deliverBytesRead(input);
			}
		} while (keep_reading);
		return true;
	}

	/**
	 * Returns false at end of stream or when there is no open, connected channel; a read of zero
	 * bytes still returns true and adds nothing to the total.
	 */
	protected final boolean fillInputBuffer(ByteBuffer input)
	throws IOException
	{
		if ((_channel != null) && _channel.isOpen() && _channel.isConnected())
		{
			final int bytes_read = _channel.read(input);
			if (bytes_read < 0)
			{
				// Channel closed by "server"
				return false;
			}
			try
			{
				// Raw listener exceptions are logged so that counting and delivery continue.
				_raw_data_listener.bytesReceived(this, bytes_read);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("BaseChannelHandler.fillInputBuffer() - exception notifying raw data transfer listener", re);
			}
			_total_bytes_read += bytes_read;

			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.fillInputBuffer() " + toString()
						+ " - # bytes read into buffer = " + bytes_read);
			}
			return true;
		}
		return false;
	}

	public void initateOutput()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.initateOutput() " + toString());
		}
		// Opens a channel if none is open. The flag then makes getInterestOps
		// request OP_WRITE.
		prepareConnection();
		_owner_has_more_data_to_write = true;
		_runner.requestService(this);
	}

	public void requestService()
	{
		_runner.requestService(this);
	}

	public void write()
	{
		if (_debug_progress)
		{
			Debug.log.out("BaseChannelHandler.write() " + toString() + " - will try to write something.");
		}
		try
		{
			writeImpl();
		}
		finally
		{
			_last_event_NT = System.nanoTime();
		}
	}

	/**
	 * Alternates between refilling the buffer from the owner and writing it, until nothing is left
	 * or the socket takes only part of a buffer. Example: 10000 bytes are queued and the socket
	 * takes 6000; since 6000 < 10000 the loop stops, and the 4000 left keep OP_WRITE requested and
	 * go out first on the next call.
	 */
	private void writeImpl()
	{
		int bytes_written_this_time = 0;
		while (true)
		{
			if (!haveMoreDataToWrite(_output_buffer))
			{
				// outputComplete is reported only when this call actually wrote bytes and the
				// owner has nothing more, so a write event with nothing to send does not fire it.
				if ((bytes_written_this_time > 0) && !_owner_has_more_data_to_write)
				{
					checkOutputCompletion();
				}
				if (_debug_progress)
				{
					Debug.log.out("BaseChannelHandler.write() " + toString() + " - done.");
				}
				return;
			}
			fillOutputBuffer(_output_buffer);
			final int bytes_to_write = _output_buffer.remaining();
			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.write() " + toString()
						+ " - have " + bytes_to_write + " bytes to write.");
			}
			final int bytes_written;
			// The channel may be gone or disconnected by the time the owner has supplied data;
			// close then decides on notification.
			if ((_channel == null) || !_channel.isConnected())
			{
				close(null);
				return;
			}
			try
			{
				bytes_written = _channel.write(_output_buffer);
				_total_bytes_written += bytes_written;
				bytes_written_this_time += bytes_written;
			}
			catch (IOException e)
			{
				if (_debug_progress)
				{
					Debug.log.out("BaseChannelHandler.write() " + toString()
							+ " - unable to write to server.");
				}
				close(e);
				return;
			}
			try
			{
				_raw_data_listener.bytesWritten(this, bytes_written);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("BaseChannelHandler.writeImpl() - exception from data listener", re);
			}
			if (_debug_progress)
			{
				Debug.log.out("BaseChannelHandler.write() " + toString()
						+ " wrote " + bytes_written + " bytes (of "
						+ bytes_to_write + " available)");
			}
			// A short write means the socket's send buffer is full, so the loop waits for the next
			// OP_WRITE.
			if (bytes_written < bytes_to_write)
			{
				if (_debug_progress)
				{
					Debug.log.out("BaseConnectionHandler.write() - must wait to complete");
				}
				break;
			}
		}
	}

	/**
	 * Hook for subclasses; by default it forwards straight to the owner.
	 */
	protected void checkOutputCompletion()
	{
		_owner.outputComplete();
	}

	protected boolean haveMoreDataToWrite(ByteBuffer buffer)
	{
		if (_owner_has_more_data_to_write
				|| buffer.hasRemaining())
		{
			return true;
		}
		return false;
	}

	/**
	 * Refills only after the previous contents are fully sent, so bytes keep their order. The
	 * owner fills the cleared buffer and its return value says whether more remain. The IO
	 * listener is told of the new bytes here, before the channel write, and only when the fill is
	 * not empty.
	 */
	protected void fillOutputBuffer(ByteBuffer buffer)
	{
		if (buffer.remaining() > 0)
		{
			return;
		}
		buffer.clear();
		_owner_has_more_data_to_write = _owner.getOutputBytes(buffer);
		buffer.flip();
		if ((_channel_io_listener != null) && (buffer.remaining() > 0))
		{
			_channel_io_listener.channelBytesWritten(this, buffer, buffer.remaining());
		}
	}

	/**
	 * Replaces the buffer with an empty one of the new size; unsent bytes in the old buffer are
	 * not carried over, so this should only be called once it is drained.
	 */
	protected ByteBuffer reallocateOutputBuffer(int new_buffer_size)
	{
		_output_buffer = ByteBuffer.allocate(new_buffer_size);
		_output_buffer.clear();
		_output_buffer.flip();
		return _output_buffer;
	}

	/**
	 * These totals survive reset and reconnection; only resetBytesWritten and resetBytesRead clear
	 * them.
	 */
	public int getBytesWritten()
	{
		return _total_bytes_written;
	}

	public void resetBytesWritten()
	{
		_total_bytes_written = 0;
	}

	public int getBytesRead()
	{
		return _total_bytes_read;
	}

	public void resetBytesRead()
	{
		_total_bytes_read = 0;
	}

	/**
	 * Get the time that has elapsed since the operating system was notified
	 * to initiate the open of this I/O channel. This value can remain
	 * constant for some period of time if a connection cannot be
	 * established.
	 * @return
	 *     Time, in the given unit, that has elapsed since the operating system
	 *     was notified to initiate the open of this I/O channel.
	 *     
	 * @see System#nanoTime()
	 */
	public long getTimeSinceChannelInitiation(TimeUnit unit)
	{
		// Before the first connect attempt the start time is 0, so the result is then just the raw
		// nanoTime reading converted to the unit.
		return unit.convert(System.nanoTime() - _channel_initiation_time,
				TimeUnit.NANOSECONDS);
	}

	/**
	 * The channel number tells apart handlers to the same host in logs; incoming handlers show the
	 * remote address until getHostname fills _host.
	 */
	public String toString()
	{
		if (_host != null)
		{
			return "#" + _channel_num + "-" + _host + ":" + _port;
		}
		return "#" + _channel_num + "-" + _remote_address + ":" + _port;
	}

	/**
	 * Created on the first add. The dispatcher's implementation becomes _channel_io_listener, so
	 * that field stays null, and listener calls are skipped, until a listener has been added.
	 */
	private MethodDispatcher _channel_io_listener_manger = null;
	private ChannelIOListener _channel_io_listener = null;
	public void addChannelIOListener(ChannelIOListener listener)
	{
		if (_channel_io_listener_manger == null)
		{
			_channel_io_listener_manger = new MethodDispatcher(ChannelIOListener.class);
			_channel_io_listener = (ChannelIOListener)MethodDispatcher.getImplementation(_channel_io_listener_manger);
		}
		_channel_io_listener_manger.addTarget(listener);
	}

	/**
	 * Removing a target never clears _channel_io_listener, so calls still go through the
	 * dispatcher after the last listener is removed.
	 */
	public void removeChannelIOListener(ChannelIOListener listener)
	{
		if (_channel_io_listener_manger != null)
		{
			_channel_io_listener_manger.removeTarget(listener);
		}
	}

	public final long getElapsedTimeSinceLastEventMs()
	{
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _last_event_NT);
	}

	/**
	 * Example: with a timeout of 5000 ms and the last event 1200 ms ago this gives 3800. It turns
	 * negative once overdue and has no meaning when the timeout is 0.
	 */
	public final long getMillisecondsUntilForcedWakeup()
	{
		return _timeout_ms - getElapsedTimeSinceLastEventMs();
	}

	/**
	 * A timeout of 0 (NO_TIMEOUT) or less disables forced wakeups.
	 */
	public final boolean mayRequireForceWakeup()
	{
		if (_timeout_ms > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * connect and readImpl use this to turn a stalled connect or an empty read into a
	 * SocketTimeoutException.
	 */
	public final boolean requiresForcedWakeupNow()
	{
		if (mayRequireForceWakeup() && (getMillisecondsUntilForcedWakeup() <= 0))
		{
			return true;
		}
		return false;
	}

	public final void setTimeoutMilliseconds(long millis)
	{
		_timeout_ms = millis;
	}

	public final long getTimeoutMilliseconds()
	{
		return _timeout_ms;
	}

	/**
	 * Restarts the inactivity clock without any I/O event.
	 */
	public final void resetTimeoutCounter()
	{
		_last_event_NT = System.nanoTime();
	}

	/**
	 * Frames dumpFields between a header and a footer of equal width: for a 5-letter class name
	 * the footer prints 5 dashes where the name stood.
	 */
	public void dumpState(PrintWriter out, int tabs)
	{
		final String name = this.getClass().getSimpleName();
		BaseLogger.tabOut(tabs, out);
		out.print("--- ");
		out.print(name);
		out.println(" ---");
		dumpFields(out, tabs);
		BaseLogger.tabOut(tabs, out);
		out.print("--- ");
		int dashes = name.length();
		while (dashes-- > 0)
		{
			out.print('-');
		}
		out.println(" ---");
	}

	/**
	 * Each operation letter is uppercase when getInterestOps sets it and lowercase otherwise;
	 * calling getInterestOps here also logs when progress debugging is on.
	 */
	protected void dumpFields(PrintWriter out, int tabs)
	{
		BaseLogger.tabOut(tabs, out);
		out.print("Destination: ");
		if (_host != null)
		{
			out.print(_host);
		}
		else
		{
			out.print(_remote_address);
		}
		out.print(':');
		out.print(_port);
		out.print(" rebind attempt=");
		out.println(_rebind_attempt);
		BaseLogger.tabOut(tabs, out);
		out.print("Connection OPs [");
		final int ops = getInterestOps();
		out.print(((ops & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) ? 'A' : 'a');
		out.print(((ops & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT) ? 'C' : 'c');
		out.print(((ops & SelectionKey.OP_READ) == SelectionKey.OP_READ) ? 'R' : 'r');
		out.print(((ops & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) ? 'W' : 'w');
		out.println(']');
		BaseLogger.tabOut(tabs, out);
		out.print("timeout=");
		out.print(_timeout_ms);
		out.print("ms, elapsed since event=");
		DateUtil.writeMeasuredNanoTime(System.nanoTime() - _last_event_NT, out);
		out.println();
		BaseLogger.tabOut(tabs, out);
		out.print("channel=");
		out.println(_channel);
		BaseLogger.tabOut(tabs, out);
		out.print("total bytes out=");
		out.print(_total_bytes_written);
		out.print(", more to write=");
		out.print(_owner_has_more_data_to_write);
		out.print(", buffer=");
		out.println(_output_buffer);
		BaseLogger.tabOut(tabs, out);
		out.print("total bytes in=");
		out.print(_total_bytes_read);
		out.print(", buffer=");
		out.println(_output_buffer);
	}

	/**
	 * Never null: the default no-op adapter lets the read and write paths call it without a check.
	 */
	public void setRawDataTransferListener(RawDataTransferListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}
		_raw_data_listener = listener;
	}

	/**
	 * Set the listener notified when a connection to one of the hostname's
	 * addresses is refused or not accepted and a connection to the next
	 * address for the hostname will be attempted (limited by 
	 * NetworkContext.getMaxIPConnectionAttemptsPerHostname()).
	 */
	public void setConnectionFeedbackListener(ConnectionFeedbackListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}
		_connection_feedback_listener = listener;
	}

	/**
	 * @return
	 *     Earlier set hostname, or inferred hostname based on connection 
	 *     endpoint (maybe). The later case can happen for incoming 
	 *     connections.
	 */
	public String getHostname()
	{
		// For incoming handlers, the remote address's host name, which may need a reverse DNS
		// lookup, is cached into _host and from then on also appears in toString and getEndPoint.
		if ((_host == null) && (_remote_address != null))
		{
			_host = _remote_address.getHostName();
		}
		return _host;
	}

	/**
	 * _channel is read once into a local so a concurrent close cannot null it between the check
	 * and its use. Returns null when there is no channel or the socket is not connected.
	 */
	public DirectConnectionEndPoint getEndPoint()
	{
		final SocketChannel channel = _channel;
		if (channel == null)
		{
			return null;
		}
		final SocketAddress address = channel.socket().getRemoteSocketAddress();
		if (address == null)
		{
			return null;
		}
		return new DirectConnectionEndPoint(_host, address);
	}

	// channel is NOT final...allow reopen after close for retries
	protected SocketChannel _channel = null;
	protected final IOChannelRunner _runner;
	protected final BaseChannelHandlerOwner _owner;
	protected final NetworkContext _context;
	private long _channel_initiation_time = 0;
	/**
	 * Unique per instance, starting at 1, and used only in log text.
	 */
	private final int _channel_num = NEXT_CHANNEL_NUM.incrementAndGet();
	/**
	 * Consecutive bind failures in the current sequence; handleBindException allows 10 retries.
	 */
	private int _rebind_attempt = 0;
	private HostnameRecord _hostname_record;
	private RecordType _hostname_record_type;
	/**
	 * Addresses that have failed in the current sequence, compared against the per-hostname limit.
	 */
	private int _ip_connection_attempt = 0;
	private ConnectionFeedbackListener _connection_feedback_listener = DefaultConnectionFeedbackListener.DEFAULT_INSTANCE;

	protected InetAddress _remote_address;
	protected String _host;
	protected final int _port;
	/**
	 * Kept in drained form between writes: the range from position to limit holds bytes still to
	 * send, and an empty range means it may be refilled.
	 */
	protected ByteBuffer _output_buffer = ByteBuffer.allocate(16665);
	private int _total_bytes_written = 0;
	private int _total_bytes_read = 0;
	/**
	 * In milliseconds; NO_TIMEOUT (0) disables the inactivity check.
	 */
	private long _timeout_ms = 0;
	/**
	 * Updated after every runner callback, and the timeout counts from here.
	 */
	private long _last_event_NT = System.nanoTime();
	private RawDataTransferListener _raw_data_listener = RawDataTransferAdapter.NO_OP_ADAPTER;

	public static final long NO_TIMEOUT = 0;

	/**
	 * Serializes bind/connect operations so that a particular bindpoint is
	 * not used by multiple threads at the same time.
	 */
	private static final Object BIND_LOCK = new Object();

	/**
	 * Read once when the class loads; public and non-final, so they can be changed at run time.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("BaseChannelHandler.progress");
	public static boolean _debug_summary = DebugProperties.getDebugState("BaseChannelHandler.summary");
	public static boolean _debug_connect_error = DebugProperties.getDebugState("BaseChannelHandler.connect_error");

	/**
	 * Shared by all instances; the atomic increment keeps numbers unique when handlers are created
	 * on several threads.
	 */
	private static final AtomicInteger NEXT_CHANNEL_NUM = new AtomicInteger();
}
