package com.dalvinia.com.server;

import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.COMObject;

/**
 * Base class for implementing non-dispatch COM objects
 * in Java.  Clients should override this with a 
 * type safe subclass of their own.
 *
 * @param <U> The COM interface type that this adapter wraps.
 */
public class UnknownAdapter<U extends Unknown> extends COMObject 
		implements MethodTable<U>{
	/**
	 * @param object The object this adapter registers itself with.
	 * @param unk_target The target that handles the IUnknown calls
	 * 		of this adapter.
	 */
	protected UnknownAdapter(InterfaceDefinition<U> definition, U object, 
			UnknownTarget unk_target){
		// The callback argument counts come from the definition, so it must match this adapter's
		// slots.
		super(definition._callback_args);
		// The fields are set before registration, so an adapter already in object's list is never
		// half-built.
		if(unk_target == null){ throw new NullPointerException("target"); }
		_unk_target = unk_target;
		_definition = definition;
		object.registerAdapter(this);
		if(CoreOlePlugin.DEBUG_COM) {
			System.out.println(
					"UnknownAdapter<init>: registered "
					+ Integer.toHexString(getAddress()) + " as a " + definition
					+ " for " + object);
		}
	}

	//QueryInterface
	public final int method0(int[] arg0){
		// Every adapter of one object sends QueryInterface to the same target, so all of them
		// answer it alike.
		return _unk_target.QueryInterface(arg0[0], arg0[1]);
	}
	
	//AddRef
	public final int method1(int[] arg0){
		// The adapter holds no count; AddRef and Release both go to the shared target.
		return AddRef();
	}
	
	//Release
	public final int method2(int[] arg0){
		return Release();
	}
	
	public final int  AddRef() {
		return _unk_target.AddRef();
	}
	
	public final int  Release() {
		return _unk_target.Release();
	}
	
	final public InterfaceDefinition<U> getDefinition(){ return _definition; }
	/**
	 * The vtbl address is the COMObject's own address, the same value hasRegisteredAdapter
	 * compares against.
	 */
	final public int getVtbl(){ return getAddress(); }
	
	private final UnknownTarget _unk_target;
	protected final InterfaceDefinition<U> _definition;
}
