package com.dalvinia.com.server;

/**
 * Receives the IUnknown calls (QueryInterface, AddRef, Release) of a COM object's adapters.
 */
public interface UnknownTarget
{
	/**
	 * @param riid address of the requested interface id
	 * @param ppv address receiving the interface pointer
	 * @return the HRESULT
	 */
	int QueryInterface(int riid, int ppv);

	int AddRef();

	int Release();

	/**
	 * @return the address of a native IUnknown that forwards to this target
	 */
	int asUnknown();
}
