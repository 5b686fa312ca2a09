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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Adds TLS to BaseChannelHandler through an SSLEngine. While _ssl_engine is null every override
 * falls back to the base class, so the handler stays plaintext until setSSLContext() creates an
 * engine. Outgoing plaintext is staged in _unencoded_outgoing_buffer and wrapped into the output
 * buffer. Encrypted bytes left over from an incomplete record are kept in
 * _existing_encrypted_input between reads.
 */
public class BaseChannelHandlerSSL extends BaseChannelHandler
{
    private boolean _is_handshaking = false;
    private String _destination_host = null;
    private int _destination_port = -1;
    private SSLEngine _ssl_engine;
    private SSLEngineResult _last_result;
    private ByteBuffer _unencoded_outgoing_buffer,
        _existing_encrypted_input       = null;
    
    public BaseChannelHandlerSSL(
        IOChannelRunner runner, String host, int port,
        NetworkContext context,
        BaseChannelHandlerOwner owner)
    {
        super(runner, host, port, context, owner);
    }
    public BaseChannelHandlerSSL(
        IOChannelRunner runner, SocketChannel channel,
        BaseChannelHandlerOwner owner)
    {
        super(runner, channel, owner);
    }
    
    /**
     * This only has an effect if called before setSSLContext(), because the engine reads the
     * destination when it is created. reset() keeps these values.
     */
    public void setDestination(String host, int port)
    {
        _destination_host = host;
        _destination_port = port;
    }

    public void setSSLContext(SSLContext ssl_context, boolean client)
    {
        // A null context leaves any existing engine, or the lack of one, unchanged.
        if (ssl_context == null)
            return;
        if (_debug_progress)
            Debug.log.out("BaseChannelHandlerSSL.setSSLContext() " + this +
                          " existing engine = " + _ssl_engine);
        // If the context disables SNI while the VM has it enabled, the engine is created without a
        // peer host, so no server name is offered. Otherwise a host given to setDestination()
        // takes precedence over the connection's own host and port.
        if ((_context != null) && (_context.getDisableSNI()) &&
            VmProperties.isSNIEnabled())
            _ssl_engine = ssl_context.createSSLEngine();
        else if (_destination_host == null)
            _ssl_engine = ssl_context.createSSLEngine(_host, _port);
        else
            _ssl_engine = ssl_context.createSSLEngine(
                _destination_host, _destination_port);
        _ssl_engine.setUseClientMode(client);
        
        try
        {
            String[] supported = _ssl_engine.getSupportedProtocols();
            List<String> enabled = new ArrayList<>();
            if (_debug_progress)
            {
                Debug.log.out("BaseChannelHandlerSSL: Supported protocols: " + 
                    Arrays.toString(supported));
            }
            
            // Enable TLS protocols (exclude SSL)
            for (String protocol : supported)
            {
                // Only names starting with "TLSv" are kept.
                if (protocol.startsWith("TLSv"))
                    enabled.add(protocol);
            }
            
            if (enabled.isEmpty())
            {
                Debug.log.out(
                    "BaseChannelHandlerSSL: WARNING - No TLS protocols found, " +
                    "using all available protocols");
                for (String protocol : supported)
                {
                    // In the fallback, SSLv2Hello and SSLv3 are still excluded.
                    if (!(protocol.equals("SSLv2Hello") || protocol.equals("SSLv3")))
                        enabled.add(protocol);
                }
            }
            
            // If the list is empty, the engine keeps its own default protocols.
            if (!enabled.isEmpty())
            {
                _ssl_engine.setEnabledProtocols(enabled.toArray(new String[0]));
                if (_debug_progress)
                {
                    Debug.log.out(
                        "BaseChannelHandlerSSL: Enabled protocols: " + enabled);
                }
            }
            else
                Debug.log.out("BaseChannelHandlerSSL: WARNING - No suitable TLS protocols found!");
        }
        catch (Exception e)
        {
            // Configuration failures are logged and not thrown, so the engine stays usable with
            // its defaults.
            Debug.log.out("BaseChannelHandlerSSL: Failed to configure SSL protocols", e);
        }
    }

    /**
     * This is false after reset() until setSSLContext() creates a new engine.
     */
    public boolean isSecured()
    {
        if (_ssl_engine != null)
            return true;
        else
            return false;
    }
    
