package com.dalvinia.com.server;

/**
 * IEnumString implemented in Java.
 */
public interface EnumString extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{00000101-0000-0000-C000-000000000046}", 3, 1, 0, 1); //$NON-NLS-1$
}
