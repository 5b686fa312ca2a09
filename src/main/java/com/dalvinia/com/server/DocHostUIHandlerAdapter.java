/*
 * Forwards IDocHostUIHandler calls from native argument arrays to a Java DocHostUIHandler client.
 * Pointer arguments are wrapped in SWT interface objects, or copied into POINT, RECT and MSG
 * structures, before the client is called. Methods with out-parameters write a pointer back
 * through the caller's address even when the client supplies nothing. The static convert helpers
 * are public so other adapters can reuse them.
 */
package com.dalvinia.com.server;

import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IDataObject;
import org.eclipse.swt.internal.ole.win32.IOleCommandTarget;
import org.eclipse.swt.internal.ole.win32.IOleInPlaceActiveObject;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;

public class DocHostUIHandlerAdapter<O extends DocHostUIHandler> extends COMAdapter<O> {

	public DocHostUIHandlerAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}

	public final int method3(final int[] ia){
		return _object.ShowContextMenu(//
				ia[0] /*dwID*/,
				convertFromLpPoint(ia[1] /*ppt*/),
				convertToUnknown(ia[2]) /*pcmdtReserved*/,
				convertToDispatch(ia[3])/*pdtReserved*/
				);
	}
	public final int method5(final int[] ia){
		// A zero pointer reaches the client as null rather than as a wrapper around address 0.
		IOleInPlaceActiveObject pActiveObject = null;
		if(ia[1] != 0) pActiveObject = new IOleInPlaceActiveObject(ia[1]);
		IOleCommandTarget pCommandTarget = null;
		if(ia[2] != 0) pCommandTarget = new IOleCommandTarget(ia[2]);
		return _object.ShowUI(//
				ia[0] /*dwID*/,
				pActiveObject,
				pCommandTarget,
				convertToUnknown(ia[3]) /*pFrame*/,
				convertToUnknown(ia[4])/*pDoc*/
				);
	}
	public final int method6(final int[] ia){
		return _object.HideUI();
	}
	public final int method7(final int[] ia){
		return _object.UpdateUI();
	}
	public final int method8(final int[] ia){
		return _object.EnableModeless(convertToBoolean(ia[0]));
	}
	public final int method9(final int[] ia){
		return _object.OnDocWindowActivate(convertToBoolean(ia[0]));
	}
	public final int method10(final int[] ia){
		return _object.OnFrameWindowActivate(convertToBoolean(ia[0]));
	}
	public final int method11(final int[] ia){
		return _object.ResizeBorder(convertToRect(ia[0]), convertToUnknown(ia[1])/*pUIWindow*/, convertToBoolean(ia[2])/*fRameWindow*/);
	}
	public final int method12(final int[] ia){
		return _object.TranslateAccelerator(convertToMsg(ia[0]) /*lpMsg*/ , convertToGuid(ia[1]) /*pguidCmdGroup*/ , ia[2] /*nCmdID*/);
	}
	public final int method13(final int[] ia){
		// The key path is copied into a new OLE string, and E_NOTIMPL is returned when the client
		// has none.
		final String str = _object.GetOptionKeyPath();
		final int p = OleTools.toLPOLESTR(str);
		COM.MoveMemory(ia[0], new int[]{p}, COM.PTR_SIZEOF);
		return str != null ? COM.S_OK : COM.E_NOTIMPL;
	}
	public final int method15(final int[] ia){
		// The external object is exposed through its Dispatch view. When the client has no
		// external object, or that object has no Dispatch view, 0 is written to ia[0] and
		// E_NOTIMPL is returned.
		final Dispatch client = _object.GetExternal();
		MethodTable<?> mt = null;
		if(client != null) mt = client.QueryInterface(Dispatch.DEFINITION);
		int p = 0;
		if(mt != null) p = mt.getVtbl();
		COM.MoveMemory(ia[0], new int[]{p}, COM.PTR_SIZEOF);
		return mt != null ? COM.S_OK : COM.E_NOTIMPL;
	}
	public final int method16(final int[] ia){
		// Only the input URL, ia[1], is passed to the client, and the translated string is stored
		// through ia[2]. Whether a result came back is turned into the return code by
		// booleanToComCode.
		final String str = _object.TranslateUrl(convertToString(ia[1]));
		final int p = OleTools.toLPOLESTR(str);
		COM.MoveMemory(ia[2], new int[]{p}, COM.PTR_SIZEOF);
		return booleanToComCode(str != null);
	}
	public final int method17(final int[] ia){
		IDataObject pDO = null;
		if(ia[0] != 0) pDO = new IDataObject(ia[0]);
		// When the client returns a data object, its address is written to ia[1]; otherwise 0 is
		// written.
		final IDataObject pRet = _object.FilterDataObject(pDO);
		int p = 0;
		if(pRet != null) p = pRet.getAddress();
		COM.MoveMemory(ia[1], new int[]{p}, COM.PTR_SIZEOF);
		return booleanToComCode(pRet != null);
	}
	/**
	 * Each convert helper here maps address 0 to null and otherwise copies the structure's sizeof
	 * bytes into a new Java instance.
	 */
	public static POINT convertFromLpPoint(final int p){
		if(p == 0) return null;
		final POINT result = new POINT();
		COM.MoveMemory(result, p, POINT.sizeof);
		return result;
	}
	public static RECT convertToRect(final int p){
		if(p == 0) return null;
		final RECT result = new RECT();
		COM.MoveMemory(result, p, RECT.sizeof);
		return result;
	}
	public static MSG convertToMsg(final int p){
		if(p == 0) return null;
		final MSG result = new MSG();
		COM.MoveMemory(result, p, MSG.sizeof);
		return result;
	}
}
