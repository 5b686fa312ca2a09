/*
 * Native buffer holding one AIX partition structure, refilled by the native reload; cloneState
 * builds a new struct of the same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfPartitionStruct extends NativeAixStruct
{
    public PerfPartitionStruct(int structsize)
    {
        super(structsize);
    }

    @Override
    public AixStruct cloneState()
    {
        return new PerfPartitionStruct(getSizePerStructure());
    }
    
    @Override
    public native void reload() throws IOException;
}
