package com.dalvinia.com.server;

import com.dalvinia.com.BinaryBuffer;

/**
 * IInternetProtocol: a pluggable protocol handler implemented in Java.
 */
public interface InternetProtocol extends InternetProtocolRoot
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(InternetProtocolRoot.DEFINITION, "{79eac9e4-baf9-11ce-8c82-00aa004ba90b}", 3, 4, 1, 0); //$NON-NLS-1$

	/**
	 * Reads the next data into buffer.
	 * 
	 * @return S_OK when more data follows, S_FALSE at the end, E_PENDING when none is ready yet
	 */
	int Read(BinaryBuffer buffer);

	int LockRequest(int dwOptions);

	int UnlockRequest();
}
