package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;
import com.dalvinia.com.client.IBindCtx;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IMoniker;

/**
 * IMoniker implemented in Java.
 */
public interface Moniker extends PersistStream
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(PersistStream.DEFINITION, "{0000000f-0000-0000-C000-000000000046}", 4, 4, 4, 3, 2, 1, 1, 3, 3, 1, 2, 2, 3, 5, 1); //$NON-NLS-1$

	int BindToObject(IBindCtx pbc, IMoniker pmkToLeft, GUID riidResult, PUnknown ppvResult);

	int BindToStorage(IBindCtx pbc, IMoniker pmkToLeft, GUID riid, PUnknown ppvObj);

	int Reduce(IBindCtx pbc, int dwReduceHowFar, PMoniker ppmkToLeft, PMoniker ppmkReduced);

	int ComposeWith(IMoniker pmkRight, boolean fOnlyIfNotGeneric, PMoniker ppmkComposite);

	/**
	 * @return the enumerator of the component monikers, or null for none
	 */
	EnumMoniker Enum(boolean fForward);

	boolean IsEqual(IMoniker pmkOtherMoniker);

	int Hash();

	boolean IsRunning(IBindCtx pbc, IMoniker pmkToLeft, IMoniker pmkNewlyRunning);

	/**
	 * @return the time in milliseconds since 1970, 0 when unknown, negative on failure
	 */
	long GetTimeOfLastChange(IBindCtx pbc, IMoniker pmkToLeft);

	/**
	 * @return the inverse, or null when there is none
	 */
	Moniker Inverse();

	int CommonPrefixWidth(IMoniker pmkOther, PMoniker ppmkPrefix);

	int RelativePathTo(IMoniker pmkOther, PMoniker ppmkRelPath);

	/**
	 * @return the display name, or null when there is none
	 */
	String GetDisplayName(IBindCtx pbc, IMoniker pmkToLeft);

	int ParseDisplayName(IBindCtx pbc, IMoniker pmkToLeft, String pszDisplayName, LPLONG pchEaten, PMoniker ppmkOut);

	/**
	 * @return the MKSYS value, 0 (MKSYS_NONE) for a moniker of its own kind
	 */
	int IsSystemMoniker();
}
