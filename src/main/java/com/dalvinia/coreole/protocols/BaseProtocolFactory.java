/*
 * Builds protocol objects for COM clients through the abstract createProtocol and
 * createAggregateProtocol hooks. A non-null outer always gets an aggregated protocol, and riid is
 * not checked. Otherwise a protocol is made only when InternetProtocol can be cast to riid; if it
 * cannot, E_NOINTERFACE is returned. The outcome, including null, is stored in obj, and if that
 * store throws IllegalArgumentException the new protocol is disposed and E_INVALIDARG is returned.
 */
package com.dalvinia.coreole.protocols;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.com.server.AbstractClassFactory;
import com.dalvinia.com.server.InternetProtocol;
import com.dalvinia.com.server.PUnknown;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public abstract class BaseProtocolFactory extends AbstractClassFactory {

	@Override
	public int CreateInstance(IUnknown outer, GUID riid, PUnknown obj) {
		int hResult = COM.E_NOINTERFACE;
		BaseProtocol pProtocol = null;
		
		try {
			if (outer != null) {
				if (DEBUG_PROTOCOL) {
					Debug.log.out("BaseProtocolFactory.CreateInstance: requested aggregate");
				}
				pProtocol = createAggregateProtocol(outer);
				hResult = COM.S_OK;
			} else {
				if (DEBUG_PROTOCOL) {
					Debug.log.out("BaseProtocolFactory.CreateInstance: riid=" + OleTools.lookupRIID(riid));
				}
				if (InternetProtocol.DEFINITION.canCastTo(riid)) {
					pProtocol = createProtocol();
					hResult = COM.S_OK;
				}
			}
		} catch (OutOfMemoryError e) {
			// obj is left untouched when allocation fails.
			return COM.E_OUTOFMEMORY;
		}
		
		try {
			obj.set(pProtocol);
		} catch (IllegalArgumentException iae) {
			if (pProtocol != null) {
				pProtocol.dispose();
				pProtocol = null;
			}
			hResult = COM.E_INVALIDARG;
		}
		
		return hResult;
	}

	protected abstract BaseProtocol createProtocol();
	protected abstract BaseProtocol createAggregateProtocol(IUnknown outer);

	/**
	 * Turning on the verbose flag also turns on DEBUG_PROTOCOL below.
	 */
	public static boolean DEBUG_PROTOCOL_VERBOSE =
		CoreOlePlugin.DEBUG_COM ||
		DebugProperties.getDebugState("CoreOle.Debug_Protocol_Verbose");
	
	public static boolean DEBUG_PROTOCOL =
		DEBUG_PROTOCOL_VERBOSE ||
		DebugProperties.getDebugState("CoreOle.Debug_Protocol");
}
