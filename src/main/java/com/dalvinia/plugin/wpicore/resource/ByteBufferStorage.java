package com.dalvinia.plugin.wpicore.resource;

import java.nio.ByteBuffer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

public class ByteBufferStorage extends BufferedTextElementStorage
{
    /**
     * @see #getName()
     */
    private final String _name;

    /**
     * @see #getCharset()
     */
    private final String _charset;

    /**
     * The content. It will not be changed after the construction.
     */
    private final ByteBuffer /*@Nonnull*/ _buffer;

    /**
     * Create new byte buffer storage that has a name and returns the
     * given character encoding.
     *
     * @param name the storage name to return from getName().
     *
     * @param buffer the content to return. It will not be changed after the construction.
     *
     * @param charset The encoding for getCharset().
     */
    public ByteBufferStorage(final String name, final ByteBuffer /*@Nonnull*/ buffer, final String charset)
    {
        _name = name;
        // Only the buffer is checked; name and charset may be null, and a null charset decodes
        // with the platform default.
        Assert.isNotNull(buffer);
        _buffer = buffer;
        _charset = charset;
    }

    public ByteBuffer getBuffer() {
        // The duplicate shares the bytes but has its own position and limit, so reads and
        // getLimitedInput() never move the stored buffer.
        return _buffer.duplicate();
    }

    public String getCharset() {
        return _charset;
    }

    /**
     * @return null, always
     */
    public IPath getFullPath() {
        return null; // not supported
    }

    /**
     * @return The name given to the constructor. The name is used
     * for debugging and naming purposes.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return true, always.
     */
    public boolean isReadOnly() {
        return true;
    }
}
