/*
 * Wraps a Windows process handle as a java.lang.Process whose lifecycle calls, CPU time, priority
 * class, access token and close are native methods. The Java side adds two things: CPU time
 * conversion into any TimeUnit, and wrapping of priority ids in PriorityClass objects. A zero
 * handle is rejected at construction. The standard streams are never connected; each getter
 * returns a new null stream. Close can be called directly through Closeable and is also called
 * from finalize. The int constants are Windows process access-right bit flags.
 */
package com.dalvinia.process;

import com.aldelix.io.NullInputStream;
import com.aldelix.io.NullOutputStream;
import com.dalvinia.windows.security.AccessToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Native Windows functions for processes id's
 */
public final class WindowsProcess extends Process implements Closeable
{
    /**
     * Native process handle; assigned only in the constructor, after the zero check.
     */
    private long _handle;

    /**
     * Create WindowsProcess from a handle
     * @param handle process handle
     */
    private WindowsProcess(long handle)
    {
        // A zero handle is refused with a NullPointerException, so every instance holds a nonzero
        // handle.
        if(handle==0)
        {
            throw new NullPointerException("Invalid Handle");
        }
        _handle=handle; 
    }

    @Override
    public native void     destroy();

    @Override
    public native int      exitValue();

    @Override
    public native int      waitFor()
        throws InterruptedException;


    @Override
    protected void finalize()
        throws Throwable
    {
        // Calls close() before the superclass finalizer runs, so an instance dropped without an
        // explicit close still has it called when finalized.
        close();
        super.finalize();
    }

    @Override
    public native void close()
        throws IOException;

    public native long       getCpuTime()
        throws IOException;

    public long       getCpuTime(TimeUnit unit)
        throws IOException
    {
        // Raw native count, in 100 ns ticks as the note below says.
        long value=getCpuTime();
        TimeUnit native_unit;
        // native value is in 100 ns units
        if(unit.compareTo(TimeUnit.MICROSECONDS)>=0)
        {
            // Every unit from microseconds upward is divided down to whole microseconds first,
            // dropping the last digit; for example, 25 ticks become 2 µs and then 0 ms.
            value/=10;
            native_unit = TimeUnit.MICROSECONDS;  
        }
        else
        {
            // Only NANOSECONDS reaches here; each tick is 100 ns, so 25 ticks give 2500 ns.
            value*=100;
            native_unit = TimeUnit.NANOSECONDS;  
        }
        return unit.convert(value,native_unit); 
        
    }
    
    public void setPriorityClass(PriorityClass pc)
        throws IOException
    {
        // Passes the numeric Windows id held by the PriorityClass to the native setter.
        setPriorityClassId(pc._windows_priority_class);
    }
    
    private native void setPriorityClassId(int pc_id)
        throws IOException;
    
    public PriorityClass getPriorityClass()
        throws IOException
    {
        // Wraps the native id in a new PriorityClass on each call.
        return new PriorityClass(getPriorityClassId());
    }
    
    private native int getPriorityClassId()
        throws IOException;

    public native AccessToken getAccessToken(int desired_rights)
        throws IOException;


    public static final int  SYNCHRONIZE                    =0x00100000;
    public static final int  PROCESS_TERMINATE              =0x00000001;
    public static final int  PROCESS_CREATE_THREAD          =0x00000002;
    public static final int  PROCESS_VM_OPERATION           =0x00000008;
    public static final int  PROCESS_VM_READ                =0x00000010;
    public static final int  PROCESS_VM_WRITE               =0x00000020;
    public static final int  PROCESS_DUP_HANDLE             =0x00000040;
    public static final int  PROCESS_CREATE_PROCESS         =0x00000080;
    public static final int  PROCESS_SET_QUOTA              =0x00000100;
    public static final int  PROCESS_SET_INFORMATION        =0x00000200;
    public static final int  PROCESS_QUERY_INFORMATION      =0x00000400;
    public static final int  PROCESS_SUSPEND_RESUME         =0x00000800;
    public static final int  PROCESS_QUERY_LIMITED_INFORMATION   =0x00001000;
    public static final int  PROCESS_ALL_ACCESS             =(0x000F0000|0x00100000|0x0000FFF);

    @Override
    public InputStream getErrorStream(){
        // No pipe to the process exists; this getter and the two below each return a new empty
        // stream on every call.
        return new NullInputStream();
    }

    @Override
    public InputStream getInputStream(){
        return new NullInputStream();
    }
        
    @Override
    public OutputStream getOutputStream(){
        return new NullOutputStream();
    }

}
