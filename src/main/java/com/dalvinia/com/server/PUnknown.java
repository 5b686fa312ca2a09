/*
 * Wraps a native IUnknown pointer as a ModifiableReference that builds IUnknown wrappers, typed
 * either by Unknown.DEFINITION or by a GUID the caller supplies.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class PUnknown extends ModifiableReference<Unknown, IUnknown> {

	/**
	 * The constructors are protected, so code outside subclasses creates instances through the
	 * static convert methods, which return null for a zero address.
	 */
	protected PUnknown(int ppUnk, GUID guid) {
		super(ppUnk, guid);
	}

	protected PUnknown(int address) {
		super(address, Unknown.DEFINITION);
	}

	/** {@inheritDoc} */
	@Override protected IUnknown createFrom(int address) {
		return new IUnknown(address);
	}
	
	/**
	 * Converts zero address to null.
	 */
	public static PUnknown convert(int ppUnk){ 
		if(ppUnk == 0) { return null; }
		return new PUnknown(ppUnk);
	}
	
	/**
	 * Converts zero address to null.
	 */
	public static PUnknown convert(int ppUnk, GUID guid){ 
		if(ppUnk == 0) { return null; }
		return new PUnknown(ppUnk, guid);
	}
}
