package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;

/**
 *
 *	Provides customized socket configuration for client side engine channels.
 *
 */
public class
EngineClientSocketFactory
	implements RMIClientSocketFactory, Serializable
{
	private static final long serialVersionUID = -1208817276786419879L;

	public EngineClientSocketFactory() {};

	@Override
	public Socket
	createSocket(String host, int port)
		throws IOException
	{
		try
		{
			final Socket socket = new Socket();
			
			int perf_pref_connect, perf_pref_latency, perf_pref_bandwth;
			int timeout;
			// Copies the settings under the same lock as the setters, so one socket never mixes
			// old and new values.
			synchronized(this) {
				perf_pref_connect = _perf_pref_connect;
				perf_pref_latency = _perf_pref_latency;
				perf_pref_bandwth = _perf_pref_bandwth;
				timeout 		  = _socket_timeout;
			}
			
			// Socket ignores performance preferences once it is connected, so this must come
			// before connect().
			socket.setPerformancePreferences(perf_pref_connect, 
											 perf_pref_latency, 
											 perf_pref_bandwth);

			
			// No connect timeout is passed, so this waits as long as the OS allows. The SO timeout
			// set below affects only reads.
			socket.connect(new InetSocketAddress(host, port));
			
			try
			{
				socket.setKeepAlive(true);
				socket.setTcpNoDelay(true);
				// A timeout of 0, the default, means reads block indefinitely.
				socket.setSoTimeout(timeout);
			}
			catch(final SocketException e)
			{
				// errors in setting the connectivity features are logged and otherwise ignored
				Debug.log.out("EngineClientSocketFactory - error setting socket connectivity features", e);
			}
			
			return(socket);
		}
		catch(IOException e)
		{
			// The flag only adds logging; the exception is always rethrown.
			if(_debug_rethrown_connection_errors)
			{
				Debug.log.out("EngineClientSocketFactory - unable to establish socket to "+host+":"+port, e);
			}
			throw e;
		}
	}

	/**
	 * Set the operating system network traffic performance preferences used when creating
	 * sockets produced by this factory.
	 * @param connect	Preference regarding the relative importance of low connect time (0 is highest)
	 * @param latency	Preference regarding the relative importance of low one-way network traffic
	 * 			 		times
	 * @param bandwidth	Preference regarding the relative importance of high traffic transmission
	 * 					rates (over time)
	 */
	public synchronized void
	setPerformancePreferences(int connect, int latency, int bandwidth)
	{
		_perf_pref_connect = connect;
		_perf_pref_latency = latency;
		_perf_pref_bandwth = bandwidth;
	}
	
	/**
	 * Returns the socket timeout in milliseconds.
	 */
	public synchronized int
	getSocketTimeout()
	{
		return(_socket_timeout);
	}
	
	/**
	 * Sets the socket timeout in milliseconds.
	 * @exception IllegalArgumentException Thrown if input timeout is less than zero.
	 */
	public synchronized void
	setSocketTimeoutMs(int timeoutMs)
	{
		// Zero is accepted and means no read timeout.
		if(timeoutMs < 0) throw new IllegalArgumentException(Integer.toString(timeoutMs));
		_socket_timeout = timeoutMs;
	}

	/**
	 * Sets the socket timeout to the nearest number of milliseconds defined
	 * by the input duration.
	 * @param timeout Maximum allowed timeout.
	 */
	public void
	setSocketTimeout(final Duration timeout)
	{
		// The narrowing cast keeps only the low 32 bits. A duration of 2^31 ms or more can turn
		// negative and be rejected, or wrap to a smaller value.
		setSocketTimeoutMs((int)timeout.toMilliSeconds());
	}


	/**
	 * Compares this to another socket factory, returning true only
	 * if the other object is also an instance of <code>EngineClientSocketFactory</code>
	 * and has identical configuration parameters.
	 * @param	obj Other object to compare.
	 * @return	If true, the two objects have the same performPreferences and socket
	 * 					timeout settings.
	 */
	public boolean
	equals(final Object obj)
	{
		// Equality by configuration lets RMI treat factories with identical settings as the same
		// endpoint. hashCode must stay consistent with this.
		if(obj == this) return(true);
		if(!(obj instanceof EngineClientSocketFactory)) return(false);
		EngineClientSocketFactory ecsf = (EngineClientSocketFactory)obj;
		return(    _socket_timeout 	== ecsf._socket_timeout
				&& _perf_pref_connect == ecsf._perf_pref_connect
				&& _perf_pref_latency == ecsf._perf_pref_latency
				&& _perf_pref_bandwth == ecsf._perf_pref_bandwth
				);
	}


	/**
	 * Returns a reasonable non-random hash code value.
	 * @return A hash code value generated from the performance preferences and socket timeout.
	 */
	public int
	hashCode()
	{
		// Different rotations place each field at different bit positions, so swapping values
		// between fields changes the hash. For example, a value of 1 contributes 4 as connect,
		// 0x40000000 as latency, 16 as bandwidth and 32 as timeout.
		return(   getClass().hashCode()
				^ Integer.rotateLeft(_perf_pref_connect, 2)
				^ Integer.rotateRight(_perf_pref_latency, 2)
				^ Integer.rotateLeft(_perf_pref_bandwth, 4)
				^ Integer.rotateLeft(_socket_timeout, 5) // for factories with only a timeout change
		);
	}


	/**
	 * All-zero defaults give equal preference weights and no read timeout.
	 */
	private int _perf_pref_connect 	= 0;
	private int _perf_pref_latency 	= 0;
	private int _perf_pref_bandwth	= 0;
	private int _socket_timeout     = 0;

	/**
	 *  If true, re-thrown socket connection or creations errors will result in
	 *  an amount of console output that helps diagnose potential connection
	 *  issues in production environments.
	 */
	public static boolean _debug_rethrown_connection_errors
										= DebugProperties.getDebugState("EngineClientSocketFactory.connection_errors");
}
