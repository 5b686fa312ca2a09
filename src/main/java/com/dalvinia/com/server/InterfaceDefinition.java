/*
 * Describes a COM interface for the server adapters. It keeps the interface's GUID, its parent
 * definition and a flat table of argument counts, one per vtable slot, inherited slots first.
 * Chains always end at the private IUnknown root, whose three slots are QueryInterface, AddRef and
 * Release. The cast checks walk this parent chain, and getDefinitionForMethod finds which level
 * adds a given slot.
 */
package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

public final class InterfaceDefinition<T extends Unknown> {

	public InterfaceDefinition(final InterfaceDefinition<? super T> parent, String riid, final int... callbackArgs){
		this(parent, CoreOlePlugin.stringToGuid(riid), callbackArgs);
	}
	/**
	 * @param callbackArgs argument counts of the methods this interface adds
	 *  to those inherited from its parent
	 */
	public InterfaceDefinition(final InterfaceDefinition<? super T> parent, final GUID riid, final int... callbackArgs){
		_parent = parent;
		if(CoreOlePlugin.DEBUG_COM){
			if(riid == null) Debug.log.out("InterfaceDefinition.<init> - null riid for interface", new Exception());
		}
		_riid = riid;
		
		// Appends this interface's counts to its parent's, so each array index equals the vtable
		// slot. For example, the root {2, 0, 0} plus {0, 1} gives {2, 0, 0, 0, 1}.
		final int[] a = new int[_parent._callback_args.length + callbackArgs.length];
		System.arraycopy(_parent._callback_args, 0, a, 0, _parent._callback_args.length);
		System.arraycopy(callbackArgs, 0, a, _parent._callback_args.length, callbackArgs.length);
		_callback_args = a;
	}
	/**
	 * The root for every chain: IUnknown with no parent.
	 */
	private InterfaceDefinition(){
		_parent = null;
		_riid   = COM.IIDIUnknown;
		_callback_args = new int[]{2 /*QueryInterface*/, 0 /*AddRef*/, 0 /*Release*/};
	}
	final int[] _callback_args;
	public final GUID _riid;
	protected final InterfaceDefinition<? super T> _parent;
	final InterfaceDefinition<? super T> getDefinitionForMethod(int number){
		InterfaceDefinition<? super T> implementer = this;
		while(implementer._parent._callback_args.length > number) implementer = implementer._parent;
		return implementer;
	}
	static final InterfaceDefinition<Unknown> UNKNOWN_DEFINITION = new InterfaceDefinition<Unknown>();
	/**
	 * Compares the GUID at each level up to the root; a null argument throws NullPointerException.
	 */
	public final boolean canCastTo(GUID riid){
		if(riid == null) throw new NullPointerException();
		InterfaceDefinition<? super T> id = this;
		do{
			if(id._riid != null && COM.IsEqualGUID(id._riid, riid)) return true;
			id = id._parent;
		}while(id != null);
		return false;
	}
	/**
	 * Compares definitions by identity, not by GUID.
	 */
	public final boolean canCastTo(InterfaceDefinition<?> id){
		InterfaceDefinition<? super T> did = this;
		do{
			if(did == id) return true;
			did = did._parent;
		}while(did != null);
		return false;
	}
	public final int[] getCallbackArgs(){
		// Returns a copy so callers cannot change the shared slot table.
		return _callback_args.clone();
	}
	@Override
	public String toString(){
		return OleTools.lookupRIID(_riid).toString();
	}
}
