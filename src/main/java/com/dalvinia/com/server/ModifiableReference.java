/*
 * Gives Java code a typed view of a native out-pointer slot, an address that holds an interface
 * pointer. get reads the slot and lets a subclass wrap a nonzero pointer. set stores the vtable of
 * a Java object's view for the stored GUID, or 0 for null. After the first store, set releases the
 * previous pointer before overwriting the slot.
 */
package com.dalvinia.com.server;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.internal.win32.OS;

public abstract class ModifiableReference<I extends Unknown, O extends IUnknown> {

	protected ModifiableReference(final int pptr, final InterfaceDefinition<? extends I> riid){
		this(pptr, riid._riid);
	}
	protected ModifiableReference(final int pptr, final GUID riid){
		// Both the slot address and the interface GUID are required, so get and set never act on
		// address 0 or without an interface.
		if(pptr == 0) throw new NullPointerException("pptr");
		_pptr = pptr;
		
		if(riid == null) throw new NullPointerException("riid");
		_riid = riid;
	}
	final int _pptr;
	final GUID _riid;
	public O get(){
		final int ptr = getAddress();
		if(ptr == 0) return null;
		return createFrom(ptr);
	}
	/**
	 * Reads one pointer-sized value from the slot.
	 */
	private int getAddress(){
		final int[] ia = new int[1];
		OS.MoveMemory(ia, _pptr, OS.PTR_SIZEOF);
		return ia[0];
	}
	protected abstract O createFrom(int ptr);
	public MethodTable<?> set(final I unk){
		MethodTable<?> b = null;
		// The object is asked for the view matching the slot's GUID; the view is returned so the
		// caller can see whether one was found.
		if(unk != null) b = unk.QueryInterface(_riid);
		set(b);
		return b;
	}
	protected void set(final MethodTable<?> mt){
		int ptr = 0;// == NULL
		if(mt != null) ptr = mt.getVtbl();
		// The first store overwrites without reading, since the slot's earlier contents are not
		// treated as an owned pointer. Later stores skip storing the same pointer again, and
		// release the old one first.
		if(_dereference_existing){
			final int existing = getAddress();
			if(existing == ptr) return;
			// release the previously stored interface
			if(existing != 0) COM.VtblCall(2, existing);
		}else{
			_dereference_existing = true;
		}
		COM.MoveMemory(_pptr, new int[]{ptr}, OS.PTR_SIZEOF);
	}
	/**
	 * Becomes true after the first store and stays true.
	 */
	private boolean _dereference_existing = false;
}
