/*
 * Resolves QueryService through the Java object. A found service answers the requested interface
 * through its own unknown target; otherwise the output pointer is zeroed and E_NOINTERFACE is
 * returned.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;

public class ServiceProviderAdapter<O extends ServiceProvider> extends COMAdapter<O> {

	public ServiceProviderAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}

	public final int  method3(int[] arg0) {
		Unknown un = _object.QueryService(convertToGuid(arg0[0]));
		if(un != null){
			return un.getUnknownTarget().QueryInterface(arg0[1], arg0[2]);
		}
		COM.MoveMemory(arg0[2], new int[1], COM.PTR_SIZEOF);
		return E_NOINTERFACE;
	}
}
