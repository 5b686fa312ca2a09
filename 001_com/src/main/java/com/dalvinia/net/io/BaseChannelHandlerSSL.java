package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.vm.VmProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * <p>Processing of a single socket channel, optionally secured with an SSLEngine that wraps
 * outgoing data and unwraps incoming data.
 */
public class BaseChannelHandlerSSL extends BaseChannelHandler
{
	
	/**
	 * Create the handler for an outgoing connection.
	 * 
	 * @param context context for the handler we're initiating.
	 */
	public BaseChannelHandlerSSL(IOChannelRunner runner, String host, int port, NetworkContext context, BaseChannelHandlerOwner owner)
	{
		super(runner, host, port, context, owner);
	}

	/**
	 * Create an inbound connection
	 *
	 * @param channel  channel we're handling
	 */
	public BaseChannelHandlerSSL(IOChannelRunner runner, SocketChannel channel, BaseChannelHandlerOwner owner)
	{
		super(runner, channel, owner);
	}//end constructor


	/**
	 * Set the real destination host and port# for hostname mapping.
	 */
	public void setDestination(String host, int port)
	{
		_destination_host = host;
		_destination_port = port;
	}//end setDestination()


	/**
	 * Create the SSL engine for this channel.
	 *
	 * @param client_mode  whether the engine acts as the client side of the handshake.
	 */
	public void setSSLContext(SSLContext ssl_context, boolean client_mode)
	{
		if ( ssl_context == null )
		{
			//Just to make extending this class easier.
			return;
		}
		
		if ( _debug_progress )
		{
			Debug.log.out("BaseChannelHandlerSSL.setSSLContext() " + this + " existing engine = " + _ssl_engine);
		}
		
		// SNI is left off only when the context disables it while the VM has it enabled. Every
		// other case passes a peer host, so SNI depends on the VM setting.
		if ( _context != null && _context.getDisableSNI() && VmProperties.isSNIEnabled() )
		{
			//No peer host given, so no SNI is sent.
			_ssl_engine = ssl_context.createSSLEngine();
		}
		//If we asked for a mapped destination, then use that instead of the handler's own host and port.
		else if ( _destination_host == null )
		{
			_ssl_engine = ssl_context.createSSLEngine(_host, _port);
		}
		else
		{
			_ssl_engine = ssl_context.createSSLEngine(_destination_host, _destination_port);
		}

		// The mode must be set before the first wrap() or unwrap(), because SSLEngine fixes it
		// once the handshake starts.
		_ssl_engine.setUseClientMode(client_mode);
	}//end setSSLContext()


	public boolean isSecured()
	{
		// reset() drops the engine, so after a reconnect the handler is plain until
		// setSSLContext() is called again.
		return _ssl_engine != null;
	}//end isSecured()


	 /**
	 * Reset the channel, prior to reconnecting it.
	 */
	@Override
	protected void reset()
	{
		super.reset();

		if ( _debug_progress )
		{
			Debug.log.out("BaseChannelHandlerSSL.reset() " + this);
		}
		_last_result = null;
		if ( _unencoded_outgoing_buffer == null )
		{
			// Created once, sized from the output buffer's capacity at the first reset.
			_unencoded_outgoing_buffer = ByteBuffer.allocate(_output_buffer.capacity());
		}
		
		//Leave the buffer empty so no unencoded data appears to be pending.
		_unencoded_outgoing_buffer.clear();
		// clear() followed by flip() leaves position 0 and limit 0: read mode with nothing to
		// read, which fillOutputBuffer() and haveMoreDataToWrite() expect.
		_unencoded_outgoing_buffer.flip();

		_existing_encrypted_input = null;
		_ssl_engine = null;
		_is_handshaking = false;
	}//end reset()


	/**
	 * Identify ourselves as being in the CONNECT state.
	 */
	@Override
	public void connect()
	{
		super.connect();

		//The SSL handshake follows the connection.
		_is_handshaking = true;
	}//end connect()
	

