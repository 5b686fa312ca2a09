/*
 * Wraps a native moniker address as a ModifiableReference typed by Moniker.DEFINITION and creates
 * IMoniker wrappers; convert turns a zero address into null rather than a wrapper.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.IMoniker;

public class PMoniker extends ModifiableReference<Moniker, IMoniker> {

	public PMoniker(int address) {
		super(address, Moniker.DEFINITION);
	}

	/** {@inheritDoc} */
	@Override protected IMoniker createFrom(int address) {
		return new IMoniker(address);
	}
	
	public static PMoniker convert(int address){
		if(address == 0){ return null; }
		return new PMoniker(address);
	}
}
