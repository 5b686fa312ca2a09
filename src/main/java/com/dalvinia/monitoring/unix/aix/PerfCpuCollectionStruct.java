/*
 * Native collection of per-cpu structs whose count comes from the native countStructures before
 * the buffer is allocated. reload is native, and a clone keeps the same size and count.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfCpuCollectionStruct extends NativeAixStruct
{
	public PerfCpuCollectionStruct(int structsize) throws IOException
	{this(structsize, countStructures(structsize));}

	public PerfCpuCollectionStruct(int structsize, int cpus)
	{super(structsize, cpus);}

	protected PerfCpuCollectionStruct(PerfCpuCollectionStruct copy)
	{super(copy);}

	public AixStruct cloneState()
	{return new PerfCpuCollectionStruct(this);}

	public native void reload()
	throws IOException;

	public static native int countStructures(int structsize)
	throws IOException;
}
