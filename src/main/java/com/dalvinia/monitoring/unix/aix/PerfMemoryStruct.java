/*
 * Single memory-total struct with a native reload; cloneState builds a fresh struct of the same
 * size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfMemoryStruct extends NativeAixStruct
{
	public PerfMemoryStruct(int structsize)
	{super(structsize);}

	public AixStruct cloneState()
	{return new PerfMemoryStruct(getSizePerStructure());}

	public native void reload()
	throws IOException;
}
