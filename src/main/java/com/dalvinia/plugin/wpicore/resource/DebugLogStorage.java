/*
 * Acts as a storage whose contents come fresh from the stream provider on each request, always
 * reporting UTF8 so text is decoded as UTF-8.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.aldelix.io.InputStreamProvider;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;

public class DebugLogStorage extends StreamProviderStorage
implements IEncodedStorage
{
    public DebugLogStorage(final String name, final InputStreamProvider stream) {
        super(name, stream);
    }

    public String getCharset() throws CoreException {
        return "UTF8";
    }
}
