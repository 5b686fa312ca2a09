package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Used to work with Windows performance Data Helper counter paths
 * In order to use this, you've got to understand counter paths and the like.
 * <p>This is the class that does all the poking around with PDH in order to parse or format counter
 * path names. It's a convenience wrapper around some of PDH's functions. Check the "Using the PdhParseCounterPath function"
 * in Microsoft's data helper documentation for more information.</p>
 */
public class WindowsCounterPath implements Cloneable {
  /**
   * Path format selectors passed to resolveCounterPath and expandWildCardPath. PDH_PATH (0) is the
   * default the no-argument overloads pass.
   */
  public static final int PDH_PATH_WBEM_RESULT = 1;
  public static final int PDH_PATH_WBEM_INPUT = 2;
  public static final int PDH_PATH = 0;
  
  /**
   * Bit flags for expandWildCardPath. They can be combined, as in PDH_NOEXPANDCOUNTERS |
   * PDH_NOEXPANDINSTANCES == 3.
   */
  public static final int PDH_NOEXPANDCOUNTERS = 1;
  public static final int PDH_NOEXPANDINSTANCES = 2;

  /**
   * Instance name meaning every instance of the object.
   */
  public static final String WILDCARD_INSTANCE_NAME = "*";

  public WindowsCounterPath() { }
  /**
   * This creates a new windows counter path by cracking the supplied spec into the
   * various objects, instance names, etc.
   * @param path
   * @throws PdhException
   */
  public WindowsCounterPath(String path) throws PdhException, IOException {
    crack(path);
  }

  /**
   * A field copy is enough because every field is a String or an int. Changing the clone never
   * changes the original.
   */
  public WindowsCounterPath clone() {
    try {
      return (WindowsCounterPath)super.clone();
    } catch(CloneNotSupportedException cnse) {
      // This class implements Cloneable, so this branch is not expected to run.
      throw new RuntimeException(cnse);
    }
  }

  static boolean arePathsEqual(WindowsCounterPath a, WindowsCounterPath b) throws PdhException {
    // Exactly one side null gives false. Both null falls through to the identity test and gives
    // true.
    if((a == null) ^ (b == null)) return false;
    if(a == b) return true;
    // Every component counts, including the instance index. A path using index 2 and one using
    // index -1 differ even if their names match.
    if(Utils.equal(a._host_name, b._host_name)
       && Utils.equal(a._object_name, b._object_name)
       && Utils.equal(a._counter_name, b._counter_name)
       && Utils.equal(a._parent_instance_name, b._parent_instance_name)
       && Utils.equal(a._instance_name, b._instance_name)
       && a._instance_index == b._instance_index) return true;
    return false;
  }
  /**
   * 
   * @param path the counter path
   * @throws PdhException Pdh generated us a problem
   */
  private native void crack(String path) throws PdhException, CodedSystemException;
  /**
   * NLS version aware string look up. It should be noted
   * that PDH transparently has a translation buffer that maps all names onto their english
   * equivalent. This means that if the server is non-english, that it is possible to query
   * the english versions of the names
   * @param winlanguage the language
   * @param name_id the name id
   */
  static native String lookupName(String winlanguage, int name_id) throws PdhException, CodedSystemException;
  /**
   * reverse query for a machine's path
   * @param path_format
   * @return
   * @throws PdhException
   */
  public native String resolveCounterPath(int path_format) throws PdhException, CodedSystemException;
  /** @see #resolveCounterPath(int)
   */
  public String resolveCounterPath() throws PdhException, CodedSystemException { return resolveCounterPath(PDH_PATH); }
  /**
   * Shortcut. Looks up the performance index for the particular name
   * @param host target host. If null, it defaults
   *   to the local connection
   * @return
   * @throws PdhException
   */
  public native static int rawLookupPerfIndex(String host, String name) throws PdhException, CodedSystemException;
  /**
   * Looks up the path for a particular counter. Understands Wildcards.
   * @param unresolved_counterspec
   * @param expand_flags
   * @return a list of fully resolved counterspecs
   */
  public native static List<String> expandWildCardPath(String unresolved_counterspec, int expand_flags) throws PdhException, CodedSystemException;

  /**
   * (Case sensitive?) NLS function
   * @param path_format
   * @param expand_flags
   * @return
   * @throws PdhException
   */
  public native List<String> expandWildCardPath(int path_format, int expand_flags) throws PdhException, CodedSystemException;
  /** @see #expandWildCardPath(int, int)
   * @param expand_flags
   * @return
   * @throws PdhException
   */
  public List<String> expandWildCardPath(int expand_flags) throws PdhException, CodedSystemException { return expandWildCardPath(PDH_PATH, expand_flags); }

  /**
   * Null = local machine
   * @param host
   */
  public void setHostName(String host) { _host_name = host; }
  /**
   * Non null = some machine
   * @return
   */
  public String getHostName() { return _host_name; }
  public void setObjectName(String name) { _object_name = name; }
  /**
   * Helper that looks up a name
   * before storing it
   * @param nls_namer
   * @param name
   * @throws PerformanceMonitorException - if the name can't be resolved
   */
  public void setObjectName(NlsLookupRule nls_namer, String name) throws PerformanceMonitorException {
    // nls_namer must not be null. A null name is allowed and clears the object name. Only a
    // non-null name with no translation is rejected.
    String nlsname = nls_namer.lookupNlsName(name);
    // The name is checked before the store, so a failed lookup leaves the previous object name in
    // place.
    if(nlsname == null && name != null) throw new PdhException(-1073738824, "No object for name " + name);
    setObjectName(nlsname);
  }   
  public void setCounterName(String name) { _counter_name = name; }
  /**
   * Helper that looks up a name
   * before storing it
   * @param nls_namer
   * @param name
   */
  public void setCounterName(NlsLookupRule nls_namer, String name) throws PerformanceMonitorException {
    String nlsname = nls_namer.lookupNlsName(name);
    // Same rule as setObjectName: a null name clears the counter name, and an untranslatable name
    // throws before anything is stored.
    if(nlsname == null && name != null) throw new PdhException(-1073738823, "No counter for name " + name);
    setCounterName(nlsname);
  }
  public void setParentInstanceName(String name) { _parent_instance_name = name; }
  public String getParentInstanceName() { return _parent_instance_name; }
  public void setInstanceName(String name) { _instance_name = name; }
  public String getInstanceName() { return _instance_name; }
  /**
   * If >= 0, index is used instead of name
   * @param index
   */
  public void setInstanceIndex(int index) { _instance_index = index; }
  
  /**
   * Null means the local machine.
   */
  private String _host_name = null;
  private String _object_name = null;
  private String _parent_instance_name = null;
  private String _instance_name = null;
  /**
   * -1 means no index. Per setInstanceIndex, any value >= 0 is used instead of the instance name.
   */
  private int _instance_index = -1;
  private String _counter_name = null;

}
