package com.dalvinia.plugin.wpicore.resource;

import com.aldelix.io.ByteBufferInputStream;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.Status;

/**
 * {@link org.eclipse.core.resources.IStorage} (or
 * {@link org.eclipse.core.resources.IEncodedStorage}) that is backed
 * by a {@link ByteBuffer}. Ensures that getContents() and
 * getTextContent() return consistent content, as a stream
 * and as a decoded string, respectively.
 */
public abstract class BufferedTextElementStorage extends TextElementStorage
{
    /** 
     * The encoding for this storage.
     */
    public abstract String getCharset();

    /**
     * 
     * @return this storage content as buffer
     */
    protected abstract ByteBuffer getBuffer();

    /**
     * @return {@link Charset} instance for {@link #getCharset} value.
     * If encoding is not specified or unsupported, then the platform
     * default encoding is returned.
     */
    public Charset getCharsetInstance() {
        // A null or unsupported name (the latter logged as a warning) falls back to the platform
        // default charset.
        final String charset = getCharset();

        if (charset != null) {
            try {
                return Charset.forName(charset);
            } catch (final IllegalArgumentException ex) {
                WpiCore.getDefault().getLog().log(new Status(
                        Status.WARNING,
                        "com.dalvinia.wpicore",
                        "BufferedTextElementStorage: no encoding \"" + charset + '"',
                        ex));
            }
        }

        return Charset.defaultCharset();
    }

    /**
     * @return Content of this storage as input stream. This method will not
     * throw a CoreException.
     */
    public InputStream getContents() {
        // Reading advances the wrapped buffer, so this stays consistent with getTextContent() only
        // while getBuffer() returns a fresh view per call.
        return new ByteBufferInputStream(getBuffer());
    }

    public String getTextContent() {
        return getCharsetInstance().decode(getBuffer()).toString();
    }

    public InputStream getLimitedInput(final int maxSize) {
        final ByteBuffer buffer = getBuffer();
        // Trimmed only when more than maxSize bytes remain, so position + maxSize cannot overflow.
        // Example: position 10, 100 remaining, maxSize 40 gives limit 50 and a 40 byte stream.
        if (buffer.remaining() > maxSize) {
            buffer.limit(maxSize + buffer.position());
        }
        return new ByteBufferInputStream(buffer);
    }
}
