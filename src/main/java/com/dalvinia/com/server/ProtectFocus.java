package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * IProtectFocus: asked before the browser takes the focus.
 */
public interface ProtectFocus extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{d81f90a3-8156-44f7-ad28-5abb87003274}", 1); //$NON-NLS-1$

	/**
	 * @return true to let the browser take the focus, false to keep it where it is
	 */
	boolean AllowFocusChange();

	/** the service id of IProtectFocus, the same as its interface id */
	GUID SID_SProtectFocus = DEFINITION._riid;
}
