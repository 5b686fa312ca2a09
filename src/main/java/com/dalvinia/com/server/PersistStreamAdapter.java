/*
 * Extends the Persist bridge with the stream persistence calls, passing a zero stream pointer to
 * the Java object as null.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IStream;

public class PersistStreamAdapter<O extends PersistStream> extends PersistAdapter<O> {

	public PersistStreamAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	// IsDirty
	public  int method4(int[] arg0) {
		return booleanToComCode(_object.IsDirty());
	}
	
	// Load
	public final int  method5(int[] arg0) {
		IStream pStm = null;
		if(arg0[0] != 0){
			pStm = new IStream(arg0[0]);
		}
		return _object.Load(pStm);
	}
	
	// Save
	public final int  method6(int[] arg0) {
		IStream pStm = null;
		if(arg0[0] != 0){
			pStm = new IStream(arg0[0]);
		}
		// Any nonzero second argument counts as true.
		boolean clearDirty = arg0[1] != 0;
		return _object.Save(pStm, clearDirty);
	}
	
	// GetSizeMax
	public final int  method7(int[] arg0) {
		// GetSizeMax writes the size as an 8-byte value; an UnsupportedOperationException from the
		// object becomes E_NOTIMPL and leaves the output untouched.
		try{
			long size = _object.GetSizeMax();
			COM.MoveMemory(arg0[0], new long[] { size }, 8);
			return S_OK;
		}
		catch(UnsupportedOperationException ex){
			return E_NOTIMPL;
		}
	}
}
