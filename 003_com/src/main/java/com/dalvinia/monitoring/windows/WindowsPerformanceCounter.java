/*
 * Wraps one native Windows performance counter, whose handle is created under the owning monitor's
 * query handle. The PDH format flags always carry the value-type bit of the current
 * DataSampleType, and both are changed under the monitor's counter lock. storeValueInBuffer has
 * native code write this counter's value at the buffer's current position and then advances the
 * buffer by the type's data size, so successive counters pack one after another. isMeasuring
 * widens the parent's match by also accepting a descriptor whose resolved Windows paths include
 * this counter's path.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encapsulates one Windows performance counter.
 *
 */
public class WindowsPerformanceCounter extends DataCounter {

    /**
     * super runs first so that _monitor is set before the query handle is read; a zero handle is
     * rejected before any native handle is created.
     */
    public WindowsPerformanceCounter(WindowsMonitorImp monitor, CounterDescriptor own, String counter_path) throws PdhException {
        super(monitor, own);
        _counter_path = counter_path;

        // Get parent query
        long query_handle = monitor.getQueryHandle();
        if(query_handle == 0L)
            throw new IllegalArgumentException("Invalid query handle");

        createHandle(query_handle);
    }

    public String toString() {
        return _counter_path;
    }

    /**
     * super.setSampleType must run first so that setPdhFormatFlags reads the new _type when it
     * swaps the value-type bit.
     */
    public void setSampleType(DataSampleType type) {
        synchronized(_monitor.getCounterLock())
        {
             super.setSampleType(type);
             // Include new sample type
             setPdhFormatFlags(_format_flags);
        }
    }

    public void setPdhFormatFlags(int flags) {
        synchronized(_monitor.getCounterLock())
        {
            // Clear the value type flags
            flags = (flags & ~0xFF0);
            // Merge to ensure that the desired value type flag is
            // included for this counter's DataSampleType
            flags = flags | _type.getWindowsFormatFlags();
            // For example, flags 0x1200 (NOSCALE with DOUBLE) masked with ~0xFF0 become 0x1000,
            // and the sample type's own flag is then ORed in, so only scaling bits set by the
            // caller survive.
            _format_flags = flags;
        }
    }

    /**
     * A zero _handle is treated as having no native handle to close.
     */
    protected void finalize() throws Throwable {
        if(_handle != 0L)
        {
            close();
        }

        super.finalize();
    }

    public boolean isMeasuring(CounterDescriptor gauge)
    {
        boolean match = super.isMeasuring(gauge);
        // A PerformanceMonitorException while resolving the descriptor's paths counts as no match
        // rather than an error.
        if(!match && gauge != null)
        {
            try {
                List<String> paths = gauge.getWindowsPaths(_monitor);
                match = ((paths != null) && (paths.contains(_counter_path)));
            } catch (PerformanceMonitorException e) {
                match = false;
            }
        }

        return match;
    }

    /**
     * The native call is given the absolute position, and the position is then set explicitly, so
     * the advance does not depend on what the native code does with the position.
     */
    protected void storeValueInBuffer(ByteBuffer values) throws PdhException
    {
        int position = values.position();
        storeValueInBuffer(_handle, _format_flags, position, values);
        values.position(position+getType()._data_size);
    }

    public PerformanceCounterInfo getInfo(boolean refresh) throws PerformanceMonitorException
    {
        return new PerformanceCounterInfo(this, refresh);
    }

    private static native void storeValueInBuffer(long handle, int format_flags, int buffer, ByteBuffer values) throws PdhException;
    public native void setScaleFactor(int factor) throws PdhException;

    /*
     * More native methods implemented with C-code
     */

    private native void createHandle(long query_handle) throws PdhException;
    protected native void close() throws PdhException;

    private long _handle = 0L;

  /**
    * Format flag values from pdh.h
    *
    */
    private int _format_flags = PDH_DEFAULT_FMT_FLAGS;
    /**
     * The literal counter path, used by toString and by isMeasuring.
     */
    final String _counter_path;

    public static final int PDH_DEFAULT_FMT_FLAGS =        0;
    /**
     * Bits 0x10 through 0x400 fall inside the 0xFF0 mask that setPdhFormatFlags clears; 0x1000 and
     * above are kept.
     */
    public static final int PDH_FMT_RAW          =   0x10;
    public static final int PDH_FMT_ANSI         =   0x20;
    public static final int PDH_FMT_UNICODE      =   0x40;
    public static final int PDH_FMT_LONG         =  0x100;
    public static final int PDH_FMT_DOUBLE       =  0x200;
    public static final int PDH_FMT_LARGE        =  0x400;
    public static final int PDH_FMT_NOSCALE      = 0x1000;
    public static final int PDH_FMT_1000         = 0x2000;
    public static final int PDH_FMT_NODATA       = 0x4000;
    public static final int PDH_FMT_NOCAP100     = 0x8000;

}
