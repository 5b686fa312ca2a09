package com.dalvinia.com.server;

/**
 * IDocHostUIHandler2
 */
public interface DocHostUIHandler2 extends DocHostUIHandler
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(DocHostUIHandler.DEFINITION, "{3050f6d0-98b5-11cf-bb82-00aa00bdce0b}", 2); //$NON-NLS-1$

	/**
	 * @return the registry key path overriding the user settings, or null for none
	 */
	String GetOverrideKeyPath();
}
