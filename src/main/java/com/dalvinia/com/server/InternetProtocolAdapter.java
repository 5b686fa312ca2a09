/*
 * Adapter for InternetProtocol whose vtable creation and dispose are native; loading the class
 * registers InternetProtocol's methods with the native side.
 */
package com.dalvinia.com.server;

public class InternetProtocolAdapter<O extends InternetProtocol> extends InternetProtocolRootAdapter<O> {

	public InternetProtocolAdapter(final InterfaceDefinition<O> riid, final O client) {
		super(riid, client);
	}
	
	@Override protected native void createVtbl(final O key, final int address);
	@Override public synchronized native void dispose();
	private static native void initInternetProtocolMethods(final Class<InternetProtocol> clazz); 
	
	static {
		initInternetProtocolMethods(InternetProtocol.class);
	}
}
