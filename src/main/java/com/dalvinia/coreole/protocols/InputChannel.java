package com.dalvinia.coreole.protocols;

import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.server.Internet;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of the data a protocol hands to IInternetProtocol::Read.
 */
public interface InputChannel extends Closeable
{
	int S_OK = 0;
	int S_FALSE = 1;
	int E_PENDING = Internet.E_PENDING;
	int BINDF_ASYNCHRONOUS = Internet.BINDF_ASYNCHRONOUS;
	int BINDF_ASYNC_STORAGE = Internet.BINDF_ASYNC_STORAGE;

	/**
	 * Fills buffer with the next data, replacing what it held.
	 * 
	 * @return S_OK (0) when more data may follow, S_FALSE (1) at the end of the data, E_PENDING
	 *         when no data is ready yet
	 */
	int read(BinaryBuffer buffer) throws IOException;
}
