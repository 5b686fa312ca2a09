package com.dalvinia.plugin.wpicore.resource;

import com.aldelix.io.InputStreamProvider;

import org.eclipse.core.runtime.Assert;

/**
 * Stores an InputStreamProvider. Each time when
 * contents will be requested, the new stream will be
 * acquired from the provider.
 *
 */
public class StreamProviderStorage
    extends AbstractStreamProviderStorage
{
    /**
     * The contents that will be returned from getContents().
     */
    private final InputStreamProvider _stream;

    /**
     * Create new input stream provider storage.
     *
     * @param name The name of this storage, used for
     * debugging purposes only.
     *
     * @param stream The input stream provider, must not be
     * null. The provider will be used by this class; it must
     * not be changed the next.
     */
    public StreamProviderStorage(final String name, final InputStreamProvider /*@NonNull*/ stream) {
        super(name);
        // A null provider is rejected here, so equals() and hashCode() may dereference it.
        Assert.isNotNull(stream, "block");
        _stream = stream;
    }

    /**
     * @return the stream provider instance
     */
    public InputStreamProvider getStreamProvider() {
        // Returns the same provider each time; getContents() still gets a new stream from it per
        // call.
        return _stream;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the provider is compared; the name is ignored, and any subclass instance qualifies.
        if (!(o instanceof StreamProviderStorage))
            return false;

        return _stream.equals(((StreamProviderStorage)o)._stream);
    }

    @Override
    public int hashCode() {
        return StreamProviderStorage.class.hashCode() ^ _stream.hashCode();
    }
}
