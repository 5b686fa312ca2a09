/*
 * Runs a command and reads its standard output as the content to parse, using the File property,
 * if given, as the working directory. Each load starts a new process and closes its output channel
 * after decoding. Optionally, stderr is copied to System.err, and a background thread waits for
 * the process and records its exit code in a volatile field, which pruneMissingCounters consults.
 */
package com.dalvinia.monitoring.unix;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Properties;
import java.util.StringTokenizer;

class LinuxStatProcess extends LinuxStatChannelSource<ReadableByteChannel>
{
	public LinuxStatProcess(IoDecoderCache cache, Properties props)
	{
		super(cache, props);

		// Splits on whitespace with no quoting, so "cmd -a 5" becomes the three arguments cmd, -a
		// and 5.
		StringTokenizer st = new StringTokenizer(props.getProperty(COMMAND_KEY));		
		_args = new String[st.countTokens()];
		int i=0;
		while(st.hasMoreTokens())
		{
			_args[i] = st.nextToken();
			i++;
		}

		_async_check_exit = Boolean.parseBoolean(props.getProperty(CHECK_EXIT_KEY));
		_async_xfer_errors = Boolean.parseBoolean(props.getProperty(ROUTE_ERRORS_KEY));
	}
	
	
	protected LinuxStatProcess(LinuxStatProcess copy)
	{
		super(copy);
		_args = copy._args;
		_async_check_exit = copy._async_check_exit;
		_async_xfer_errors = copy._async_xfer_errors;
	}

	@Override
	public LinuxStatProcess cloneState()
	{
		return new LinuxStatProcess(this);
	}

	private void openProcessInput(boolean test) throws IOException
	{
		// A null _file makes the process inherit the current working directory.
		final Process p = Runtime.getRuntime().exec(_args, null, _file);
		if (_async_xfer_errors)
		{
			// Transfer errorstream to stderr to avoid hangups.. 
			StreamUtils.asyncTransfer(p.getErrorStream(), System.err, 512, false);
		}
		
		// Reset before each run; the watcher thread overwrites it later, asynchronously.
		_last_exit_code = 0;
		
		// In test mode the watcher always starts, so pruning can see a failed exit.
		if (_async_check_exit | test)
		{
			Thread checkexit = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						int result = p.waitFor();
						if (result != 0)
						{
							Debug.log.out("LinuxStatProcess "
									+ StringUtils.printArray(_args, " ")
									+ " abnormal exit code: " + result);
						}
						_last_exit_code = result;
					}
					catch (InterruptedException ie)
					{
						Debug.log.out("LinuxStatProcess: interrupted while waiting for process completion", ie);
						// -1 marks an interrupted wait, which pruning also treats as a failure.
						_last_exit_code = -1;
					}							
				}				
			});
			
			checkexit.setPriority(Thread.MIN_PRIORITY+1);
			// Copies the caller's daemon status, so a daemon caller never leaves a non-daemon
			// watcher behind.
			checkexit.setDaemon(Thread.currentThread().isDaemon());
			checkexit.start();
		}

		this._channel = Channels.newChannel(p.getInputStream());
	}
	
	@Override
	protected void loadDataIntoContent(boolean test) throws IOException
	{
		openProcessInput(test);
		processAndCloseChannel();
	}	
	
	@Override
	public boolean pruneMissingCounters() throws PerformanceMonitorException
	{
		// When parsing found every pattern, yield gives the watcher a chance to record a nonzero
		// exit code, which then counts as missing counters. Nothing ensures the watcher has
		// finished first.
		boolean result = super.pruneMissingCounters();
		if (!result)
		{
			Thread.yield();
			result |= _last_exit_code != 0;	
		}
		return result;
	}
	
	/**
	 * volatile so that a code written by the watcher thread is visible to the thread that prunes.
	 */
	volatile int _last_exit_code = 0;
	
	public static final String COMMAND_KEY = "Command";
	public static final String CHECK_EXIT_KEY = "CheckExit";
	public static final String ROUTE_ERRORS_KEY = "RouteErrors";
	
	protected final String[] _args;
	private final boolean _async_check_exit;
	private final boolean _async_xfer_errors;
}
