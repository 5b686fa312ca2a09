package com.dalvinia.com.server;

import com.aldelix.util.Debug;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * An object that can be used to wrap an unknown for an aggregate
 * into an {@link UnknownTarget}.  This class forwards AddRef, Release,
 * and QueryInterface calls to the given IUnknown
 * 
 *
 */
public class OuterAggregate implements UnknownTarget {
	/**
	 * inner must not be null; source is used only to label debug output.
	 */
	public OuterAggregate(IUnknown inner, Object source){
		if(inner == null){ throw new NullPointerException(); }
		_target = inner;
		_owner = source;
	}
	
	/** {@inheritDoc} */
	public int QueryInterface(int riid, int ppv) {
		// Slot 0 of any IUnknown vtbl is QueryInterface, so this calls the wrapped interface's own
		// QueryInterface with the caller's pointers.
		int result = OleTools.VtblCall(
				0, _target.getAddress(), riid, ppv);
		if(CoreOlePlugin.DEBUG_COM){
			Debug.log.out("["+_owner+"] aggregate "+_target+".QueryInterface("+
					OleTools.lookupRIID(COMAdapter.convertToGuid(riid))+") result="+CoreOlePlugin.lookupComError(result));
		}
		return result;
	}
	
	/** {@inheritDoc} */
	public int AddRef() {
		// The count comes from the wrapped interface; this class adds nothing to it.
		int refcnt = _target.AddRef();
		if(CoreOlePlugin.DEBUG_COM){
			Debug.log.out("["+_owner+"] aggregate "+_target+".AddRef() result="+refcnt);
		}
		return refcnt;
	}

	/** {@inheritDoc} */
	public int Release() {
		int refcnt =  _target.Release();
		if(CoreOlePlugin.DEBUG_COM){
			Debug.log.out("["+_owner+"] aggregate "+_target+".Release() result="+refcnt);
		}
		return refcnt;
	}

	/** {@inheritDoc} */
	public int asUnknown() {
		// Returns the wrapped interface's own address, so calls made through it skip this class's
		// logging.
		return _target.getAddress();
	}

	private final IUnknown _target;
	private final Object _owner;
}
