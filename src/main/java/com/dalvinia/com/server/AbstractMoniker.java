/*
 * Supplies default behaviour for Java-implemented monikers. createAdapters builds a moniker
 * adapter and then a ROT adapter. Persistence reports not implemented, Reduce reduces to the
 * moniker itself, and ComposeWith builds a generic composite through a native helper. IsEqual
 * delegates to hasRegisteredAdapter. Subclasses override what their moniker needs. The IMoniker
 * methods here log their entry while the static DEBUG_MONIKER flag is set.
 */
package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.client.IBindCtx;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.IMoniker;
import org.eclipse.swt.internal.ole.win32.IStream;

public abstract class AbstractMoniker
    extends SharedObject
    implements Moniker,ROTData
{
    @Override
    protected void createAdapters()
    {
        createMonikerAdapter();
        createROTAdapter();
    }

    protected void createMonikerAdapter()
    {
        // The adapters are built for the effect of their constructors; no reference to them is
        // kept here.
        new MonikerAdapter<>(Moniker.DEFINITION, this);
    }

    protected void createROTAdapter()
    {
        new ROTAdapter<>(ROTData.DEFINITION, this);
    }

    @Override
    public boolean IsDirty()
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.IsDirty()");
        }
        return false;
    }

    @Override
    public int Load(final IStream iface)
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.Load()");
        }
        return -2147467263; // E_NOTIMPL
    }

    @Override
    public int Save(final IStream iface, final boolean fClearDirty)
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.Save()");
        }
        return -2147467263; // E_NOTIMPL
    }

    @Override
    public long GetSizeMax()
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.GetSizeMax()");
        }
        // Throws rather than returning an HRESULT as Load and Save do.
        throw new UnsupportedOperationException();
    }

    @Override
    public int Reduce(
        final IBindCtx iface,
        final int dwReduceHowFar,
        final PMoniker ppmkToLeft,
        final PMoniker ppmkReduced)
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.Reduce()");
        }
        // A null ppmkToLeft skips this step, and one holding no moniker is left unchanged.
        if (ppmkToLeft != null)
        {
            /*
             * AddRef the left moniker and clear the out parameter.
             */
            final IMoniker oLeft = ppmkToLeft.get();
            if (oLeft != null)
            {
                oLeft.AddRef();
                ppmkToLeft.set((UnknownAdapter)null);
            }
        }
        // The reduced result is always this moniker itself; dwReduceHowFar and the bind context
        // are not consulted.
        ppmkReduced.set(this).Release();
        return 262626; // MK_S_REDUCED_TO_SELF
    }

    private static native int CreateGenericComposite(
        final int thisMoniker,
        final int monikerRightSide,
        final int pptrComposite);

    @Override
    public int ComposeWith(
        final IMoniker client,
        final boolean fOnlyIfNotGeneric,
        final PMoniker ppmkComposite)
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.ComposeWith()");
        }
        // When fOnlyIfNotGeneric is false, this object's own Moniker vtable (or 0 if
        // QueryInterface finds none) goes to the native CreateGenericComposite as the left side
        // and client as the right side. The native call writes the composite through
        // ppmkComposite._pptr, and its HRESULT is returned.
        if (!fOnlyIfNotGeneric)
        {
            final MethodTable<Moniker> c =
                QueryInterface(Moniker.DEFINITION);

            return
                CreateGenericComposite(
                    c != null ? c.getVtbl() : 0,
                    client.getAddress(),
                    ppmkComposite._pptr);
        }
        else
        {
            return -2147221022; // MK_E_NEEDGENERIC
        }
    }

    @Override
    public int Hash()
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.Hash()");
        }
        // Returns the Java hashCode, so overriding hashCode in a subclass also changes the moniker
        // hash.
        return hashCode();
    }

    @Override
    public boolean IsEqual(
        final IMoniker o)
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.IsEqual()");
        }
        return hasRegisteredAdapter(o);
    }

    @Override
    public int IsSystemMoniker()
    {
        if (DEBUG_MONIKER)
        {
            Debug.log.out("AbstractMoniker.IsSystemMoniker()");
        }
        return 0;
    }

    /**
     * Show debug information for the AbstractMoniker
     */
    public static boolean DEBUG_MONIKER =
        CoreOlePlugin.DEBUG_COM ||
        DebugProperties.getDebugState("CoreOle.Debug_Moniker");
}
