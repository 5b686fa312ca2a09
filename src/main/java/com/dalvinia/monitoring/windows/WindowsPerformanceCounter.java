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
 * A data counter backed by a PDH counter handle that lives in its monitor's query.
 */
public class WindowsPerformanceCounter extends DataCounter {
  /**
   * Constructor
   * @param monitor
   * @param counter
   * @param countername
   * @throws PdhException if the counter cannot
   *   be opened or found
   */
  public WindowsPerformanceCounter(WindowsMonitorImp monitor, CounterDescriptor counter, String countername) throws PdhException {
    super(monitor, counter);
    _counter_path = countername;
    //handle counter creation
    long query_handle = monitor.getQueryHandle();
    // A zero handle means there is no query to attach to. The counter must belong to this
    // monitor's query and no other.
    if(query_handle == 0) throw new IllegalArgumentException("Invalid query handle");
    createHandle(query_handle);
    if(DEBUG_COUNTER_CREATION) Debug.log.out("WindowsPerformanceCounter - created counter to: " + countername);
  }
  public String toString() {
    return _counter_path;
  }
  /**
   * Resets the format information
   * @param type
   */
  public void setSampleType(DataSampleType type) {
    // The sample type and the format flags change together under the monitor's counter lock.
    synchronized(_monitor.getCounterLock()) {
      super.setSampleType(type);
      // Re-applies the current flags so the type-dependent bits are recomputed for the new type.
      setPdhFormatFlags(_format_flags);
    }
  }
  /**
   * Sets the format flags to pass to PdhGetFormatedCounterValue
   * Useful values of format may be:<ul>
   * <li>PDH_FMT_DOUBLE</li>
   * <li>PDH_FMT_NODATA</li>
   * </ul>
   * These constants are listed in this class
   * @param format_flags
   */
  public void setPdhFormatFlags(int format_flags) {
    synchronized(_monitor.getCounterLock()) {
      // Parses as (format_flags & ~0xFF0) | type flags. It clears RAW through LARGE (0x010 to
      // 0x800) and keeps 0x1000 and above. Example: 0x8100 becomes 0x8000, and a type giving 0x200
      // yields 0x8200.
      _format_flags = format_flags & ~0xFF0 | _type.getWindowsFormatFlags();
    }
  }
  /**
   * Cleanly close the counter
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // Closes only if a handle is still open.
    if(_handle != 0) close();
    super.finalize();
  }
  /**
   * Please view the comment note on the parent method
   * @param counter
   * @return
   */
  public boolean isMeasuring(CounterDescriptor counter) {
    boolean result = super.isMeasuring(counter);
    // Falls back to matching this counter's exact path against the descriptor's expanded Windows
    // paths. A lookup failure counts as not measuring.
    if(!result && counter != null) {
      try {
        List<String> counters = counter.getWindowsPaths(_monitor);
        result = (counters != null && counters.contains(_counter_path));
      } catch(PerformanceMonitorException pme) {
        result = false;
      }
    }
    return result;
  }
  /**
   * Reads a value out of the counter
   * @param buffer
   * @throws PdhException
   */
  protected void storeValueInBuffer(ByteBuffer buffer) throws PdhException {
    // The native call writes at an absolute position and does not move the buffer. The position is
    // then advanced by the type's data size so the next value lands after this one.
    int position = buffer.position();
    storeValueInBuffer(_handle, _format_flags, position, buffer);
    buffer.position(position + getType()._data_size);
  }
  /**
   * @param help
   * @return
   * @throws PerformanceMonitorException
   */
  public PerformanceCounterInfo getInfo(boolean help) throws PerformanceMonitorException {
    return new PerformanceCounterInfo(this, help);
  }
  /**
   * Stores the formatted counter value into the buffer at the given position
   * @param handle pdh handle
   * @param format_flags
   * @param position
   * @param buffer
   * @throws PdhException if a PdhGetFormatedCounterValue call fails
   */
  private native static void storeValueInBuffer(long handle, int format_flags, int position, ByteBuffer buffer) throws PdhException;
  /**
   * Sets the scale factor of the counter
   * @param scalefactor
   */
  public native void setScaleFactor(int scalefactor) throws PdhException;
  /**
   * <p>When you open a connection to the PDH, an internal collection of counter handles is defined.
   * Each counter must belong to this handle and no other. If it doesn't belong to the handle,
   * the application may lock up, or bad things may happen.</p>
   * @param query_handle
   * @throws PdhException
   */
  private native void createHandle(long query_handle) throws PdhException;
  /**
   * Closes the counter handle
   * @throws PdhException
   */
  protected native void close() throws PdhException;
  /**
   * Windows helper pointer
   */
  private long _handle = 0;
  /**
   * Windows format spec
   */
  private int _format_flags = 0;
  /**
   * Compared verbatim against getWindowsPaths results, so it must be in the same expanded form.
   */
  final String _counter_path;

  //
  //PDH format flags
  public static final int PDH_DEFAULT_FMT_FLAGS = 0x0000;
  /**
   * Bits 0x010 to 0x800 are always replaced by the sample type's bits in setPdhFormatFlags. Only
   * the higher bits survive from a caller.
   */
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
  
  public static boolean DEBUG_COUNTER_CREATION = DebugProperties.getDebugState("WindowsPerformanceCounter.create");
}
