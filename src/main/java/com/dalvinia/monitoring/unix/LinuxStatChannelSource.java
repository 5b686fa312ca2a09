/*
 * Base for sources that read bytes from a channel and decode them into a character buffer that the
 * cache owns, then parse that text. Subclasses implement loadDataIntoContent to open _channel and
 * drive the read and decode helpers. storeCounterValues and pruneMissingCounters both take a fresh
 * content buffer, clear the transfer buffer, load, parse, and then drop the content and reset the
 * decoder on every path. The decoder and the transfer buffer come from the cache and are shared by
 * copies.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Properties;

public abstract class LinuxStatChannelSource<C extends ReadableByteChannel>
	extends ContentCounterParser implements LinuxStatSource
{
	protected final File _file;

	public LinuxStatChannelSource(IoDecoderCache cache, Properties props)
	{
		super("", props);

		// Without a File property _file stays null; LinuxStatProcess then passes null as the
		// working directory of its process.
		String filename = props.getProperty(FILENAME_KEY);
		if (filename != null)
			_file = new File(cache._working_directory, filename);
		else
			_file = null;
		
		_cache = cache;
		_decoder = _cache.getContentDecoder();
		_transfer_buffer = _cache.getTransferBuffer();
	}
	
	/**
	 * The copy shares the file, cache, decoder, transfer buffer and current channel with the
	 * original.
	 */
	protected LinuxStatChannelSource(LinuxStatChannelSource<C> copy)
	{
		super(copy);		

		_file = copy._file;
		_cache = copy._cache;
		_decoder = copy._decoder;
		_transfer_buffer = copy._transfer_buffer;
		_channel = copy._channel;
	}
	
	/**
	 * Decodes the pending bytes of the transfer buffer into the content buffer.
	 * 
	 * @throws CharacterCodingException
	 *             charsetDecoder's input content is not legal decoder's
	 *             charset
	 */
	protected final void decodeTransferBuffer() throws CharacterCodingException
	{
		decodeTransferBuffer(false);
	}
	
	/**
	 * flip exposes the bytes read so far. The loop repeats while the output overflows and stops on
	 * underflow. compact then keeps any partial multibyte sequence at the front for the next read.
	 * A done value of true tells the decoder that no more input follows.
	 */
	private void decodeTransferBuffer(boolean done) throws CharacterCodingException
	{
		CoderResult result;

		// Try full decoding
		_transfer_buffer.flip();
		do
		{
			result = _decoder.decode(_transfer_buffer, _content, done);
			handleResult(result);
		} while(!result.isUnderflow());
		
		_transfer_buffer.compact();
	}
	
	private void handleResult(CoderResult result) throws CharacterCodingException
	{		
		if (result.isOverflow())
		{
			// The decode or flush loop retries with the buffer the cache returns.
			_content = _cache.increaseContentBufferCapacity();
		}
		else if (result.isError())
		{
			result.throwException();
		}		
	}
	
	
	/**
	 * Must run after the last read: a final decode marked as end of input, then a flush, then a
	 * flip so the content can be read from its start.
	 */
	protected void finishDecode() throws CharacterCodingException
	{
		decodeTransferBuffer(true);
		
		CoderResult result;
		do
		{
			result = _decoder.flush(_content);
			handleResult(result);
		} while(!result.isUnderflow());
		
		_content.flip();
	}
	
	/**
	 * Reads sequentially until read returns -1. closeChannel always runs, and an exception from
	 * reading wins over one from closing.
	 */
	protected void processAndCloseChannel() throws IOException
	{		
		IOException thrown = null;		
		
		try
		{
			while (_channel.read(_transfer_buffer) >= 0)
			{			
				decodeTransferBuffer();
			}
			
			finishDecode();
		}
		catch (IOException ie)
		{
			thrown = ie;
		}
		finally
		{
			closeChannel(thrown);
		}
	}

	/**
	 * An error from close surfaces only when no earlier exception was passed in. _channel is
	 * nulled even on failure, so the next load opens a new channel.
	 */
	protected void closeChannel(IOException rethrow) throws IOException
	{
		// ....do this when done with file, since channel remains open
		// for obtaining position in file and used in fallback strategy
		try { _channel.close(); }
		catch (IOException ie) 
		{
			if (rethrow == null) rethrow = ie;
		}
		finally
		{
			_channel = null;
		}
		
		if (rethrow != null) throw rethrow;
	}

	protected abstract void loadDataIntoContent(boolean test) throws IOException;
	
	@Override
	public void storeCounterValues(LongBuffer results) throws PerformanceMonitorException
	{
		// Inactive sources do no I/O and leave the results buffer untouched.
		if (!isActive()) return;

		_content = _cache.getFreshContentBuffer();
		// Discards bytes left over from an earlier sample.
		_transfer_buffer.clear();
		
		try
		{
			loadDataIntoContent(false);
			process(_content, results);
		}
		catch(IOException ie)
		{
			throw new PerformanceMonitorException(ie);
		}
		finally
		{
			// Runs after success or failure, so the next call starts with no content and a reset
			// decoder.
			_content = null;
			_decoder.reset();
		}		
	}
	

	@Override
	public boolean pruneMissingCounters() throws PerformanceMonitorException
	{
		// Same setup as storeCounterValues, but loads with test set and checks patterns instead of
		// storing values.
		_content = _cache.getFreshContentBuffer();
		_transfer_buffer.clear();
		
		try
		{
			loadDataIntoContent(true);
			return pruneMissingPatterns(_content);
		}
		catch(IOException ie)
		{
			throw new PerformanceMonitorException(ie);
		}
		finally
		{
			_content = null;
			_decoder.reset();
		}		
	}

	
	protected C _channel = null;
	protected final ByteBuffer _transfer_buffer;
	private final CharsetDecoder _decoder;
	private CharBuffer _content = null;
	private final IoDecoderCache _cache;
	
	public static final String FILENAME_KEY = "File";
}