    @Override
    protected void reset()
    {
        super.reset();
        if (_debug_progress)
            Debug.log.out("BaseChannelHandlerSSL.reset() " + toString());
        _last_result = null;
        
        // Allocated once at the output buffer's capacity and reused across resets.
        if (_unencoded_outgoing_buffer == null)
            _unencoded_outgoing_buffer = ByteBuffer.allocate(
                _output_buffer.capacity());
        // Clear followed by flip leaves position and limit at 0. The buffer is kept in read mode
        // and reads as empty, so fillOutputBuffer() refills it first.
        _unencoded_outgoing_buffer.clear();
        _unencoded_outgoing_buffer.flip();
        // Release any retained encrypted input.
        _existing_encrypted_input = null;  
        
        // The engine is dropped on reset. setSSLContext() must run again before traffic is
        // encrypted.
        _ssl_engine = null;
        _is_handshaking = false;
    }
    
    @Override
    public void connect()
    {
        super.connect();
        // Marks the handshake as pending. With no result yet, getInterestOps() asks for OP_WRITE
        // so the first wrap produces the opening handshake message.
        _is_handshaking = true;
    }

    @Override
    public int getInterestOps()
    {
        if ((_channel == null) || (_ssl_engine == null))
            return super.getInterestOps();

        int ops = 0;
        if (_channel.isConnectionPending())
            ops = SelectionKey.OP_CONNECT;            
        // If we're negotiating with the peer and are waiting
        // for the next step
        else if (_is_handshaking)
        {
            if (_last_result == null)
                ops = SelectionKey.OP_WRITE;
            else
            {
                SSLEngineResult.HandshakeStatus result =
                    _last_result.getHandshakeStatus();
                // If we need to unwrap but don't have anything to unwrap yet,
                // wait for OP_READ.
                if (result == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                    ops = SelectionKey.OP_READ;
                // If we need to wrap but have nothing to do, wait for OP_WRITE.
                if (result == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                    ops = SelectionKey.OP_WRITE;
            }
        }
        // This is also reached while handshaking when the status is NEED_TASK or FINISHED.
        if (ops == 0)
        {
            // If there's more data to be sent out, wait for write opportunity.
            if (_unencoded_outgoing_buffer.remaining() > 0)
                ops = SelectionKey.OP_WRITE;
            else
                // Nothing special, just use what's inherited from Base class
                return super.getInterestOps();  // <--- Exit here.
        }
        if (_debug_progress)
        {
            Debug.log.out("BaseChannelHandlerSSL.getInterestOps() " + toString() +
                " ops=" + ops + ":" + IOChannelRunner.OP_DESCRIPTOR[ops]);
        }
        
        return ops;
    }

    private void rememberInput(ByteBuffer encrypted_input)
    {
        // Only one buffer is retained at a time. getEncryptedInputBuffer() releases it.
        if (_existing_encrypted_input != null)
            throw new IllegalStateException("Existing input already retained");
        if (_debug_progress)
            Debug.log.out("BaseChannelHandlerSSL.rememberInput - asked to retain " + 
                          encrypted_input.remaining() + " bytes");
        
        // The retained buffer is at least one packet buffer in size, so the rest of a partial
        // record can be appended to it.
        int cachesize = encrypted_input.capacity();
        if (_ssl_engine != null)
            cachesize = Math.max(cachesize,
                _ssl_engine.getSession().getPacketBufferSize());
        _runner._buffers.isolateInputBuffer(encrypted_input, cachesize);
        // Compact moves the unconsumed bytes to the front and leaves the buffer in write mode,
        // ready to receive more input.
        encrypted_input.compact();
        _existing_encrypted_input = encrypted_input;
    }
    
    private ByteBuffer getEncryptedInputBuffer()
    {
        ByteBuffer input = _runner._buffers.getInputBuffer();
        if (_existing_encrypted_input != null)
        {
            // The retained buffer is in write mode, so remaining space means the next read can go
            // straight into it.
            if (_existing_encrypted_input.hasRemaining())
            {
                if (_debug_progress)
                {
                    Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this +
                        " - reusing remembered buffer " + _existing_encrypted_input);
                }
                // We still have use for existing buffer.  Don't allocate a new
                // one, reuse existing.
                input = _existing_encrypted_input;
            }
            else
            {
                // The retained buffer is full, so its bytes are copied into the fresh input buffer
                // instead.
                _existing_encrypted_input.flip();
                if (_debug_progress)
                {
                    Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() " + this +
                        " - filling input buffer with " + _existing_encrypted_input.remaining() + 
                        " rememebered bytes");
                }
                // Fill existing buffer with the remembered bytes.
                input.put(_existing_encrypted_input);
            }
            _existing_encrypted_input = null;
        }
        return input;
    }
    
