/*
 * Forwards IInternetSecurityManager calls from native argument arrays to a Java
 * InternetSecurityManager client. Strings and GUIDs are converted on the way in. Out-parameters
 * are wrapped as LPLONG, PUnknown or BinaryBuffer views so the client writes through them itself,
 * and the client's result code is returned unchanged.
 */
package com.dalvinia.com.server;

import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.LPLONG;

import java.nio.BufferOverflowException;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public class InternetSecurityManagerAdapter<O extends InternetSecurityManager> extends COMAdapter<O> {

	public InternetSecurityManagerAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	public final int method3(final int[] ia){
		return _object.SetSecuritySite(convertToUnknown(ia[0]) /*pSite*/);
	}
	public final int method4(final int[] ia){
		// The out-pointer is wrapped for the client to fill, with no interface GUID given.
		return _object.GetSecuritySite(PUnknown.convert(ia[0])/*ppSite*/);
	}
	public final int method5(final int[] ia){
		return _object.MapUrlToZone(//
				convertToString(ia[0]) /*pwszUrl*/,
				LPLONG.convert(ia[1])/*pdwZone*/,
				ia[2] /*dwFlags*/
				);
	}
	public final int method6(final int[] ia){
		// The security ID buffer is built from its address and the LPLONG view of the
		// pcbSecurityId pointer, and that same pointer is also passed separately.
		return _object.GetSecurityId(//
				convertToString(ia[0]) /*pwszUrl*/,
				BinaryBuffer.convert(ia[1], LPLONG.convert(ia[2]))/*pbSecurityId*/,
				LPLONG.convert(ia[3])/*pcbSecurityId*/
				);
	}
	public final int method7(final int[] ia){
		GUID guid = null;
		// The context is read as a GUID only when cbContext is exactly GUID.sizeof; any other size
		// reaches the client as null.
		if(ia[5]/*cbContext*/ == GUID.sizeof) guid = convertToGuid(ia[4] /*pContext*/);
		try {
			return _object.ProcessUrlAction(//
					convertToString(ia[0]) /*pwszUrl*/,
					ia[1] /*dwAction*/,
					BinaryBuffer.convert(ia[2], ia[3]) /*pPolicy*/,
					guid,
					ia[6] /*dwFlags*/
					);
		}catch(final BufferOverflowException e){
			return COM.E_OUTOFMEMORY;
		}
	}
	public final int method8(final int[] ia){
		return _object.QueryCustomPolicy(//
				convertToString(ia[0]) /*pwszUrl*/,
				convertToGuid(ia[1]) /*guidKey*/,
				ia[2] /*ppPolicy*/,
				LPLONG.convert(ia[3])/*pcbPolicy*/,
				BinaryBuffer.convert(ia[4], ia[5])/*pContext*/
				);
	}
	public final int method9(final int[] ia){
		return _object.SetZoneMapping(//
				ia[0] /*dwZone*/,
				convertToString(ia[1]) /*lpszPattern*/,
				ia[2] /*dwFlags*/
				);
	}
	public final int method10(final int[] ia){
		return _object.GetZoneMappings(//
				ia[0] /*dwZone*/,
				PUnknown.convert(ia[1], com.dalvinia.com.server.EnumString.DEFINITION._riid)/*ppenumString*/
				);
	}
}
