package com.dalvinia.com.server;

/**
 * IInternetProtocolEx
 */
public interface InternetProtocolEx extends InternetProtocol
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(InternetProtocol.DEFINITION, "{C7A98E66-1010-492c-A1C8-C809E1F75905}", 5); //$NON-NLS-1$
}
