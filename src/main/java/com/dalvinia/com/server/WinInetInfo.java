package com.dalvinia.com.server;

import com.dalvinia.com.BinaryBuffer;

/**
 * IWinInetInfo: the WinInet options of a request.
 */
public interface WinInetInfo extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{79eac9d6-bafa-11ce-8c82-00aa004ba90b}", 3); //$NON-NLS-1$

	int QueryOption(int dwOption, BinaryBuffer pBuffer);
}
