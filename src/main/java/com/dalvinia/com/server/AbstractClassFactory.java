/*
 * Base for Java class factories that installs a ClassFactoryAdapter and ties disposal to the
 * server lock count. LockServer adjusts _locks up or down, and release happens only when the count
 * is zero.
 */
package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;

public abstract class AbstractClassFactory
    extends SharedObject
    implements ClassFactory
{
    @Override
    protected void createAdapters()
    {
        createClassFactoryAdapter();
    }

    protected void createClassFactoryAdapter()
    {
        new ClassFactoryAdapter<>(ClassFactory.DEFINITION, this);
    }

    @Override
    protected final void dispose()
    {
        // While any lock is held, a dispose request is ignored; a later LockServer(false) can
        // dispose the factory instead.
        if (_locks == 0)
        {
            disposeImpl();
        }
    }

    protected void disposeImpl()
    {
        if (CoreOlePlugin.DEBUG_COM)
        {
            Debug.log.out(
                getClass().getSimpleName()+".disposeImpl() - releasing class factory");
        }
        // Calls SharedObject's dispose directly, bypassing the lock check in the final override.
        super.dispose();
    }

    @Override
    public int LockServer(final boolean fLock)
    {
        if (fLock)
        {
            ++_locks;
        }
        else
        {
            --_locks;

            if (_locks == 0)
            {
                if (getRefCount() == 0)
                {
                    disposeImpl();
                }
            }
        }

        return 0;
    }

    private int _locks = 0;
}
