/*
 * Resolves a counter path to a single instance. It expands the path with a wildcard instance, then
 * picks one expanded path either by matching a given instance name or by an index into the
 * expanded list, counting from the end when the index is negative. The passed path object is
 * changed as a side effect, ending with its instance name set to the wildcard or to the name hint.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link com.dalvinia.monitoring.windows.WindowsCounterPathResolver
 * WindowsCounterPathResolver} that selects a single instance from the available instances.
 */
class SelectInstanceResolver implements WindowsCounterPathResolver {

  private final int _index_hint;
  private final String _instance_name_hint;

  public static final int FIRST_INSTANCE_INDEX = 0;
  public static final int LAST_INSTANCE_INDEX = -1;
  /**
   * No expanded list reaches this index, so when the name hint finds no match the bounds check in
   * resolvePaths rejects it and no path is selected.
   */
  public static final int BY_NAME_ONLY = Integer.MAX_VALUE;

  public SelectInstanceResolver(String instance, int index_hint) {
    _instance_name_hint = instance;
    _index_hint = index_hint;
  }

  @Override
  public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException {
    path.setInstanceName(WindowsCounterPath.WILDCARD_INSTANCE_NAME);
    List<String> paths = path.expandWildCardPath(WindowsCounterPath.PDH_NOEXPANDCOUNTERS);
    List<String> available_paths = paths;

    // narrow the expanded paths down to the single selected instance
    if (!paths.isEmpty()) {
      int idx = locateInstance(path, paths);
      // An index outside the list, such as one still negative after adjustment, yields an empty
      // list rather than an exception.
      if (Utils.checkBoundries(0, idx, paths.size() - 1)) {
        paths = paths.subList(idx, idx + 1);
      } else {
        paths = Collections.emptyList();
      }
    }

    if (DEBUG_RESOLVE) {
      Debug.log.out("SelectInstanceResolver.resolvePaths - selected path(s): " + paths
                    + " from available paths: " + available_paths);
    }

    return paths;
  }

  public int locateInstance(WindowsCounterPath path, List<String> all_paths)
          throws PerformanceMonitorException, IOException {
    if (_instance_name_hint != null) {
      path.setInstanceName(_instance_name_hint);
      // Expanding with the instance name set but instances left unexpanded gives the name in the
      // same string form as the entries of all_paths, so a plain equality lookup works; the first
      // match wins.
      List<String> expanded_paths = path.expandWildCardPath(
              WindowsCounterPath.PDH_NOEXPANDCOUNTERS | WindowsCounterPath.PDH_NOEXPANDINSTANCES);
      for (String matchpath : expanded_paths) {
        int nameidx = all_paths.indexOf(matchpath);
        if (nameidx >= 0) {
          if (DEBUG_RESOLVE) {
            Debug.log.out("SelectInstanceResolver - found instance of " + matchpath + " at index " + nameidx);
          }
          return nameidx;
        }
      }

      if (DEBUG_RESOLVE) {
        Debug.log.out("SelectInstanceResolver - no match for counter " + path.resolveCounterPath()
                      + ", will use alternate index");
      }
    }

    int index = _index_hint;
    if (index < 0) {
      // Negative hints count from the end: with four paths, -1 becomes 3, the last path, while -5
      // becomes -1 and is later rejected.
      index += all_paths.size();
    }

    if (DEBUG_RESOLVE) {
      Debug.log.out("SelectInstanceResolver - using counter at index " + index);
    }
    return index;
  }
}
