/*
 * Forwards IDocHostShowUI calls, ShowMessage and ShowHelp, from raw argument arrays to a Java
 * DocHostShowUI client and returns the client's result code unchanged.
 */
package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.win32.POINT;

public class DocHostShowUIAdapter<O extends DocHostShowUI> extends COMAdapter<O> {

	public DocHostShowUIAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}

	public final int method3(final int[] ia){
		return _object.ShowMessage(//
				ia[0] /*hwnd*/,
				convertToString(ia[1]) /*lpstrText*/,
				convertToString(ia[2]) /*lpstrCaption*/,
				ia[3] /*dwType*/,
				convertToString(ia[4]) /*lpstrHelpFile*/,
				ia[5] /*dwHelpContext*/,
				LPLONG.convert(ia[6])/*plResult*/
				);
	}
	public final int method4(final int[] ia){
		final POINT pptItem = new POINT();
		// The ptMouse POINT is passed by value. On 32-bit it fills two slots, ia[4] for x and
		// ia[5] for y, and iNext ends at 5, so the dispatch object is ia[6]. On 64-bit it is
		// packed into the single slot ia[4], and the dispatch object is ia[5].
		int iNext = 4;
		if(COM.PTR_SIZEOF == 4){
			pptItem.x = ia[iNext];iNext++;
			pptItem.y = ia[iNext];
		}else{
			COM.MoveMemory(pptItem, new long[]{ia[iNext]}, POINT.sizeof);
		}
		return _object.ShowHelp(//
				ia[0] /*hwnd*/,
				convertToString(ia[1]) /*pszHelpFile*/,
				ia[2] /*uCommand*/,
				ia[3] /*dwData*/,
				pptItem /*ptMouse*/,
				PUnknown.convert(ia[iNext+1], COM.IIDIDispatch)/*pDispatchObjectHit*/
				);
	}
}
