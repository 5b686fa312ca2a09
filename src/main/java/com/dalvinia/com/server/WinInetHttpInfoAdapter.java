/*
 * Native-vtbl adapter for the HTTP info interface; its static block registers native methods for
 * WinInetHttpInfo, and createVtbl and dispose are native overrides.
 */
package com.dalvinia.com.server;

public class WinInetHttpInfoAdapter<O extends WinInetHttpInfo> extends WinInetInfoAdapter<O> {
	static {
		initInetHttpInfoMethods(WinInetHttpInfo.class);
	}
	
	protected native void createVtbl(O object, int target);
	public synchronized native void dispose();
	private final static native void initInetHttpInfoMethods(Class<WinInetHttpInfo> iface);
	
	public WinInetHttpInfoAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}
}