    private ByteBuffer trimForRead(ByteBuffer input)
    {
        int packetsize = _ssl_engine.getSession().getPacketBufferSize();
        // A non-positive packet size disables trimming.
        if (packetsize <= 0)
            return input;
        
        // Limit read() to what fits on whole packets.
        int capacity = input.capacity();
        // Reads are limited to whole packets. For example, with capacity 40000 and packet size
        // 16709, trim is 6582, so the limit becomes 33418, which is two packets.
        int trim = capacity % packetsize;
        if (trim < input.remaining())
            input.limit(capacity - trim);
        else // just the fringe left, try to reclaim it.
            input = growInputBuffer(input);
        
        return input;
    }    
    
    private ByteBuffer growInputBuffer(ByteBuffer input)
    {
        int packetsize = _ssl_engine.getSession().getPacketBufferSize();
        return _runner._buffers.expandInputBuffer(input, 
            (1 + input.capacity() / packetsize) * packetsize);
    }
    
    @Override
    protected boolean readAndDeliver() throws IOException
    {
        if ((_channel == null) || (_ssl_engine == null))
            return super.readAndDeliver();
        
        boolean keepopen = true;
        boolean check_for_more_input;
        ByteBuffer encrypted_input = getEncryptedInputBuffer();
                
        do
        {
            // This is repeated each pass because compaction or growth changes the free space.
            encrypted_input = trimForRead(encrypted_input);
            
            if (keepopen)
            {
                keepopen = fillInputBuffer(encrypted_input);
                // If buffer is full, there might not be any more space
                // left since read() would return zero to indicate
                // full buffer.
                check_for_more_input = ! encrypted_input.hasRemaining();
            }
            else
                check_for_more_input = false;

            // Flipped to read mode for unwrap. The compact at the bottom of the loop returns it to
            // write mode.
            encrypted_input.flip();
            if (_debug_progress)
            {
                Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " +
                    this + " - " + encrypted_input.remaining() + 
                    " bytes ready to be unwrapped.");
            }

            SSLEngineResult result = unwrapBytes(encrypted_input);

            // If we got closed while unwrapping or delivering, we don't
            // proceed with the data we may have read.
            if (_channel == null)
            {
                if (_debug_progress && encrypted_input.hasRemaining())
                {
                    Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() - channel " + 
                        "closed after decrypted input was delivered with " + 
                        encrypted_input.remaining() + " encrypted bytes waiting to be delivered");
                }
                // Leave encrypted_input in its current state.
                // We're not going to reuse it.
                return false;
            }

            switch (result.getStatus())
            {
                case BUFFER_UNDERFLOW:                        
                    // A partial record is buffered. If the last read filled the buffer, the socket
                    // may hold the rest, so the buffer is grown and read again. Otherwise the loop
                    // waits for the next OP_READ.
                    if (check_for_more_input)
                    {
                        encrypted_input.compact();
                        encrypted_input = growInputBuffer(encrypted_input);
                        continue;
                    }
                    else
                        break;

                case BUFFER_OVERFLOW:
                    // Grow the decrypted buffer and try again.
                    _runner._buffers.expandDecryptedInputSize(_ssl_engine.getSession());
                    // The engine consumed nothing on overflow. It is retried with the larger
                    // decrypted buffer.
                    check_for_more_input = true;
                    break;

                case OK:
                    // Leftover encrypted bytes may hold another whole record.
                    check_for_more_input |= encrypted_input.hasRemaining();
                    break;

                case CLOSED:
                    // We're shutting down, there's no point in looking at
                    // handshake status - we should terminate.
                    // Deliver any remaining bytes as they are.
                    if (encrypted_input.hasRemaining())
                        deliverBytesRead(encrypted_input);
                    
                    // Still open, this is the first time we see the
                    // SSL close.
                    if (keepopen)
                        keepopen = super.readAndDeliver();
                    
                    // We're not going to reuse encrypted_input, leave the 
                    // buffer in whatever state it is now.
                    return keepopen;
            }

