/*
 * Single cpu-total struct with a native reload; cloneState allocates a fresh one of the same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfCpuStruct extends NativeAixStruct
{
	public PerfCpuStruct(int size)
	{super(size);}

	public AixStruct cloneState()
	{return new PerfCpuStruct(this.getSizePerStructure());}

	public native void reload()
	throws IOException;
}
