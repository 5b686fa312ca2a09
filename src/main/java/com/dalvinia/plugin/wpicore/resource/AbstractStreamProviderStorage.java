package com.dalvinia.plugin.wpicore.resource;

import com.aldelix.io.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stores an stream InputStreamProvider. Each time when
 * contents is requested, a new stream is acquired from provider.
 *
 */
public abstract class AbstractStreamProviderStorage
    implements IStorage
{
    /**
     * For debugging and naming purposes.
     */
    private final String _name;

    /**
     * The name must not be null; getName() returns it as is.
     */
    public AbstractStreamProviderStorage(String name) {
        Assert.isNotNull(name, "name");
        _name = name;
    }

    /**
     * This method must be defined by the subclasses. It
     * should return the InputStreamProvider. It is invoked
     * by getContents().
     *
     * @throws CoreException If something failed, the implementaion
     * may throw the CoreException. However is must also follow
     * the API specification for IStorage.
     *
     * @return The InputStreamProvider instance.
     */
    protected abstract InputStreamProvider getStreamProvider() throws CoreException, IOException;

    /**
     * This method must not be overriden by the subclasses.
     * It will call getStreamProvider() and will acquire a new
     * stream from the provider.
     *
     * @throws CoreException I/O errors will be wrapped into the
     * CoreException.
     *
     * @return A new stream from the provider
     */
    public InputStream getContents() throws CoreException {
        try {
            // Every call asks the provider for a fresh stream, so each caller gets its own stream
            // and must close it.
            return getStreamProvider().getInputStream();
        }
        catch (IOException ex) {
            // IStorage.getContents() may only throw CoreException, so I/O failures are wrapped
            // with an error status.
            throw new CoreException(createErrorStatus(ex));
        }
    }

    /**
     * @noreference This method is not intended to be referenced by clients.
     */
    protected static IStatus createErrorStatus(final Exception ex) {
        return new Status(
                IStatus.ERROR,
                "com.dalvinia.wpicore",
                ex.getLocalizedMessage(),
                ex);
    }

    /**
     * @return null, always
     */
    public IPath getFullPath() {
        return null; // unsupported
    }

    /**
     * @return the storage name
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

    /**
     * Returns this object only when it already is an instance of the requested type; any other
     * type yields null without consulting the platform adapter manager.
     */
    public Object getAdapter( final Class adapterType) {
        if (adapterType.isInstance(this)) {
            return this;
        }

        return null;
    }
}