	@Override
	public int getInterestOps()
	{
		if ( _channel == null || _ssl_engine == null )
		{
			return super.getInterestOps();
		}

		int ops = 0;

		if ( _channel.isConnectionPending() )
		{
			ops = SelectionKey.OP_CONNECT;
		}
		else if ( _is_handshaking )
		{
			// Before any wrap() or unwrap() has run, ask for a write so that fillOutputBuffer()
			// starts the handshake.
			if ( _last_result == null )
			{
				ops = SelectionKey.OP_WRITE;
			}
			else
			{
				SSLEngineResult.HandshakeStatus handshake = _last_result.getHandshakeStatus();
				
				if ( handshake == SSLEngineResult.HandshakeStatus.NEED_UNWRAP )
				{
					ops = SelectionKey.OP_READ;
				}
				
				if ( handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP )
				{
					ops = SelectionKey.OP_WRITE;
				}
			}
		}
		
		// NEED_TASK and FINISHED leave ops at 0 and fall through to the pending-data check.
		if ( ops == 0 )
		{
			if ( _unencoded_outgoing_buffer.remaining() > 0 )
			{
				ops = SelectionKey.OP_WRITE;
			}
			else
			{
				return super.getInterestOps();
			}
		}
		
		if ( _debug_progress )
		{
			Debug.log.out("BaseChannelHandlerSSL.getInterestOps() " + this + " ops=" + ops + ":" + IOChannelRunner.OP_DESCRIPTOR[ops]);
		}
		return ops;
	}//end getInterestOps()


	/**
	 * Keeps at most one buffer. The caller passes it in read mode, and it is stored compacted in
	 * write mode with the leftover bytes at the front.
	 */
	private void rememberInput(ByteBuffer encrypted_input)
	{
		if ( _existing_encrypted_input != null )
		{
			throw new IllegalStateException("Existing input already retained");
		}
		
		if ( _debug_progress )
		{
			Debug.log.out("BaseChannelHandlerSSL.rememberInput - asked to retain " + encrypted_input.remaining() + " bytes");
		}
		
		// For example, a 6144-byte buffer with a 16000-byte packet size is retained at 16000.
		int cachesize = encrypted_input.capacity();
		
		if ( _ssl_engine != null )
		{
			//The retained buffer must be able to hold at least one full packet.
			cachesize = Math.max(cachesize, _ssl_engine.getSession().getPacketBufferSize());
		}

		//All done with this input buffer.  We don't have enough bytes in the
		//encoded input to even start decoding, but we can hang onto it for next time.
		_runner._buffers.isolateInputBuffer(encrypted_input, cachesize);
		
		//Don't want to report hasReamining() prematurely!
		encrypted_input.compact();
		
		_existing_encrypted_input = encrypted_input;
	}//end rememberInput()


