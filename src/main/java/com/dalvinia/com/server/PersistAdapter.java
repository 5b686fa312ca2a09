/*
 * Serves GetClassID for a Java Persist object by copying the returned GUID into the caller's
 * buffer at the first argument; a null GUID yields E_FAIL and nothing is written.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public class PersistAdapter<O extends Persist> extends COMAdapter<O> {

	public PersistAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}
	
	// GetClassID
	public final int  method3(int[] arg0) {
		GUID guid = _object.GetClassID();
		if(guid == null){
			return E_FAIL;
		}
		COM.MoveMemory(arg0[0], guid, GUID.sizeof);
		return S_OK;
	}
}
