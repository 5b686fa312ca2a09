/*
 * Stands in for a real output stream: it counts bytes passed to write, can keep them in a growable
 * buffer for getBytes, and throws a caller-supplied exception once the count reaches a set limit.
 */
package com.dalvinia.net;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.OutputStream;

public class SimulatedOutputStream extends OutputStream
{
    private int _write_limit = 0;
    private IOException _exception_to_throw = null;
    private int _bytes_written = 0;
    private boolean _save_bytes = false;
    private ByteArrayBuffer _buffer = null;

    public SimulatedOutputStream(int write_limit, IOException exception_to_throw)
    {
        _write_limit = write_limit;
        _exception_to_throw = exception_to_throw;
    }

    public SimulatedOutputStream(int write_limit, IOException exception_to_throw, boolean save_bytes)
    {
        _write_limit = write_limit;
        _exception_to_throw = exception_to_throw;
        _save_bytes = save_bytes;
    }

    @Override
    public void write(int b) throws IOException
    {
        // A negative limit never throws. With limit 3 the first three writes succeed and the
        // fourth throws; the count is not raised, so every later write throws too.
        if (_write_limit >= 0 && _write_limit == _bytes_written)
        {
            throw _exception_to_throw;
        }

        if (_save_bytes)
        {
            if (_buffer == null)
            {
                _buffer = new ByteArrayBuffer(1000);
            }
            _buffer.addByte((byte)b);
        }

        _bytes_written++;
    }

    public byte[] getBytes()
    {
        // Null when saving is off or nothing has been written yet.
        if (_buffer == null)
        {
            return null;
        }
        return _buffer.getByteArrayCopy();
    }
}
