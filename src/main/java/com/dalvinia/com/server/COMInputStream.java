/*
 * Exposes a java.io.InputStream as the readable side of a COM stream. Read pulls data through a
 * fixed byte buffer, 512 bytes unless the constructor is given another size. It copies each chunk
 * into the caller's native memory until the request is met or the input ends. Write and Commit
 * report not implemented. dispose closes the input before handing on to the shared-object
 * disposal.
 */
package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.com.LPLONG;
import com.dalvinia.coreole.CoreOlePlugin;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.internal.ole.win32.COM;

public class COMInputStream
    extends AbstractStream
{
    public COMInputStream(final InputStream in)
    {
        this(in, 512);
    }

    public COMInputStream(
        final InputStream in,
        final int bufferSize)
    {
        if (in == null)
        {
            throw new NullPointerException("in");
        }
        _input = in;
        // The buffer size caps each InputStream.read call, not the total that one Read can return.
        _buffer = new byte[bufferSize];
    }

    @Override
    public void dispose()
    {
        try
        {
            // A close failure is only logged, so super.dispose still runs.
            _input.close();
        }
        catch (IOException e)
        {
            Debug.log.out("COMInputStream.dispose()", e);
        }
        super.dispose();
    }

    @Override
    public int Commit(int grfCommitFlags)
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("COMInputStream.Commit()");
        }
        return -2147467263; // E_NOTIMPL
    }

    @Override
    public int Read(
        final int /*_void*_*/ pv,
        final int cb,
        final LPLONG pcbRead)
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("COMInputStream.Read()");
        }
        // With a cb of 0 the loop never runs, so the result is S_OK with 0 bytes read.
        int result = COM.S_OK;
        int remainingBytes = cb;

        try
        {
            // InputStream.read may return fewer bytes than asked for, so the loop keeps reading.
            // For example, with a cb of 1000, a 512-byte buffer and 700 bytes left in the input,
            // the reads return 512, then 188, then -1, giving S_OK and 700 bytes read.
            while (remainingBytes != 0)
            {
                final int lengthToRead;

                if (remainingBytes < 0)
                {
                    /*
                     * When cb is larger than 2G, it will appear to be
                     * negative. In this case, just read until EOF
                     */
                    lengthToRead = _buffer.length;
                }
                else
                {
                    lengthToRead =
                        Math.min(remainingBytes, _buffer.length);
                }
                final int lengthRead =
                    _input.read(_buffer, 0, lengthToRead);

                if (lengthRead < 0)
                {
                    // remainingBytes - cb is 0 only when nothing was read, so an empty input gives
                    // S_FALSE with a count of 0.
                    switch (remainingBytes - cb)
                    {
                        case 0:
                            /*
                             * EOF, and nothing read
                             */
                            result = COM.S_FALSE;
                            break;
                        default:
                            /*
                             * EOF, but read something
                             */
                            break;
                    }
                    break;
                }
                else
                {
                    /*
                     * Transfer the data from the intermediate buffer
                     * to the final one
                     */
                    COM.MoveMemory(
                        pv + (cb - remainingBytes),
                        _buffer,
                        lengthRead);

                    // Reducing remainingBytes also advances the destination offset, cb -
                    // remainingBytes, used by the next copy.
                    remainingBytes -= lengthRead;
                }
            }
        }
        catch (IOException e)
        {
            // After an I/O error, pcbRead still reports the bytes copied before the error
            // occurred.
            result = -2147467259; // E_FAIL
        }
        pcbRead.set(cb - remainingBytes);
        return result;
    }

    @Override
    public int Write(int /*_void*_*/pv, int cb, LPLONG pcbWritten)
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("COMInputStream.Write()");
        }
        return -2147467263; // E_NOTIMPL
    }

    private final InputStream _input;
    private final byte[] _buffer;
}
