package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The bytes of one AIX perfstat structure, reloaded on each sample.
 */
public interface AixStruct
{
	/** @return the bytes of the structure as of the last reload */
	ByteBuffer getBuffer();

	/** Reads the current contents of the structure. */
	void reload() throws IOException;

	/** @return a new structure of the same kind, holding no data until it is reloaded */
	AixStruct cloneState();
}
