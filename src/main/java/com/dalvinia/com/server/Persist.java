package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * IPersist implemented in Java.
 */
public interface Persist extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{0000010c-0000-0000-C000-000000000046}", 1); //$NON-NLS-1$

	/**
	 * @return the class id, or null when there is none
	 */
	GUID GetClassID();
}
