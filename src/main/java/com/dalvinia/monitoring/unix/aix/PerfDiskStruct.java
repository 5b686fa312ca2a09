/*
 * Single disk-total struct with a native reload; a clone is a fresh struct of the same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfDiskStruct extends NativeAixStruct
{
	public PerfDiskStruct(int structsize)
	{super(structsize);}

	public AixStruct cloneState()
	{return new PerfDiskStruct(getSizePerStructure());}

	public native void reload()
	throws IOException;
}
