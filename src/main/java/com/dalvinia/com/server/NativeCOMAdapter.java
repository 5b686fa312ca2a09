package com.dalvinia.com.server;

/**
 * Base class for implementing COM interfaces in Java through a
 * natively created vtbl.  Most implementations will want to implement
 * a {@link InterfaceDefinition}-specific subclass to provide greater
 * type safety.
 *
 * @param <U> The COM interface type that this adapter wraps.
 */
public class NativeCOMAdapter<U extends Unknown> extends NativeUnknown implements MethodTable<U> {
	static {
		// Runs once when the class loads, so the native methods are set up before any constructor
		// reaches createVtbl.
		initNativeComAdapterMethods();
	}
	
	/**
	 * Construct and create wrapper around the specified COM object.
	 * @param definition definition of the COM object type that will
	 * 		fulfill QueryInterface calls.
	 * @param object The COM object that will report that it implements
	 * 		functions in the given <code>definition</code>
	 * @param target The object that will implement calls for this
	 * 		adapter.
	 */
	public NativeCOMAdapter(InterfaceDefinition<U> definition, U object, UnknownTarget target){ 
		// Only definition is checked here; a null target fails with a NullPointerException at
		// _target.asUnknown().
		if(definition == null){ throw new NullPointerException("definition"); }
		_definition = definition;		
		_target = target;
		// The vtbl is built before the adapter registers with object, so any registered adapter
		// already has one.
		createVtbl(object, _target.asUnknown());
		object.registerAdapter(this);
	}
	
	/**
	 * Construct and create wrapper around the specified COM object.
	 * @param definition definition of the COM object type that will
	 * 		fulfill QueryInterface calls.
	 * @param object The COM object that will (directly) handle calls
	 * 		for this interface.  
	 */
	public NativeCOMAdapter(InterfaceDefinition<U> definition, U object){
		this(definition, object, object.getUnknownTarget());
	}
	
	/**
	 * Creates & initializes the native vtbl.
	 */
	protected native void createVtbl(U object, int target);
	
	/** {@inheritDoc} */
	public synchronized native void dispose();
	
	/** {@inheritDoc} */
	public int AddRef(){
		// The adapter keeps no count of its own; AddRef and Release go straight to the target.
		return _target.AddRef();
	}
	
	/** {@inheritDoc} */
	public int Release(){
		return _target.Release();
	}
	
	/**
	 * The {@link InterfaceDefinition} that this adapter is for.
	 */
	public InterfaceDefinition<U> getDefinition(){ return _definition; }
	
	private static native void initNativeComAdapterMethods();
	
	protected final InterfaceDefinition<U> _definition;
	private final UnknownTarget _target;
}
