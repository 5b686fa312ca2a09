/*
 * Wraps a native Windows process handle as a java.lang.Process, and most operations are native
 * methods acting on the stored handle. The stream getters return null streams, so no process input
 * or output passes through this class. CPU time and priority class are read and set through the
 * handle, with PriorityClass carrying the Windows class number across the native boundary.
 * finalize calls close, so close still runs if the caller never calls it.
 */
package com.dalvinia.process;

import com.aldelix.io.NullInputStream;
import com.aldelix.io.NullOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public final class WindowsProcess extends Process implements Closeable
{
   private long _handle;
   private final int _process_id;

   private static final int PID_MISSING = -1;

   @Deprecated
   private WindowsProcess(long handle)
   {
      this(handle, PID_MISSING);
   }

   private WindowsProcess(long handle, int id)
   {
      // A zero handle is rejected here, so every instance holds a nonzero handle.
      if (handle == 0)
	 throw new NullPointerException("Invalid Handle");

      _handle = handle;
      _process_id = id;
   }

   public native void destroy();
   public native int  exitValue();
   public native int  waitFor() throws InterruptedException;

   @Override
   @SuppressWarnings({"deprecation", "FinalizeDeclaration"})
   protected void finalize() throws Throwable
   {
      close();
      super.finalize();
   }

   public int getProcessId()
   {
      // Instances built without a pid hold PID_MISSING, and this turns it into an exception
      // instead of returning -1.
      if (_process_id == PID_MISSING)
	 throw new NoSuchElementException("PID not supplied by native library");

      return _process_id;
   }

   /**
    * Close the handle for the Windows Process.
    */
   public native void close() throws IOException;

   public native long getCpuTime() throws IOException;

   public long getCpuTime(TimeUnit unit) throws IOException
   {
      long tm = getCpuTime();

      TimeUnit preconvert;

      // Units of microseconds or coarser divide the 100-ns ticks by 10, and only nanoseconds
      // multiply them by 100. Example: 25 ticks asked for in milliseconds become 2 microseconds,
      // which truncates to 0 ms, while in nanoseconds they give 2500.
      if (unit.compareTo(TimeUnit.MICROSECONDS) >= 0)
      {
	 tm /= 10; // 100 nanosecond granularity
	 preconvert = TimeUnit.MICROSECONDS;
      }
      else
      {
	 tm *= 100;
	 preconvert = TimeUnit.NANOSECONDS;	
      }

      return unit.convert(tm, preconvert);
   }
   
   public void setPriorityClass(PriorityClass pc) throws IOException
   {
      setPriorityClassId(pc._windows_priority_class);
   }

   private native void setPriorityClassId(int classId) throws IOException;

   public PriorityClass getPriorityClass() throws IOException
   {
      // Each call returns a new instance, so compare it against the constants with equals, not ==.
      return new PriorityClass(getPriorityClassId());
   }

   private native int getPriorityClassId() throws IOException;


   public InputStream getErrorStream()
   {
      return new NullInputStream();
   }

   public InputStream getInputStream()
   {
      return new NullInputStream();
   }

   public OutputStream getOutputStream()
   {
      return new NullOutputStream();
   }

   /**
    * These are Windows process access-right bit flags, meant to be combined with bitwise OR.
    */
   public static final int PROCESS_CREATE_PROCESS              = 0x0080;
   public static final int PROCESS_CREATE_THREAD               = 0x0002;
   public static final int PROCESS_DUP_HANDLE                  = 0x0040;
   public static final int PROCESS_QUERY_INFORMATION           = 0x0400;
   public static final int PROCESS_QUERY_LIMITED_INFORMATION   = 0x1000;
   public static final int PROCESS_SET_INFORMATION             = 0x0200;
   public static final int PROCESS_SET_QUOTA                   = 0x0100;
   public static final int PROCESS_SUSPEND_RESUME              = 0x0800;
   public static final int PROCESS_TERMINATE                   = 0x0001;
   public static final int PROCESS_VM_OPERATION                = 0x0008;
   public static final int PROCESS_VM_READ                     = 0x0010;
   public static final int PROCESS_VM_WRITE                    = 0x0020;
   public static final int SYNCHRONIZE                         = 0x100000;

   public static final int PROCESS_ALL_ACCESS                  = 0x1F0FFF;
}
