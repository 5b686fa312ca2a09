/*
 * Serves IDispatch calls for a Java Dispatch object. Each methodN receives the native call's
 * arguments as an int array and turns pointer arguments into Java values. It then calls the object
 * and copies any results back through the caller's out-pointers with COM.MoveMemory, and returns
 * the HRESULT. The method numbers follow the interface's slot order after the three IUnknown
 * slots, so method3 is GetTypeInfoCount and method6 is Invoke.
 */
package com.dalvinia.com.server;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.com.LPLONG;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.DISPPARAMS;
import org.eclipse.swt.internal.ole.win32.GUID;

public class DispatchAdapter<O extends Dispatch> extends COMAdapter<O> {

	public DispatchAdapter(final InterfaceDefinition<O> riid, final O object) {
		super(riid, object);
	}
	/**
	 * If the object throws UnsupportedOperationException, nothing is written to ia[0] and
	 * E_NOTIMPL is returned. Otherwise the count is stored as a 4-byte value.
	 */
	public final int method3(final int[] ia){
		try {
			final int cTInfo = _object.GetTypeInfoCount();
			COM.MoveMemory(ia[0], new int[]{cTInfo}, 4);
			return COM.S_OK;
		}catch(final UnsupportedOperationException e){
			return COM.E_NOTIMPL;
		}
	}
	public final int method4(final int[] ia){
		final TypeInfo tinfo;
		try {
			// An IndexOutOfBoundsException from the object becomes DISP_E_BADINDEX. A null
			// TypeInfo becomes E_NOTIMPL, and a missing TypeInfo view becomes E_NOINTERFACE; in
			// all three cases ia[2] is left untouched.
			tinfo = _object.GetTypeInfo(ia[0], (short)ia[1]);
		}catch(final IndexOutOfBoundsException e){
			return -2147352565; // DISP_E_BADINDEX
		}
		if(tinfo == null) return COM.E_NOTIMPL;
		final MethodTable<?> mt = tinfo.QueryInterface(TypeInfo.DEFINITION);
		if(mt == null) return COM.E_NOINTERFACE;
		// ia[2] receives the vtable pointer of the TypeInfo view.
		COM.MoveMemory(ia[2], new int[]{mt.getVtbl()}, COM.PTR_SIZEOF);
		return COM.S_OK;
	}
	public final int method5(final int[] ia) {
		final String[] names = convertToStringArray(ia[1], ia[2]);
		final int[] rgDispId = ((Dispatch)_object).GetIDsOfNames(names, (short)ia[3]);
		// All IDs are written, even unresolved ones. A single -1 among them, for example {5, -1},
		// makes the whole call return DISP_E_UNKNOWNNAME.
		COM.MoveMemory(ia[4], rgDispId, rgDispId.length*4);

		int iRet = COM.S_OK;
		if(ArrayUtils.indexOf(rgDispId, -1) >= 0){
			iRet = -2147352570; // DISP_E_UNKNOWNNAME
		}
		return iRet;
	}
	public final int method6(final int[] localArgs) {
		final GUID iid = convertToGuid(localArgs[1]);
		// Invoke only accepts IID_NULL as riid; any other GUID, or an unreadable one, is rejected
		// before the object is called.
		if(iid == null || !COM.IsEqualGUID(iid, CoreOlePlugin.IID_NULL)) return -2147352575; // DISP_E_UNKNOWNINTERFACE
		int iRet;
		try {
			iRet = ((Dispatch)_object).Invoke(//
					localArgs[0] /*dispIdMember*/,
					(short)localArgs[2] /*lcid*/,
					(short)localArgs[3] /*wFlags*/,
					convertToDispParams(localArgs[4]) /*pDispParams*/,
					VariantTarget.convert(localArgs[5] /*pVarResult*/),
					LPLONG.convert(localArgs[7])/*puArgErr*/
					);
		}catch(final RuntimeException e){
			iRet = COM.E_FAIL;
		}
		return iRet;
	}
	/**
	 * A zero address maps to null; otherwise the DISPPARAMS structure is copied out of native
	 * memory.
	 */
	protected static DISPPARAMS convertToDispParams(int address){
		if(address == 0) return null;
		final DISPPARAMS result = new DISPPARAMS();
		COM.MoveMemory(result, address, DISPPARAMS.sizeof);
		return result;
	}
	protected static String[] convertToStringArray(int arrayAddress, int count){
		// returns at least an empty array if it was there; only null if it wasn't...
		final int[] pDispId = convertToPointerArray(arrayAddress, count);
		if(pDispId == null) return null;
		String[] result = new String[count];
		for(int i=0; i<count; i++){
			result[i] = convertToString(pDispId[i]);
		}
		return result;
	}
}
