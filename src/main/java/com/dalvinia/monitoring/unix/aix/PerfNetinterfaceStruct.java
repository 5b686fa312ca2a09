/*
 * Native buffer holding one AIX network interface structure, refilled by the native reload;
 * cloneState builds a new struct of the same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfNetinterfaceStruct extends NativeAixStruct
{
    public PerfNetinterfaceStruct(int structsize)
    {
        super(structsize);
    }

    @Override
    public AixStruct cloneState()
    {
        return new PerfNetinterfaceStruct(getSizePerStructure());
    }
    
    @Override
    public native void reload() throws IOException;
}
