/*
 * Maps stream calls from raw argument arrays onto a Java Stream. Read, Write, Commit, Revert, Stat
 * and Clone are forwarded, while the other slots return E_NOTIMPL.
 */
package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.STATSTG;
import org.eclipse.swt.internal.win32.OS;

class StreamAdapter<O extends Stream> extends COMAdapter<O> {
	public StreamAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	// Read
	public final int method3(int[] arg0) {
		// The third argument is passed through LPLONG.convert rather than as a raw address.
		return _object.Read(arg0[0], arg0[1], LPLONG.convert(arg0[2]));
	}

	// Write
	public final int method4(int[] arg0) {
		return _object.Write(arg0[0], arg0[1], LPLONG.convert(arg0[2]));
	}

	public final int method5(int[] arg0) {
		return E_NOTIMPL;
	}

	public final int method6(int[] arg0) {
		return E_NOTIMPL;
	}

	public final int method7(int[] arg0) {
		return E_NOTIMPL;
	}

	// Commit
	public final int method8(int[] arg0) {
		return _object.Commit(arg0[0]);
	}

	// Revert
	public final int method9(int[] arg0) {
		return _object.Revert();
	}

	public final int method10(int[] arg0) {
		return E_NOTIMPL;
	}

	public final int method11(int[] arg0) {
		return E_NOTIMPL;
	}

	// Stat
	public final int method12(int[] arg0) {
		// The second argument is handed to Stat unchanged; a non-null STATSTG is copied whole into
		// the caller's buffer at the first argument.
		STATSTG stat = _object.Stat(arg0[1]);
		if (stat == null) { return E_NOTIMPL; }
		COM.MoveMemory(arg0[0], stat, STATSTG.sizeof);
		return S_OK;
	}

	// Clone
	public final int method13(int[] arg0) {
		Stream nstream = _object.Clone();
		if(nstream == null){ return E_NOTIMPL; }
		// The clone is exposed through its Stream adapter, whose vtbl address is written to the
		// first argument; if there is no such adapter, the call gives E_FAIL.
		MethodTable<? extends Stream> adapter = nstream.QueryInterface(Stream.DEFINITION);
		if(adapter == null) { return E_FAIL; }
		int[] val = new int[] { adapter.getVtbl() };
		COM.MoveMemory(arg0[0], val, OS.PTR_SIZEOF);
		return S_OK;
	}
}
