/*
 * Native-backed adapter for InternetProtocolRoot: vtable creation and dispose are implemented
 * natively, and the static initializer registers the interface's methods when the class loads.
 */
package com.dalvinia.com.server;

public class InternetProtocolRootAdapter<O extends InternetProtocolRoot> extends NativeCOMAdapter<O> {

	public InternetProtocolRootAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	private static native void initInternetProtocolRootMethods(final Class<InternetProtocolRoot> clazz); 
	@Override protected native void createVtbl(final O key, final int address);
	@Override public synchronized native void dispose();
	
	static {
		initInternetProtocolRootMethods(InternetProtocolRoot.class);
	}
}