	/**
	 * Returns a buffer in write mode, holding any retained bytes ahead of the position, and clears
	 * the retained reference so rememberInput() may run again.
	 */
	private ByteBuffer getEncryptedInputBuffer()
	{
		ByteBuffer input = _runner._buffers.getInputBuffer();
	
		if ( _existing_encrypted_input != null )
		{
			// In write mode, remaining space means more socket bytes can be appended directly.
			if ( _existing_encrypted_input.hasRemaining() )
			{
				if ( _debug_progress )
				{
					Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this + " - reusing remembered buffer " + _existing_encrypted_input);
				}
				input = _existing_encrypted_input;
			}
			else
			{
				// The remembered buffer is full; flip it to read mode so it can be copied.
				_existing_encrypted_input.flip();
				
				if ( _debug_progress )
				{
					Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this + " - filling input buffer with " + _existing_encrypted_input.remaining() + " rememebered bytes");
				}
				
				//The remembered buffer is full; copy its bytes into the fresh input buffer.
				input.put(_existing_encrypted_input);
			}
			_existing_encrypted_input = null;
		}

		return input;
	}//end getEncryptedInputBuffer()


	/**
	 * Shrink the input limit if we're close to the end of an even multiple of the expected SSLSession
	 * packet size.
	 * 
	 * @return the input buffer
	 */
	private ByteBuffer trimForRead(ByteBuffer input)
	{
		int packetsize = _ssl_engine.getSession().getPacketBufferSize();

		//This shouldn't happen.
		if ( packetsize <= 0 )
		{
			return input;
		}

		// Example: a capacity of 20000 and a packet size of 16000 give trim_to 4000. If more than
		// 4000 bytes of room are left, the limit becomes 16000. The check keeps the new limit at
		// or above the position. A capacity below one packet always grows.
		int read_boundary = input.capacity();
		
		//We now expect the data in our buffer to be an even multiple of the packet size.  We'll read
		//up through that point and process as much data as we can.  This may mean that we'll have leftover
		//bytes.  We'll hang on to those for later.
		int trim_to = read_boundary % packetsize;
		if ( trim_to < input.remaining() )
		{
			input.limit(read_boundary - trim_to);
		}
		//Not enough room left; grow the buffer instead.
		else
		{
			input = growInputBuffer(input);
		}
		
		return input;
	}//end trimForRead()


	//The input buffer size isn't proving to be big enough.
	private ByteBuffer growInputBuffer(ByteBuffer input)
	{
		//Grow to the next multiple of the packet size.
		int packetsize = _ssl_engine.getSession().getPacketBufferSize();
		// Always strictly larger. For a 16000 packet size, 6144 becomes 16000 and 16000 becomes
		// 32000.
		int more_input_size = (input.capacity() / packetsize + 1) * packetsize;

		// expandInputBuffer() flips the source, so input must be in write mode here. The result is
		// the cache's buffer, in write mode after the copied bytes.
		input = _runner._buffers.expandInputBuffer(input, more_input_size);
		
		return input;
	}//end growInputBuffer()


	@Override
	protected boolean readAndDeliver() throws IOException
	{
		if ( _channel == null || _ssl_engine == null )
		{
			return super.readAndDeliver();
		}

		boolean keepopen = true;
		boolean check_for_more_input;

		// At the top of each pass the buffer is in write mode. It is flipped for unwrap() and
		// compacted again at the end of the pass.
		ByteBuffer encrypted_input = getEncryptedInputBuffer();
		SSLEngineResult result;
	
		do
		{
			//Ignore previous.
			check_for_more_input = false;
			
			//Shrink limit to an even packet multiple.  If we're down to the last packet's worth
			//of data in that buffer, then figure it's time to grow the input buffer.
			encrypted_input = trimForRead(encrypted_input);
			
			if ( keepopen )
			{
				// Once the socket reports closed, stop reading but keep unwrapping what is already
				// buffered.
				keepopen = fillInputBuffer(encrypted_input);
	
				//We filled the input buffer completely, so there may be more to read.
				if ( !encrypted_input.hasRemaining() )
				{
					check_for_more_input = true;
				}
			}
			
			encrypted_input.flip();
			
			//All of the remaining bytes are encrypted data that is ready to be decrypted and delivered.
			if ( _debug_progress )
			{
				Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - " + encrypted_input.remaining() + " bytes ready to be unwrapped.");
			}
			result = unwrapBytes(encrypted_input);

			//This can happen if, when we deliver decrypted bytes, that causes the client
			//to finish with us.
			if ( _channel == null )
			{
				if ( _debug_progress && encrypted_input.hasRemaining() )
				{
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() - channel closed after decrypted " +
						"input was delivered with " + encrypted_input.remaining() + " encrypted bytes waiting to be delivered");
				}
				return false;
			}

			switch( result.getStatus() )
			{
				case OK:
					// Leftover bytes may hold further records, so unwrap again.
					check_for_more_input |= encrypted_input.hasRemaining();
					break;

				case BUFFER_OVERFLOW:
					//The way I see it, this shouldn't happen for unwrapBytes() if getApplicationBufferSize() is right.
					_runner._buffers.expandDecryptedInputSize(_ssl_engine.getSession());
					check_for_more_input = true;
					break;

				case BUFFER_UNDERFLOW:
					//Only make a fruitless attempt to getEncryptedInputBuffer()
					//if we have reason to believe we'll get something from calling fillInputBuffer()!
					if ( check_for_more_input )
					{
						//Make room for more bytes to be read from the socket.
						encrypted_input.compact();
						
						// The buffer is already compacted, so the continue goes straight to the
						// loop test (true here) and skips the compact at the end of the pass.
						encrypted_input = growInputBuffer(encrypted_input);
						
						//The buffer underflow was caused by not having enough data to process.
						//Nothing bad happened.  The next attempt is likely to succeed when we
						//get the bytes we need from the socket.
						continue;
					}
					// No more socket data is expected; the partial record is retained after the
					// loop.
					break;

				case CLOSED:
					// Bytes after the engine closed are delivered as received, and the base class
					// carries on reading without SSL.
					if ( encrypted_input.hasRemaining() )
					{
						deliverBytesRead(encrypted_input);
					}
					if ( keepopen )
					{
						keepopen = super.readAndDeliver();
					}
					return keepopen;

				default:
					break;
			}
	
			//Now handle the handshaking business and managing potential multi-step handshake protocol.
			switch ( result.getHandshakeStatus() )
			{
				case NEED_TASK:
					_is_handshaking = true;

					// Delegated tasks run inline on this thread, which holds up the runner until
					// they finish.
					int tasks_run = 0;
					Runnable task;
					while ((task = _ssl_engine.getDelegatedTask()) != null)
					{
						task.run();
						tasks_run++;
					}

					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - handshaking: ran " + tasks_run + " external tasks.");
					}
					
					//After running the tasks, look for more input if the channel is still open.
					check_for_more_input |= keepopen;
					break;

				case NEED_WRAP:
					//Outgoing handshake data is wrapped by fillOutputBuffer() during write().
					_is_handshaking = true;
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - handshaking: need wrap");
					}
					// Stop reading; getInterestOps() now asks for OP_WRITE so fillOutputBuffer()
					// can wrap the reply.
					check_for_more_input = false;
					break;

				case NEED_UNWRAP:
					_is_handshaking = true;

					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - handshaking: need to unwrap more data.");
					}
					break;
					
				// Falls through so the flag is cleared as for NOT_HANDSHAKING.
				case FINISHED:
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + " - handshake finished.");
					}
					
				case NOT_HANDSHAKING:
					_is_handshaking = false;
					break;

				default:
					break;
			}//switch()

			encrypted_input.compact();
		}
		while (check_for_more_input);

		if ( keepopen )
		{
			//Retain any bytes that couldn't be unwrapped yet.
			encrypted_input.flip();
			// rememberInput() needs the buffer in read mode and compacts it itself.
			if ( encrypted_input.hasRemaining() )
			{
				rememberInput(encrypted_input);
			}
		}
		else
		{
			//Indicate that we're done processing new inputs.
			if ( _context == null || _context.willUseStrictSSLSecurityChecks() )
			{
				_ssl_engine.closeInbound();
			}
		}

		return keepopen;
	}//end readAndDeliver()


	/**
	 * Call SSLEngine.unwrap() and deliver any decrypted bytes.
	 * @throws SSLException 
	 */
	private SSLEngineResult unwrapBytes(ByteBuffer encrypted_input) throws SSLException
	{
		SSLEngineResult result;

		//Remembered for the log message.
		int bytes_to_process = encrypted_input.remaining();

		// The shared decrypted buffer is cleared on every call. Its contents are delivered before
		// returning, so nothing is kept in it between calls.
		ByteBuffer decrypted_input = _runner._buffers.getDecryptedInputBuffer(_ssl_engine.getSession());

		result = _ssl_engine.unwrap(encrypted_input, decrypted_input);
		// getInterestOps(), write() and haveMoreDataToWrite() decide from this result.
		_last_result = result;

		if ( _debug_progress )
		{
			Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + " - unwrapped " + result.bytesConsumed() + " of " + bytes_to_process + " bytes.");
			Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + " - status = " + String.valueOf(result).replace('\n', ','));
		}
		
		//Make the decrypted_input instance ready for reading.

		decrypted_input.flip();

		if ( decrypted_input.hasRemaining() )
		{
			deliverBytesRead(decrypted_input);
		}

		return result;
	}//end unwrapBytes()


	/**
	 * After writing, read any retained encrypted input while still handshaking.
	 */
	@Override
	public void write()
	{
		super.write();
		
		if ( _channel == null
			|| _last_result == null
			|| _last_result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
			|| _existing_encrypted_input == null )
		{
			return;
		}

		//Retained encrypted input needs a read() to be unwrapped; the selector may not ask for one.
		read();
	}//end write()
	

	/**
	 * Wrap pending outgoing data, or handshake data, into the output buffer.
	 */
	@Override
	protected void fillOutputBuffer(ByteBuffer output_buffer)
	{
		//Don't bother to SSL wrap the request
		if ( _ssl_engine == null )
		{
			super.fillOutputBuffer(output_buffer);
			return;
		}

		SSLEngineResult.HandshakeStatus handshake_status;
		SSLEngineResult.Status status;

		//Don't overwrite encrypted bytes that are still waiting to be written.
		if ( output_buffer.hasRemaining() )
		{
			return;
		}

		if ( !_unencoded_outgoing_buffer.hasRemaining() )
		{
			super.fillOutputBuffer(_unencoded_outgoing_buffer);
		}

		int bytes_to_process;

		//Keep wrapping while there is unencoded data, or the handshake needs a wrap().
		while ( _unencoded_outgoing_buffer.hasRemaining()
			|| (_last_result != null
				&& _last_result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) )
		{
			//Make sure there's room in output buffer
			output_buffer.clear();

			bytes_to_process = _unencoded_outgoing_buffer.remaining();

			try
			{
				_last_result = _ssl_engine.wrap(_unencoded_outgoing_buffer, output_buffer);
			}
			catch (SSLException e)
			{
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer()", e);
				close(null);
				return;
			}

			output_buffer.flip();
			if ( _debug_progress )
			{
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - Wrapped " + _last_result.bytesConsumed() + " of " + bytes_to_process + " bytes.");
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - " + output_buffer.remaining() + " bytes ready in the output buffer.");
			}

			handshake_status = _last_result.getHandshakeStatus();
			switch ( handshake_status )
			{
				case NEED_UNWRAP:
					_is_handshaking = true;
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - need unwrap");
					}
					break;

				case NEED_WRAP:
					_is_handshaking = true;
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - need wrap");
					}
					break;
					
				case NEED_TASK:
					Runnable task;
					_is_handshaking = true;
					while ((task = _ssl_engine.getDelegatedTask()) != null)
					{
						if ( _debug_progress )
						{
							Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - running external task");
						}
						task.run();
					}
					break;
					
				case FINISHED:
					_is_handshaking = false;
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - handshake finished");
					}
					// The wrapped bytes are already flipped and ready to send; the status check is
					// skipped.
					return;

				case NOT_HANDSHAKING:
					break;

				default:
					break;
			}

	
			status = _last_result.getStatus();
	
			switch( status )
			{
				case OK:
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - OK");
					}
					return;
	
				case BUFFER_OVERFLOW:
					int packet_size = _ssl_engine.getSession().getPacketBufferSize();
					// Grow to the next packet multiple. With a 16000 packet size, 16000 becomes
					// 32000.
					int newsize = (output_buffer.capacity() / packet_size + 1) * packet_size;
					int oldsize = _output_buffer.capacity();

					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - BUFFER_OVERFLOW - increasing output_buffer size from " + oldsize + " to " + newsize + " bytes.");
					}
					// The retry wraps into the new buffer.
					output_buffer = reallocateOutputBuffer(newsize);
					break;

				case BUFFER_UNDERFLOW:
				default:
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - unexpected " + status + " result!");
					return;

				case CLOSED:
					//The engine is closed, so close the channel.
					if ( _debug_progress )
					{
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - closed!");
					}
					close(null);
					return;
			}//switch()
		}//while()
	}//end fillOutputBuffer()


	/**
	 * Output is only complete once all unencoded data has been wrapped.
	 */
	@Override
	protected void checkOutputCompletion()
	{
		if ( !_unencoded_outgoing_buffer.hasRemaining() )
		{
			super.checkOutputCompletion();
		}
	}//end checkOutputCompletion()


	@Override
	protected boolean haveMoreDataToWrite(ByteBuffer buffer)
	{
		//Encrypted bytes are still waiting to be written.
		if ( buffer.hasRemaining() )
		{
			return true;
		}

		if (_last_result != null)
		{
			SSLEngineResult.HandshakeStatus handshake = _last_result.getHandshakeStatus();
	
			// Pending application data waits until the peer's handshake reply has been unwrapped.
			if ( handshake == SSLEngineResult.HandshakeStatus.NEED_UNWRAP )
			{
				//All done with this write.  Don't kill it.
				return false;
			}

			if ( handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP )
			{
				//More data needs to be wrap()'d into the buffer before we can start to try
				//to write it.
				return true;
			}
		}
		
		//unencoded data remaining to be wrap'd into the buffer
		if ( _unencoded_outgoing_buffer.hasRemaining() )
		{
			return true;
		}
		
		return super.haveMoreDataToWrite(buffer);
	}//end haveMoreDataToWrite()


	@Override
	protected void dumpFields(PrintWriter out, int tabs)
	{
		super.dumpFields(out, tabs);

		BaseLogger.tabOut(tabs, out);
		out.print("Secure connection to ");
		out.print(_destination_host);
		out.print(": ");
		out.println(_destination_port);
		BaseLogger.tabOut(tabs, out);
		out.print("SSLEngine: ");
		out.print(_ssl_engine);
		out.print(", last result=");
		out.print(_last_result);
		out.print(", handshaking=");
		out.println(_is_handshaking);
		BaseLogger.tabOut(tabs, out);
		out.print("Unencoded outgoing buffer: ");
		out.println(_unencoded_outgoing_buffer);
	}//end dumpFields()
	
	
	private boolean _is_handshaking = false;

	
	private SSLEngine _ssl_engine;
	/**
	 * Null until the engine first runs, and again after reset().
	 */
	private SSLEngineResult _last_result;
	private ByteBuffer _unencoded_outgoing_buffer;
	
	//Encrypted input retained for the next read.
	private ByteBuffer _existing_encrypted_input = null;
	
	//Mapped destination, if one was set.
	private String _destination_host = null;
	/**
	 * Only a null host counts as unset; the port alone is never checked.
	 */
	private int _destination_port = -1;
}//end class BaseChannelHandlerSSL
