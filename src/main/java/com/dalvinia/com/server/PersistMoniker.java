package com.dalvinia.com.server;

/**
 * IPersistMoniker: a document loaded from a moniker.
 */
public interface PersistMoniker extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{79eac9c9-baf9-11ce-8c82-00aa004ba90b}", 1, 0, 4, 3, 2, 1); //$NON-NLS-1$
}
