package com.dalvinia.com.server;

import com.aldelix.util.DebugProperties;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * IServiceProvider implemented in Java.
 */
public interface ServiceProvider extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{6d5140c1-7436-11ce-8034-00aa006009fa}", 3); //$NON-NLS-1$

	/**
	 * @return the object giving the service, or null when there is none
	 */
	Unknown QueryService(GUID guidService);

	/** true to log every QueryService */
	boolean DEBUG_QUERY_SERVICE = CoreOlePlugin.DEBUG_COM || DebugProperties.getDebugState("CoreOle.Debug_QueryService"); //$NON-NLS-1$
}
