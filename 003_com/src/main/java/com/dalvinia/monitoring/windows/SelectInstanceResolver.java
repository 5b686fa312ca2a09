/*
 * Narrows a Windows counter path to the literal path of a single instance. resolvePaths sets the
 * instance to "*" and expands it. locateInstance then picks an index, and only that one path is
 * kept when Utils.checkBoundries accepts the index between FIRST_INSTANCE_INDEX and size-1;
 * otherwise the result is empty. locateInstance changes the instance name on the path it is given,
 * so the path is left holding the name hint rather than "*".
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Converts a Windows counter path to its literal paths picking a single instance name. This resolver permits the
 * specification of a literal instance name and a literal instance number to facilitate identification of the
 * instance.
 */
class SelectInstanceResolver implements WindowsCounterPathResolver {


    public SelectInstanceResolver(String instanceNameHint, int indexHint) {
        _instance_name_hint = instanceNameHint;
        _index_hint = indexHint;
    }

    public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException {

        path.setInstanceName("*");
        List<String> paths =  path.expandWildCardPath(1);

        if(!paths.isEmpty())
        {
            int instance_index = locateInstance(path, paths);
            if(Utils.checkBoundries(FIRST_INSTANCE_INDEX, instance_index, paths.size()-1))
            {
                paths = paths.subList(instance_index, instance_index+1);
            }
            else
            {
                paths = Collections.emptyList();
            }
        }

        return paths;
    }

    /**
     * Tries the name hint first, comparing the fully resolved literal path against the expanded
     * list. If that fails it falls back to the index hint, where a negative value counts back from
     * the end: -1 with 4 paths gives 3, the last one. BY_NAME_ONLY stays at Integer.MAX_VALUE,
     * which is never in range, so a missing name yields no instance.
     */
    public int locateInstance(WindowsCounterPath path, List<String> paths) throws PerformanceMonitorException, IOException {

        if(_instance_name_hint != null)
        {
            path.setInstanceName(_instance_name_hint);
            // indexOf gives -1 when the named instance is absent, which falls through to the index
            // hint.
            int index = paths.indexOf(path.resolveCounterPath());
            if(index >= FIRST_INSTANCE_INDEX)
                return index;
        }

        int index = _index_hint;
        if(index < FIRST_INSTANCE_INDEX)
            index = index + paths.size();

        return index;
    }

    private final int _index_hint;
    private final String _instance_name_hint;

    public static final int FIRST_INSTANCE_INDEX = 0;
    public static final int LAST_INSTANCE_INDEX = -1;

    public static final int BY_NAME_ONLY = Integer.MAX_VALUE;

}