            switch (result.getHandshakeStatus())
            {
                case FINISHED:
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " +
                            this + " - handshake finished.");
                    }
                    // fall through
                case NOT_HANDSHAKING:
                    // In this case we're working with encrypted/decrypted data.
                    _is_handshaking = false;
                    break;

                case NEED_TASK:
                    // Not done - run the delegated tasks to make
                    // handshake progress.
                    _is_handshaking = true;
                    int tasks_run = 0;
                    // Delegated tasks run inline on this thread, so they stall this runner's other
                    // channels until they finish.
                    for (Runnable task; (task = _ssl_engine.getDelegatedTask()) != null; )
                    {
                        task.run();
                        ++tasks_run;
                    }
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + 
                            " - handshaking: ran " + tasks_run + " external tasks.");
                    }
                    // After the tasks, unwrap again unless the connection is closing.
                    check_for_more_input |= keepopen;
                    break;
                case NEED_WRAP:
                    // State machine asking us to produce a next step
                    // in the handshake.
                    _is_handshaking = true;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + 
                            " - handshaking: need wrap");
                    }
                    // Reading stops so the write side can send the next handshake message.
                    // getInterestOps() then asks for OP_WRITE.
                    check_for_more_input = false;
                    break;
                case NEED_UNWRAP:
                    // State machine asking us for another data buffer
                    // to decipher and process.
                    _is_handshaking = true;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() " + this + 
                            " - handshaking: need to unwrap more data.");
                    }
                    break;
            }

            // At this point we are ready to process the next batch of
            // bytes from the socket.  
            encrypted_input.compact();
        } while (check_for_more_input);

        // Leftover bytes are retained only when the connection stays open.
        if (keepopen)
        {
            // If we cycled out of reading/decrypting/delivering
            // last set of bytes there may be some leftover, remember them 
            // so we build on them on the next cycle.
            encrypted_input.flip();
            if (encrypted_input.hasRemaining())
                rememberInput(encrypted_input);
        }
        else
        {
            // We've been asked to shutdown the connection.  
            if ((_context == null) ||
                (_context.willUseStrictSSLSecurityChecks()))
                _ssl_engine.closeInbound();
        }
                
        return keepopen;
    }

    private SSLEngineResult unwrapBytes(ByteBuffer encrypted_input)
        throws SSLException
    {
        int bytes_to_process = encrypted_input.remaining();

        ByteBuffer decrypted_input =
            _runner._buffers.getDecryptedInputBuffer(_ssl_engine.getSession());
        SSLEngineResult result = _ssl_engine.unwrap(encrypted_input, decrypted_input);
        // Saved for getInterestOps(), write(), fillOutputBuffer() and haveMoreDataToWrite(), which
        // steer the handshake by this result.
        _last_result = result;
        if (_debug_progress)
        {
            Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + 
                " - unwrapped " + result.bytesConsumed() + " of " + bytes_to_process +
                " bytes.");
            Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + 
                " - status = " + String.valueOf(result).replace('\n',','));
        }

        // Pump the decrypted data to the delegate so it can be passed
        // to the application.
        decrypted_input.flip();
        if (decrypted_input.hasRemaining())
        {
            deliverBytesRead(decrypted_input);            
        }    
        
        return result;
    }

    @Override
    public void write()
    {
        super.write();
        // Input retained during the handshake has already been taken off the socket, so no OP_READ
        // will announce it. It is processed here instead, after our handshake message has been
        // sent.
        if ((_channel != null) && (_last_result != null) &&
            (_last_result.getHandshakeStatus() !=
             SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) &&
            (_existing_encrypted_input != null))
        {
            // Still handshaking with retained encrypted input:
            // process the input.
            read();
        }
    }
    
    @Override
    protected void fillOutputBuffer(ByteBuffer output_buffer)
    {
        if (_ssl_engine == null)
        {
            super.fillOutputBuffer(output_buffer);
            return;
        }
        
        // As long as there is data in the output buffer it can be
        // written out to the socket.
        if (output_buffer.hasRemaining())  // still have stuff, go away.
            return;

        // Re-fill the buffer that we'll be encrypting once it has been
        // fully consumed.
        if (! _unencoded_outgoing_buffer.hasRemaining())
            super.fillOutputBuffer(_unencoded_outgoing_buffer);  
        //
        // The unencoded buffer may be completely full upon return but
        // encrypted buffer may be too small to actually receive it.
        // We'll handle that case in subsequent iterations.
        
        // _unencoded_outgoing_buffer preserves its position and
        // SSLEngine must advance it.
        // 
        while (true)
        {
            // Wrapping continues while plaintext remains, or when the engine asks for a handshake
            // wrap, which consumes no plaintext.
            if (! _unencoded_outgoing_buffer.hasRemaining() &&
                ((_last_result == null) ||
                 (_last_result.getHandshakeStatus() !=
                  SSLEngineResult.HandshakeStatus.NEED_WRAP)))
                return;

            // This time around we're going to reuse the buffer that we're
            // given: this means we are going to be overwriting its contents.
            output_buffer.clear();

            int bytes_to_process = _unencoded_outgoing_buffer.remaining();
            try
            {
                // If output buffer is insufficient, we'll grow it and repeat.
                _last_result = _ssl_engine.wrap(
                    _unencoded_outgoing_buffer, output_buffer);
            }
            catch (SSLException e)
            {
                // Wrap failures are logged and close the handler, not thrown.
                Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer()", e);
                close(null);
                return;
            }
            output_buffer.flip();

            if (_debug_progress)
            {
                Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this +
                              " - Wrapped " + _last_result.bytesConsumed() + " of " + bytes_to_process +
                              " bytes.");
                Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - " +
                              output_buffer.remaining() + " bytes ready in the output buffer.");
            }

            switch (_last_result.getHandshakeStatus())
            {
                case FINISHED:
                    _is_handshaking = false;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " +
                                      this + " - handshake finished");
                    }
                    // Any plaintext still left is wrapped on a later call, because
                    // haveMoreDataToWrite() reports it.
                    return;

                case NEED_TASK:
                    _is_handshaking = true;
                    for (Runnable task = _ssl_engine.getDelegatedTask();
                         task != null; 
                         task = _ssl_engine.getDelegatedTask())
                    {
                        if (_debug_progress)
                        {
                            Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + 
                                          " - running external task");
                        }
                        task.run();
                    }
                    break;
                case NEED_WRAP:
                    _is_handshaking = true;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " +
                            this + " - need wrap");
                    }
                    break;
                case NEED_UNWRAP:
                    _is_handshaking = true;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + 
                            this + " - need unwrap");
                    }
                    break;
                default:
                    break;
            }
            switch (_last_result.getStatus())
            {
                case BUFFER_OVERFLOW:
                    int packet_size = _ssl_engine.getSession().getPacketBufferSize();
                    // Uses the same rounding as growInputBuffer(). The wrap consumed nothing, so
                    // the retry below wraps the same plaintext again.
                    int newsize = (1 + output_buffer.capacity() / packet_size) * packet_size;
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + 
                            this + " - BUFFER_OVERFLOW - increasing output_buffer size from " + 
                            _output_buffer.capacity() + " to " + newsize + " bytes.");
                    }
                    // The output buffer is replaced, and the loop retries the same wrap.
                    output_buffer = reallocateOutputBuffer(newsize);
                    continue;
                case OK:
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " +
                            this + " - OK");
                    }
                    // One wrap per call. The next call returns early until this output has been
                    // written.
                    return;
                case CLOSED:
                    if (_debug_progress)
                    {
                        Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + 
                            this + " - closed!");
                    }
                    // The engine has closed its outbound side, so the handler is closed.
                    close(null);
                    return;
                default:
                    Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + 
                        this + " - unexpected " + _last_result.getStatus() + " result!");
                    return;
            }
        }
    } // fillOutputBuffer()
    
    @Override
    protected void checkOutputCompletion()
    {
        // Any further checks are tied to what's in the buffer being the
        // same as what BaseChannelHandler fed to us for encryption,
        // and that's only when we're done pumping _unencoded_outgoing_buffer.
        if (_unencoded_outgoing_buffer.hasRemaining())
            return;

        super.checkOutputCompletion();
    }
    
    @Override
    protected boolean haveMoreDataToWrite(ByteBuffer buffer)
    {
        if (buffer.hasRemaining())
            return true;  // More data requiring us to write it out
        if (_last_result != null)
        {
            SSLEngineResult.HandshakeStatus handshake =
                _last_result.getHandshakeStatus();

            // If there's more data we need to read, return
            // now and not fill the output buffer.
            if (handshake == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                return false;
            
            // Handshake data must be sent even when there is no plaintext.
            if (handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                return true;
        }

        // Unencrypted data still waiting to be wrapped.
        if (_unencoded_outgoing_buffer.hasRemaining())
            return true;

        return super.haveMoreDataToWrite(buffer);
    }
    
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
    }
}
