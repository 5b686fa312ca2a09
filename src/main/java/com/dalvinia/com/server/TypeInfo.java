package com.dalvinia.com.server;

/**
 * ITypeInfo: type information of an automation object implemented in Java.
 */
public interface TypeInfo extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{00020401-0000-0000-C000-000000000046}", 1, 1, 2, 2, 4, 2, 2, 3, 7, 5, 5, 2, 3, 3, 2, 2, 1, 1, 1); //$NON-NLS-1$
}
