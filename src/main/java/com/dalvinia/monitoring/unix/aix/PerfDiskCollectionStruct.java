/*
 * Native collection of per-disk structs, sized by the native countStructures before allocation.
 * reload is native, and a clone keeps the same size and count.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfDiskCollectionStruct extends NativeAixStruct
{
	public PerfDiskCollectionStruct(int structsize) throws IOException
	{this(structsize, countStructures(structsize));}

	public PerfDiskCollectionStruct(int structsize, int structcount)
	{super(structsize, structcount);}

	protected PerfDiskCollectionStruct(PerfDiskCollectionStruct copy)
	{super(copy);}

	public AixStruct cloneState()
	{return new PerfDiskCollectionStruct(this);}

	public native void reload()
	throws IOException;

	public static native int countStructures(int structsize) throws IOException;
}
