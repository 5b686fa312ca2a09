package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * IClassFactory implemented in Java.
 */
public interface ClassFactory extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{00000001-0000-0000-C000-000000000046}", 3, 1); //$NON-NLS-1$

	/**
	 * Creates an object, aggregated by outer when outer is not null, and stores its riid
	 * interface in obj.
	 */
	int CreateInstance(IUnknown outer, GUID riid, PUnknown obj);

	int LockServer(boolean fLock);
}
