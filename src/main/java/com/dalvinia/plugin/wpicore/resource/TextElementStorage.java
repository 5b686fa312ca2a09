package com.dalvinia.plugin.wpicore.resource;

import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.net.StreamUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

/**
 * This class adds some text extensions to IStorage and IEncodedStorage.
 */
public abstract class TextElementStorage
extends PlatformObject
implements IEncodedStorage
{
    /**
     * With the additional text features provided by this interface.
     *
     * @see #getTextContent()
     * @throws CoreException if there was a problem obtaining the contents.
     * @return this storage contents, never null.
     */
    public Reader getReader() throws CoreException {
        final String charset = getCharset();
        // The stream is opened before the charset is checked, so the fallback below reuses it
        // rather than opening a second one.
        final InputStream stream = getContents();

        if (charset != null) {
            try {
                return new InputStreamReader(stream, charset);
            }
            catch (final UnsupportedEncodingException ex) {
                // An unsupported name is logged as a warning and decoding falls back to the
                // platform default, as with no charset.
                WpiCore.getDefault().getLog().log(new Status(
                        Status.WARNING,
                        "com.dalvinia.wpicore",
                        "TextStorage: no encoding \"" + charset + '"',
                        ex));
            }
        }

        return new InputStreamReader(stream);
    }

    /**
     * @return this storage contents as a string.
     * @throws CoreException
     *      If there was a problem obtaining the contents or if there was
     *      a problem decoding the contents.
     */
    public String getTextContent() throws CoreException {
        try {
            final Reader reader = getReader();
            try {
                return StreamUtils.readAndClose(reader).toString();
            }
            finally {
                // Runs even when reading fails; closing an already closed reader has no effect.
                reader.close();
            }
        }
        catch (final IOException ex) {
            // Read and decoding failures surface as CoreException.
            throw new CoreException(new Status(
                    Status.ERROR,
                    "com.dalvinia.wpicore",
                    ex.getLocalizedMessage(),
                    ex));
        }
    }

    public InputStream getLimitedInput( final int maxSize) throws CoreException {
        // Opens the full content stream and wraps it; BufferedTextElementStorage overrides this to
        // trim its buffer instead.
        return new LimitedInputSubStream(getContents(), maxSize);
    }
}
