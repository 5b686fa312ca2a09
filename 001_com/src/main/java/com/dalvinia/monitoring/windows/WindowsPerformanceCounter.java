/*
 * Wraps one native PDH counter handle and writes its sampled value into a shared ByteBuffer. The
 * constructor gets the owning monitor's query handle and creates the native counter in it. After
 * that, the sample type chosen through setSampleType decides two things: the PDH format flags
 * passed to the native store call, and how far the buffer position advances. Type and flag updates
 * share the monitor's counter lock.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A lightweight PDH counter that stores its values into java.nio.ByteBuffers
 * in native byte order. The sample type set by the
 * {@link #setSampleType(DataSampleType)} method determines the format of the
 * value stored in the buffer.
 */
public class WindowsPerformanceCounter extends DataCounter {

  public WindowsPerformanceCounter(WindowsMonitorImp monitor, CounterDescriptor counter, String countername)
          throws PdhException {
    super(monitor, counter);
    _counter_path = countername;
    long query_handle = monitor.getQueryHandle();
    // A zero handle means the monitor has no usable query, so the counter is rejected before any
    // native call is made.
    if (query_handle == 0) {
      throw new IllegalArgumentException("Invalid query handle");
    }
    createHandle(query_handle);

    if (DEBUG_COUNTER_CREATION) {
      Debug.log.out("WindowsPerformanceCounter - created counter to: " + countername);
    }
  }

  @Override
  public String toString() {
    return _counter_path;
  }

  @Override
  public void setSampleType(DataSampleType type) {
    // hold the counter lock across the type and format flag updates.
    synchronized (_monitor.getCounterLock()) {
      super.setSampleType(type);
      // Passing the current flags back in keeps their non-type bits and replaces only the
      // data-type bits with those of the new type, so the type and the flags never disagree while
      // the lock is held.
      setPdhFormatFlags(_format_flags);
    }
  }

  /**
   * The mask 0xff0 clears bits 4 to 11, which hold PDH_FMT_RAW through PDH_FMT_LARGE, and keeps
   * the scaling, no-data and capping bits. For example, flags 0x1200 (NOSCALE and DOUBLE) with a
   * type whose Windows flags are PDH_FMT_LONG give 0x1000 | 0x100 = 0x1100.
   */
  public void setPdhFormatFlags(int flags) {
    synchronized (_monitor.getCounterLock()) {
      // replace the data type bits with those of the sample type
      _format_flags = (flags & ~0xff0) | _type.getWindowsFormatFlags();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // _handle starts at 0, so a counter whose handle was never set is not closed here.
    if (_handle != 0) {
      close();
    }
    super.finalize();
  }

  @Override
  public boolean isMeasuring(CounterDescriptor counter) {
    boolean result = super.isMeasuring(counter);
    // When the base test fails, the counter still matches if the descriptor's Windows paths
    // contain this counter's exact path string; a failure to resolve those paths counts as no
    // match.
    if (!result && (counter != null)) {
      try {
        List<String> counters = counter.getWindowsPaths(_monitor);
        result = (counters != null) && counters.contains(_counter_path);
      } catch (PerformanceMonitorException pme) {
        result = false;
      }
    }

    return result;
  }

  @Override
  protected void storeValueInBuffer(ByteBuffer buffer) throws PdhException {
    int position = buffer.position();
    // The native call receives the position explicitly; advancing by the sample type's data size
    // afterwards places the next value just after this one.
    storeValueInBuffer(_handle, _format_flags, position, buffer);
    buffer.position(position + getType()._data_size);
  }

  public PerformanceCounterInfo getInfo(boolean help) throws PerformanceMonitorException {
    return new PerformanceCounterInfo(this, help);
  }

  private static native void storeValueInBuffer(long handle, int format_flags, int position, ByteBuffer buffer)
          throws PdhException;

  public native void setScaleFactor(int scale_factor) throws PdhException;

  // PDH_FORMAT flags used when formatting a counter value
  public static final int PDH_DEFAULT_FMT_FLAGS = 0x00000000;
  public static final int PDH_FMT_RAW = 0x00000010;
  public static final int PDH_FMT_ANSI = 0x00000020;
  public static final int PDH_FMT_UNICODE = 0x00000040;
  public static final int PDH_FMT_LONG = 0x00000100;
  public static final int PDH_FMT_DOUBLE = 0x00000200;
  public static final int PDH_FMT_LARGE = 0x00000400;
  public static final int PDH_FMT_NOSCALE = 0x00001000;
  public static final int PDH_FMT_1000 = 0x00002000;
  public static final int PDH_FMT_NODATA = 0x00004000;
  public static final int PDH_FMT_NOCAP100 = 0x00008000;

  private native void createHandle(long query_handle) throws PdhException;

  @Override
  protected native void close() throws PdhException;

  final String _counter_path;

  private long _handle = 0;
  private int _format_flags = 0;

  public static boolean DEBUG_COUNTER_CREATION = DebugProperties.getDebugState("WindowsPerformanceCounter.create");
}
