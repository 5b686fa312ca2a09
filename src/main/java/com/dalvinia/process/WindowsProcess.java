/*
 * A Process backed by a native process handle, where destroy, exitValue, waitFor, close, CPU time,
 * priority class and access token are native methods. The standard streams are not connected: each
 * getter returns a fresh null stream. Instances come only from the private constructors, which
 * reject a zero handle. The pid may be absent, in which case getProcessId throws. finalize also
 * calls close for instances that callers never closed.
 */
package com.dalvinia.process;

import com.aldelix.io.NullInputStream;
import com.aldelix.io.NullOutputStream;
import com.dalvinia.windows.security.AccessToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Windows-specific process class
 *
 * */
public final class WindowsProcess extends Process implements Closeable {
    /** Wraps a native process handle without a known process id
     */
    @Deprecated
    private WindowsProcess(long handle) {
        // This path has no pid, so it stores the PID_MISSING sentinel.
        this(handle, PID_MISSING);
    }

    private WindowsProcess(long handle, int id) {
        // A zero handle is rejected at once, so every instance holds a non-zero handle.
        if (handle==0) {
            throw new NullPointerException("Invalid Handle");
        }
        _handle = handle;

        _process_id = id;
    }

    /**
     * @see Process#destroy()
     */
    @Override
    public native void destroy();

    /**
     * @see Process#exitValue()
     */
    @Override
    public native int exitValue();

    @Override
    public native int waitFor() throws InterruptedException;

    /**
     * @see Object#finalize()
     */
    @SuppressWarnings("all")
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public int getProcessId() {
        if (_process_id==PID_MISSING)
            throw new NoSuchElementException("PID not supplied by native library");
        return _process_id;
    }

    @Override
    public native void close() throws IOException;

    public native long getCpuTime() throws IOException;

    public long getCpuTime(TimeUnit unit) throws IOException {
        long tm = getCpuTime();
        TimeUnit preconvert;
        // Enum order makes this true for MICROSECONDS and every coarser unit. Example: a raw
        // 25,000,000 with MILLISECONDS becomes 2,500,000 µs and then 2,500 ms. Dividing first
        // avoids the overflow that multiplying by 100 risks, at the cost of dropping remainders
        // below one microsecond.
        if (unit.compareTo(TimeUnit.MICROSECONDS)>=0) { // unit >= microseconds
            // convert to microseconds as Windows return 100s of nanoseconds
            tm/= 10;
            preconvert = TimeUnit.MICROSECONDS;
        } else {
            // Only NANOSECONDS reaches here: 25,000,000 becomes 2,500,000,000 ns.
            tm*=100;
            preconvert = TimeUnit.NANOSECONDS;
        }
        return unit.convert(tm, preconvert);
    } //-- end getCpuTime() --//

    public void setPriorityClass(PriorityClass pc) throws IOException {
        // Passes the wrapped id directly to native code.
        setPriorityClassId(pc._windows_priority_class);
    }

    private native void setPriorityClassId(int class_id) throws IOException;

    public PriorityClass getPriorityClass() throws IOException {
        // Returns a new instance each call, so compare it with equals rather than ==.
        return new PriorityClass(getPriorityClassId());
    }

    private native int getPriorityClassId() throws IOException;

    public native AccessToken getAccessToken(int access_rights) throws IOException;

    @Override
    public InputStream getErrorStream() {
        return new NullInputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new NullInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return new NullOutputStream();
    }

    private final static int PID_MISSING = -1;
    //
    // Create Process Access Flags
    //
    public static final int PROCESS_TERMINATE = 0x0001;
    public static final int PROCESS_CREATE_THREAD = 0x0002;
    public static final int PROCESS_VM_OPERATION = 0x0008;
    public static final int PROCESS_VM_READ = 0x0010;
    public static final int PROCESS_VM_WRITE = 0x0020;
    public static final int PROCESS_DUP_HANDLE = 0x0040;
    public static final int PROCESS_CREATE_PROCESS = 0x0080;
    public static final int PROCESS_SET_QUOTA = 0x0100;
    public static final int PROCESS_SET_INFORMATION = 0x0200;
    public static final int PROCESS_QUERY_INFORMATION = 0x0400;
    public static final int PROCESS_SUSPEND_RESUME = 0x0800;
    public static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;
    public static final int SYNCHRONIZE = 0x100000;
    public static final int PROCESS_ALL_ACCESS = 0x1F0FFF;


    /*yes, this is a signed long*/
    private long _handle;
    private final int _process_id;
} //-- end WindowsProcess --//
