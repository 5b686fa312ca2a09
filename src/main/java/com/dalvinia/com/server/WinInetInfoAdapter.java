/*
 * Native-vtbl adapter for WinInetInfo that registers its native methods at class load and
 * overrides createVtbl and dispose with native code.
 */
package com.dalvinia.com.server;

public class WinInetInfoAdapter<O extends WinInetInfo> extends NativeCOMAdapter<O> {
	static {
		initInetInfoMethods(WinInetInfo.class);
	}
	
	protected native void createVtbl(O object, int target);
	public synchronized native void dispose();
	private final static native void initInetInfoMethods(Class<WinInetInfo> iface);
	
	public WinInetInfoAdapter(InterfaceDefinition<O> definition, O object) {
		super(definition, object);
	}
}
