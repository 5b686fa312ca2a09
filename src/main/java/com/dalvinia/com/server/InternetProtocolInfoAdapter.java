/*
 * Native-backed adapter for InternetProtocolInfo: vtable creation and dispose are implemented
 * natively, and the static initializer registers the interface's methods when the class loads.
 */
package com.dalvinia.com.server;

public class InternetProtocolInfoAdapter<O extends InternetProtocolInfo> extends NativeCOMAdapter<O> {

	public InternetProtocolInfoAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	private static native void initInternetProtocolInfoMethods(final Class<InternetProtocolInfo> clazz);
	@Override protected native void createVtbl(final O client, final int vtbl);
	@Override public synchronized native void dispose();
	
	static {
		initInternetProtocolInfoMethods(InternetProtocolInfo.class);
	}
}
