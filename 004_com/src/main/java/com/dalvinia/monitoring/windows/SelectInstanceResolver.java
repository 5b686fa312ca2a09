/*
 * Picks a single instance from a wildcard-expanded counter path. It first matches the instance
 * name hint against the expanded paths, and otherwise uses an index hint, where negative values
 * count from the end. resolvePaths returns at most one path, and OmitInstanceResolver reuses
 * locateInstance to find the instance it drops.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

class SelectInstanceResolver implements WindowsCounterPathResolver
{

  /**
   * 
   * @param instance Counter locale name that the instance index hint should be used on
   * @param index_hint index or LAST_INSTANCE or BY_NAME_ONLY
   */
  public SelectInstanceResolver(String instance, int index_hint)
  {
    _instance_name_hint = instance;
    _index_hint = index_hint;
  }

  
  @Override
  public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException
  {
    // Sets the wildcard on the caller's path. locateInstance later replaces it with the name hint.
    path.setInstanceName("*");
    List<String> paths = path.expandWildCardPath(1);
    List<String> available_paths = paths;
    if (!paths.isEmpty())
    {
      int idx = locateInstance(path, paths);
      // An out-of-range index, including BY_NAME_ONLY after a failed name match, selects nothing.
      // A valid one yields a one-element view of the expanded list.
      if (Utils.checkBoundries(0, idx, paths.size()-1))
        paths = paths.subList(idx, idx+1);
      else
        paths = Collections.<String>emptyList();
    }
     
    if (DEBUG_RESOLVE)
      Debug.log.out("SelectInstanceResolver.resolvePaths - selected path(s): " + paths + " from available paths: " + available_paths);
    
    return paths;
  }


  public int locateInstance(WindowsCounterPath path, List<String> all_paths) throws PerformanceMonitorException, IOException
  {
    if (_instance_name_hint == null)
      ;//use index hint
    else
    {
      path.setInstanceName(_instance_name_hint);
      // The first expanded form of the name hint that appears in all_paths wins, returning its
      // position there.
      List<String> expanded_paths = path.expandWildCardPath(3);
      for(String matchpath : expanded_paths)
      {
        int nameidx = all_paths.indexOf(matchpath); 
        if (nameidx >= 0)
        {
          if (DEBUG_RESOLVE)
            Debug.log.out("SelectInstanceResolver - found instance of " + matchpath + " at index " + nameidx);
          return nameidx;
        }
      }
      if (DEBUG_RESOLVE)
        Debug.log.out("SelectInstanceResolver - no match for counter " + path.resolveCounterPath() + ", will use alternate index");
    }
      
    // Negative hints count back from the end, e.g. LAST_INSTANCE_INDEX (-1) with 4 paths gives 3.
    // BY_NAME_ONLY stays Integer.MAX_VALUE, which callers treat as no match.
    int index = _index_hint;
    if (index < 0)
      index += all_paths.size();
    if (DEBUG_RESOLVE)
      Debug.log.out("SelectInstanceResolver - using counter at index " + index);
    return index;
  }

  private final String _instance_name_hint;
  private final int _index_hint;
  
  public static final int FIRST_INSTANCE_INDEX=0;
  public static final int LAST_INSTANCE_INDEX=-1;
  /**
   * Only match instance name, do not use index as an alternate
   */
  public static final int BY_NAME_ONLY=Integer.MAX_VALUE;
}
