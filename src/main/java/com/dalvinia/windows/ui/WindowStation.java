package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * A null name at construction is allowed; getName then queries it once and caches it.
 */
public final class WindowStation extends AbstractUserInterfaceContainerObject implements Closeable {

    private WindowStation(long handle, String name) {
        super(handle, name);
    }

    /**
     * Closes this handle to the window station.
     *
     * @throws IOException
     */
    @Override
    public synchronized native void close() throws IOException;

    /**
     * Gets the names of the desktops available on the window station
     *
     * @throws CodedSystemException
     */
    public native Collection<String> getDesktops() throws CodedSystemException;

}
