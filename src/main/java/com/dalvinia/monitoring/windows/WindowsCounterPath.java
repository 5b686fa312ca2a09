package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Java wrapper for the Microsoft PDH path functions. Exposes the ability to:
 * <ul>
 * <li>Expand a path with a * (wildcard) into an array of string counter paths.</li>
 * <li>Resolve the parts of this path into a counter path string.</li>
 * </ul>
 */
public class WindowsCounterPath implements Cloneable{

  public WindowsCounterPath() {}

  public WindowsCounterPath(String path) throws PdhException, IOException {
    crack(path);
  }

  /**
   * A shallow copy is enough: every field is a String or an int, so setters on the copy leave the
   * original unchanged.
   */
  @Override
  public WindowsCounterPath clone() {
    try {
      return (WindowsCounterPath) super.clone();
    } catch (CloneNotSupportedException cnse) {
      throw new RuntimeException(cnse); // shouldn't ever happen
    }
  }

  static boolean arePathsEqual(WindowsCounterPath first, WindowsCounterPath second) throws PdhException {
    // True when exactly one side is null. When both are null, the identity check below returns
    // true.
    if (first == null ^ second == null) {
      return false;
    } else if (first == second) {
      return true;
    } else {
      // All six path parts must match, and the instance index must match too, so paths that differ
      // only by index are unequal.
      return Utils.equal(first._host_name, second._host_name) &&
             Utils.equal(first._object_name, second._object_name) &&
             Utils.equal(first._counter_name, second._counter_name) &&
             Utils.equal(first._parent_instance_name, second._parent_instance_name) &&
             Utils.equal(first._instance_name, second._instance_name) &&
             first._instance_index == second._instance_index;
    }
  }

  // parse the given path string into the parts of this object.
  private native void crack(String path) throws PdhException, CodedSystemException;

  /**
   * Maps a performance index to the name the given host uses for it; a null host name is passed
   * through for the local machine.
   */
  static native String lookupName(String host_name, int perf_index) throws PdhException, CodedSystemException;

  // Flags used by the various resolve methods on this class:
  public static final int PDH_PATH_WBEM_RESULT = 1;
  public static final int PDH_PATH_WBEM_INPUT = 2;
  public static final int PDH_PATH = 0;

  // Flags used when expanding wildcard paths:
  public static final int PDH_NOEXPANDCOUNTERS = 1;
  /**
   * Expansion flags are bits and may be combined with |, as SelectInstanceResolver does.
   */
  public static final int PDH_NOEXPANDINSTANCES = 2;

  /**
   * Set as the instance name to expand a path to every instance of the object.
   */
  public static final String WILDCARD_INSTANCE_NAME = "*";

  public native String resolveCounterPath(int flags) throws PdhException, CodedSystemException;

  public String resolveCounterPath() throws PdhException, CodedSystemException {
    return resolveCounterPath(PDH_PATH);
  }

  public static native int rawLookupPerfIndex(String host_name, String counter_name)
          throws PdhException, CodedSystemException;

  public static native List<String> expandWildCardPath(String host_name, int expansion_flags)
          throws PdhException, CodedSystemException;

  public native List<String> expandWildCardPath(int path_flags, int expansion_flags)
          throws PdhException, CodedSystemException;

  /**
   * Expands using the plain path format, PDH_PATH.
   */
  public List<String> expandWildCardPath(int expansion_flags)
          throws PdhException, CodedSystemException {
    return expandWildCardPath(PDH_PATH, expansion_flags);
  }

  /**
   * Set the host name to use when resolving the path paths.
   *
   * @param host the host name to expand/resolve paths for.
   */
  public void setHostName(String host) {
    _host_name = host;
  }

  public String getHostName() {
    return _host_name;
  }

  /**
   * Sets the name of the object you are querying counters from such as "Processes", "Memory" etc.
   *
   * @param name the object name to populate this counter path with.
   */
  public void setObjectName(String name) {
    _object_name = name;
  }

  /**
   * Sets the name of the object you are querying counters from such as
   * "Processes", "Memory" etc, from the english name and a lookup rule to the
   * NLS specific name.
   *
   * @param nls_namer the NLS name lookup rule for this host.
   * @param name      the object name to populate this counter path with.
   */
  public void setObjectName(NlsLookupRule nls_namer, String name)
          throws PerformanceMonitorException {
    String nlsname = nls_namer.lookupNlsName(name);
    // A null name is passed through and clears the object name. A non-null name with no localized
    // match fails with the no-object status code instead of leaving a stale name.
    if ((nlsname == null) && (name != null)) {
      // PDH_CSTATUS_NO_OBJECT
      throw new PdhException(-1073738824, "No object for name " + name);
    }

    setObjectName(nlsname);
  }

  /**
   * Sets the name of the counter you are retrieving such as "Processor Queue Length".
   *
   * @param name the counter name to populate this counter path with.
   */
  public void setCounterName(String name) {
    _counter_name = name;
  }

  /**
   * Sets the name of the counter you are retrieving such as "Processor Queue
   * Length", from the english counter name.
   *
   * @param nls_namer the NLS name lookup rule for this host.
   * @param name      the english counter name, ok if null.
   * @throws PerformanceMonitorException if counter name in nls format is not
   *                                     found based on the passed english name.
   */
  public void setCounterName(NlsLookupRule nls_namer, String name)
          throws PerformanceMonitorException {
    String nlsname = nls_namer.lookupNlsName(name);
    // Same rule as setObjectName: null clears the name, and an unknown English name throws with
    // the no-counter status code.
    if ((nlsname == null) && (name != null)) {
      // PDH_CSTATUS_NO_COUNTER
      throw new PdhException(-1073738823, "No counter for name " + name);
    }

    setCounterName(nlsname);
  }

  /**
   * Sets the parent instance name.
   *
   * @param name the parent instance name to populate this counter path with.
   */
  public void setParentInstanceName(String name) {
    _parent_instance_name = name;
  }

  /**
   * Returns the name of the parent instance.
   *
   * @return the name of the parent instance.
   */
  public String getParentInstanceName() {
    return _parent_instance_name;
  }

  /**
   * Sets the name of the instance associated with this counter path.
   *
   * @param name the instance to return values for, may be the WILDCARD_INSTANCE_NAME.
   */
  public void setInstanceName(String name) {
    _instance_name = name;
  }

  /**
   * Returns the instance name associated with this counter path.
   *
   * @return the name of the instance, or null if none has been set.
   */
  public String getInstanceName() {
    return _instance_name;
  }

  /**
   * Sets the instance index used in the path.
   *
   * @param index the instance index to be used in the path.
   */
  public void setInstanceIndex(int index) {
    _instance_index = index;
  }

  // implementation fields
  private String _host_name = null;
  private String _object_name = null;
  private String _parent_instance_name = null;
  private String _instance_name = null;
  /**
   * Starts at -1 until setInstanceIndex is called; it takes part in arePathsEqual.
   */
  private int _instance_index = -1;
  private String _counter_name = null;
}
