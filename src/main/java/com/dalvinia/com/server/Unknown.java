package com.dalvinia.com.server;

import com.aldelix.util.DebugProperties;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * A COM object implemented in Java (IUnknown). It hands out the adapters (method tables) it has
 * registered for the interfaces it implements.
 */
public interface Unknown
{
	int S_OK = 0;
	int S_FALSE = 1;
	int E_NOTIMPL = 0x80004001;
	int E_NOINTERFACE = 0x80004002;
	int E_POINTER = 0x80004003;
	int E_FAIL = 0x80004005;
	int E_OUTOFMEMORY = 0x8007000E;

	/** IUnknown {00000000-0000-0000-C000-000000000046}, the root of every definition */
	InterfaceDefinition<Unknown> DEFINITION = InterfaceDefinition.UNKNOWN_DEFINITION;

	/**
	 * @return the target that handles this object's IUnknown calls (itself, or the outer object
	 *         of an aggregate)
	 */
	UnknownTarget getUnknownTarget();

	/**
	 * @return the adapter for riid with a reference added, or null when the object has none
	 */
	MethodTable<?> QueryInterface(GUID riid);

	/**
	 * @return the adapter for the definition with a reference added, or null
	 */
	<T extends Unknown> MethodTable<? extends T> QueryInterface(InterfaceDefinition<T> definition);

	/**
	 * Called by each adapter when it is created for this object.
	 */
	void registerAdapter(MethodTable<?> adapter);

	/** true to log every QueryInterface answered by a Java COM object */
	boolean DEBUG_QUERY_INTERFACE = CoreOlePlugin.DEBUG_COM || DebugProperties.getDebugState("CoreOle.Debug_QueryInterface"); //$NON-NLS-1$
}
