package com.dalvinia.com.server;

/**
 * The native vtbl through which one interface of a Java COM object is called.
 *
 * @param <U> the interface the table implements
 */
public interface MethodTable<U extends Unknown>
{
	int S_OK = Unknown.S_OK;
	int S_FALSE = Unknown.S_FALSE;
	int E_NOTIMPL = Unknown.E_NOTIMPL;
	int E_NOINTERFACE = Unknown.E_NOINTERFACE;
	int E_POINTER = Unknown.E_POINTER;
	int E_FAIL = Unknown.E_FAIL;
	int E_OUTOFMEMORY = Unknown.E_OUTOFMEMORY;

	int AddRef();

	int Release();

	/**
	 * @return the interface this table implements
	 */
	InterfaceDefinition<U> getDefinition();

	/**
	 * @return the address of the native interface pointer (the pointer to the vtbl)
	 */
	int getVtbl();

	/**
	 * Frees the native table.
	 */
	void dispose();
}
