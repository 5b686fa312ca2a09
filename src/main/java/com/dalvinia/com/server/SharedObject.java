package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Base class for implementing COM objects that are shared between
 * threads.
 */
public class SharedObject implements Unknown, UnknownTarget {
	/**
	 * Constructor for objects not intended for aggregation.  The object
	 * will manage its own lifetime.
	 */
	public SharedObject(){
		// Not aggregated: IUnknown calls come back to this object, and _target == this is what
		// isAggregated tests.
		_target = this;
		createAdapters();
	}
	
	/**
	 * For objects intended to be aggregated by host,
	 * provide a IUnknown instance.
	 */
	protected SharedObject(IUnknown outer){
		// Aggregated: IUnknown calls go to the outer unknown through OuterAggregate.
		_target = new OuterAggregate(outer, this);
		_self_target_adapter = new NativeUnknownToTargetAdapter(this);
		// Registered before createAdapters, so _adapters is no longer empty and the default
		// createAdapters adds no COMAdapter.
		registerAdapter(_self_target_adapter);
		createAdapters();
	}
	
	/**
	 * If true, then object must be managed by a host
	 */
	protected final boolean isAggregated(){
		return _target != this;
	}
	
	/**
	 * Creates the adapter objects for this shared COM object.  Called from
	 * constructor.  Subclasses should override this method to create any 
	 * subclass-specific adapters if they expect to be used.
	 * 
	 * <p>The default implementation creates an IUnknown adapter
	 * if no adapter has been created yet.</p>
	 */
	synchronized protected void createAdapters(){
		// Runs inside the constructor, before subclass field initializers, so overrides must not
		// depend on subclass fields.
		if(_adapters.isEmpty()){ new COMAdapter<Unknown>(Unknown.DEFINITION, this); }
	}
	
	/**
	 * Disposes every registered adapter and empties the list. _self_target_adapter is disposed
	 * here only if it was never registered, so it is never disposed twice.
	 */
	synchronized protected void dispose(){
		Iterator<MethodTable<?>> it = _adapters.iterator();
		while(it.hasNext()){
			MethodTable<?> next = it.next();
			next.dispose();
			it.remove();
			if(next == _self_target_adapter){
				_self_target_adapter = null;				
			}
		}
		if(_self_target_adapter != null){
			_self_target_adapter.dispose();
			_self_target_adapter = null;
		}
	}
	
	@SuppressWarnings({  "unchecked", "rawtypes" })
	public MethodTable<?> QueryInterface(GUID riid){
		// The lookup holds the lock but AddRef does not; a non-null result carries a reference the
		// caller must Release.
		MethodTable<?> match = queryInterfaceAdapter(riid);
		if(match != null){
			match.AddRef();
		}
		return (MethodTable<?>) match;
	}
	
	synchronized private MethodTable<?> queryInterfaceAdapter(GUID guid) {
		for(MethodTable<?> adapter : _adapters){
			// The first adapter in registration order whose definition can cast wins, so order
			// matters when definitions overlap.
			if(adapter.getDefinition().canCastTo(guid)){
				return adapter;
			}
		}
		return null;
	}
	
	public <T extends Unknown> MethodTable<? extends T> QueryInterface(
			InterfaceDefinition<T> interfaceDefinition) {
		MethodTable<? extends T> match = queryInterfaceAdapter(interfaceDefinition);
		if(match != null){
			match.AddRef();
		}
		return match;
	}
	
	@SuppressWarnings("unchecked")
	synchronized private <T extends Unknown> MethodTable<? extends T> queryInterfaceAdapter(
			InterfaceDefinition<T> requested) {
		for(MethodTable<?> adapter : _adapters){
			if(adapter.getDefinition().canCastTo(requested)){
				return (MethodTable<? extends T>) adapter;
			}
		}
		return null;
	}
	
	public int QueryInterface(int riid, int ppv){
		// A zero riid or ppv gives E_POINTER with nothing written.
		if(riid == 0 | ppv == 0){
			// E_POINTER
			return -2147467261;
		}
		MethodTable<?> match = QueryInterface(COMAdapter.convertToGuid(riid));
		int returnValue = E_NOINTERFACE;
		int iface_vtbl = 0;
		if(match != null){
			iface_vtbl = match.getVtbl();
			returnValue = S_OK;
		}
		// ppv is always written: the vtbl on a match, zero otherwise.
		COM.MoveMemory(ppv, new int[] { iface_vtbl }, COM.PTR_SIZEOF);
		if(DEBUG_QUERY_INTERFACE){
			Debug.log.out(this+".QueryInterface for "+OleTools.lookupRIID(COMAdapter.convertToGuid(riid))
					+", "+CoreOlePlugin.lookupComError(returnValue));
		}
		return returnValue;
	}
	
	public UnknownTarget getUnknownTarget() { return _target; }
	
	synchronized public void registerAdapter(MethodTable<?> adapter){
		_adapters.add(adapter);
	}
	
	final public int  AddRef() {
		int refcnt;
		synchronized(this){
			// Only the increment is locked; logging runs outside the lock.
			refcnt = ++_ref_count;
		}
		if(CoreOlePlugin.DEBUG_COM){
			Debug.log.out(this+".AddRef() result="+refcnt);
		}
		return refcnt;
	}

	/**
	 * Decrement reference count.  If count hits zero, dispose object.
	 */
	final public int Release() {
		int refcnt;
		synchronized(this){
			refcnt = --_ref_count;
		}
		if(CoreOlePlugin.DEBUG_COM){
			Debug.log.out(this+".Release() result="+refcnt);
		}
		// Only the call that brings the count to zero disposes, and it does so outside the counter
		// lock.
		if(refcnt == 0 && !DEBUG_NO_DELETE){
			dispose();
		}
		return refcnt;
	}

	/**
	 * @return the current reference count.
	 */
	synchronized protected int getRefCount(){ return _ref_count; }
	
	/**
	 * Returns the address of a native IUnknown that forwards to this object.
	 */
	synchronized public int asUnknown() {
		// Created on first use; when not aggregated it is never put in _adapters, so dispose
		// handles it separately.
		if(_self_target_adapter == null){
			_self_target_adapter = new NativeUnknownToTargetAdapter(this);
		}
		return _self_target_adapter.getVtbl();
	}
	
	/**
	 * Returns true if the address of the given interface is the vtbl of
	 * one of the adapters registered with this object.  
	 */
	public boolean hasRegisteredAdapter(IUnknown unknown){
		if(unknown == null){ return false; }
		// Matches when the interface's address equals one adapter's vtbl address.
		int vtbl = unknown.getAddress();
		synchronized (this) {
			for(MethodTable<?> mt : _adapters){
				if(mt.getVtbl() == vtbl){ return true; }
			}
		}
		return false;
	}
	
	private final List<MethodTable<?>> _adapters = new LinkedList<MethodTable<?>>();
	/**
	 * Starts at zero; construction adds no reference, so the first AddRef makes it 1.
	 */
	private int _ref_count;
	private final UnknownTarget _target;
	private NativeUnknownToTargetAdapter _self_target_adapter;
	
	/**
	 * During development, set to true to keep objects from being disposed
	 * when their reference count reaches zero.
	 */
	private static final boolean DEBUG_NO_DELETE = false;
}
