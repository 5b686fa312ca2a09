/*
 * Native buffer for the statistics of one AIX protocol. Its first 64 bytes hold the protocol name,
 * encoded as US-ASCII and padded with zero bytes. The constructor writes the name before any
 * reload. cloneState copies the name region into the clone explicitly.
 */
package com.dalvinia.monitoring.unix.aix;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;

class PerfProtocolStruct extends NativeAixStruct
{
    /**
     * Names accepted for the 64-byte name field; each fits well within 64 bytes once encoded.
     */
    static final String PROTOCOL_IP    = "ip";
    static final String PROTOCOL_IP6   = "ipv6";
    static final String PROTOCOL_ICMP  = "icmp";
    static final String PROTOCOL_ICMP6 = "icmp6";
    static final String PROTOCOL_TCP   = "tcp";
    static final String PROTOCOL_UDP   = "udp";
    static final String PROTOCOL_RPC   = "rpc";
    static final String PROTOCOL_NFS   = "nfs";
    static final String PROTOCOL_NFS2  = "nfsv2";
    static final String PROTOCOL_NFS3  = "nfsv3";
    
    public PerfProtocolStruct(int structsize, String protocol)
    {
        super(structsize);
        Charset cs;
        try
        {
            // The Java platform must support US-ASCII, so the default-charset fallback is only a
            // guard.
            cs = Charset.forName("US-ASCII");
        }
        catch (UnsupportedCharsetException uce)
        {
            Debug.log.out("cannot convert protocol to US-ASCII", uce);
            cs = Charset.defaultCharset();
        }
        final ByteBuffer name = getName();
        final CharsetEncoder encoder = cs.newEncoder();
        try
        {
            // endOfInput is true, so any result other than underflow means failure. A name longer
            // than 64 bytes overflows, or a character cannot be mapped. Either case is rethrown as
            // IllegalArgumentException carrying the protocol.
            CoderResult result = encoder.encode(CharBuffer.wrap(protocol), name, true);
            if (!result.isUnderflow())
                result.throwException();
            // Flush must also end in underflow, or the same IllegalArgumentException path is
            // taken.
            result = encoder.flush(name);
            if (!result.isUnderflow())
                result.throwException();
        }
        catch (CharacterCodingException cce)
        {
            IllegalArgumentException iae = new IllegalArgumentException(protocol);
            iae.initCause(cce);
            throw iae;
        }
        // Fills the rest of the field with zero bytes: "tcp" uses 3 bytes and 61 zeros follow.
        while (name.hasRemaining())
            name.put(NULL_BYTE);
    }
    
    protected PerfProtocolStruct(PerfProtocolStruct copy)
    {
        super(copy);
    }
    
    /**
     * Caps the buffer from getBuffer at 64 bytes, so writes through it cannot run past the name
     * field.
     */
    private ByteBuffer getName()
    {
        ByteBuffer buf = getBuffer();
        buf.limit(64);
        return buf;
    }
    
    @Override
    public AixStruct cloneState()
    {
        PerfProtocolStruct cloned =  new PerfProtocolStruct(this);
        // The copy constructor alone does not set the clone's name here, so the name bytes are
        // copied from this struct into the clone.
        cloned.getName().put(getName()); // copy the protocol name into the clone
        return cloned;
    }

    
    @Override
    public native void reload() throws IOException;
    
    private static final byte NULL_BYTE = 0;
    
}
