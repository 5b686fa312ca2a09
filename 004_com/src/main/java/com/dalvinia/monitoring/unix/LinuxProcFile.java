/*
 * Reads a file under the cache's working directory into the decoded content buffer, in one of two
 * modes. In the first, one open channel is kept and reread from offset zero on each sample. In the
 * other, a channel is opened and closed for each sample. The ForceNewChannel property picks the
 * second mode from the start, and pruneMissingCounters switches to it when a first prune fails in
 * reuse mode.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

public class LinuxProcFile extends LinuxStatChannelSource<FileChannel>
{	
	public static final String FORCE_NEW_CHANNEL_KEY = "ForceNewChannel";
	
	
	public LinuxProcFile(IoDecoderCache cache, Properties props)
	{
		super(cache, props);
		// The superclass sets _file only when the File property is present, and this source has
		// nothing to read without it.
		if (_file == null)
			throw new IllegalArgumentException("File parameter must be specified");
		
		String newchannel = props.getProperty(FORCE_NEW_CHANNEL_KEY);
		// Boolean.parseBoolean returns false for null, so leaving the property out means the
		// channel is reused.
		_reuse_channel = !Boolean.parseBoolean(newchannel);
	}

	protected LinuxProcFile(LinuxProcFile copy)
	{
		super(copy);
		_reuse_channel = copy._reuse_channel;
	}

	@Override
	public LinuxProcFile cloneState()
	{
		return new LinuxProcFile(this);
	}
	

	/**
	 * Positional reads leave the channel's own position alone, so the same open channel rereads
	 * the file from the start on every sample. On IOException, closeChannel closes the channel and
	 * rethrows the exception.
	 */
	private void processReusableChannel() throws IOException
	{
		try
		{
			int rd;
			long position = 0;
			while ((rd=_channel.read(_transfer_buffer, position))>=0)
			{
				position += rd;
				decodeTransferBuffer();
			}
			finishDecode();
		}
		catch (IOException ie)
		{
			closeChannel(ie);
		}
	}
	
	@Override
	public boolean pruneMissingCounters() throws PerformanceMonitorException
	{
		// A file that does not exist reports missing counters without any read.
		if (!_file.exists())
			return true;
		
		try
		{
			return super.pruneMissingCounters();			
		}
		catch (PerformanceMonitorException pme)
		{
			if (!_reuse_channel)
				throw pme; // Fallback strategy did not help
			
			// The one retry uses a fresh channel, and the flag stays false, so every later sample
			// also opens and closes its channel.
			_reuse_channel = false;
			return super.pruneMissingCounters();
		}
	}
	
	@Override
	protected void loadDataIntoContent(boolean test) throws IOException
	{
		// The channel is null on first use and again after closeChannel.
		if (_channel == null || !_channel.isOpen())
		{
			_channel = new FileInputStream(_file).getChannel();
		}
				
		if (_reuse_channel)
		{
			processReusableChannel();			
		}
		else
		{
			processAndCloseChannel();
		}
	}
	
	
	private boolean _reuse_channel;
}
