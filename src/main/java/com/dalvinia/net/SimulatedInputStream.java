/*
 * An input stream that replays a fixed byte array for tests. Once the array is used up, it throws
 * the given exception, or, if there is none, starts over from the first byte and so never reports
 * end of stream.
 */
package com.dalvinia.net;

import java.io.IOException;
import java.io.InputStream;

public class SimulatedInputStream extends InputStream {

    private byte[] _bytes_to_read = null;
    private IOException _exception_to_throw = null;
    private int _bytes_read = 0;
    
    public SimulatedInputStream(byte[] inBytesToRead,
        IOException inExceptionToThrow) 
    {
        _bytes_to_read = inBytesToRead;
        _exception_to_throw = inExceptionToThrow;
    }
    
    @Override
    public int read() throws IOException {
        if (_bytes_read == _bytes_to_read.length) {
            if (_exception_to_throw != null)
                throw(_exception_to_throw);
            else
                _bytes_read = 0;
        }
                
        // return as unsigned so that a 0xFF byte isn't taken for end of stream
        return _bytes_to_read[_bytes_read++] & 0xff; 
    }
}
