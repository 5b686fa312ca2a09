/*
 * Base for Java-implemented COM streams: createAdapters builds a StreamAdapter over this object.
 * Clone and Stat return null and Revert returns the not-implemented code. Reading, writing and
 * committing are left to subclasses such as COMInputStream.
 */
package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.STATSTG;

public abstract class AbstractStream
    extends SharedObject
    implements Stream
{
    @Override
    protected void createAdapters()
    {
        createStreamAdapter();
    }

    protected void createStreamAdapter()
    {
        new StreamAdapter<>(Stream.DEFINITION, this);
    }

    @Override
    public Stream Clone()
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("AbstractStream.Clone()");
        }
        return null;
    }

    @Override
    public int Revert()
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("AbstractStream.Revert()");
        }
        return -2147467263; // E_NOTIMPL
    }

    @Override
    public STATSTG Stat(final int grfStatFlag)
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out("AbstractStream.Stat()");
        }
        return null;
    }
}
