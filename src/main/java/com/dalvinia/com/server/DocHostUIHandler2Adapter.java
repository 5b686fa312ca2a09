/*
 * Extends the IDocHostUIHandler adapter with GetOverrideKeyPath, which copies the client's path
 * into a new OLE string and stores that string's pointer in the caller's out-pointer.
 */
package com.dalvinia.com.server;

import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;

public class DocHostUIHandler2Adapter<O extends DocHostUIHandler2> extends DocHostUIHandlerAdapter<O> {

	public DocHostUIHandler2Adapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	
	public final int method18(final int[] ia) {
		final String str = _object.GetOverrideKeyPath();
		final int p = OleTools.toLPOLESTR(str);
		COM.MoveMemory(ia[0], new int[]{p}, COM.PTR_SIZEOF);
		// A null path from the client is reported as E_NOTIMPL.
		return str != null ? COM.S_OK : COM.E_NOTIMPL;
	}

}
