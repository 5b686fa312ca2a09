package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorter class for the connection table viewer.
 * Comparison is based on connection state and:
 *  - when the States are identical, the reverse of the order the
 *    connections were created in (newest first).
 */
class ConnectionSorter
    extends ViewerSorter
{
    /**
     * Compares two connections. Used by the ViewerSorter.
     *
     * @param viewer The viewer.
     * @param e1 Connection 1.
     * @param e2 Connection 2.
     * @return <0 if either of the following is true:
     *   - state of c1 is less then state of c2.
     *   - state of c1 = state of c2 and number of c1 >= number of c2.
     */
    public int compare(Viewer viewer, Object e1, Object e2)
    {
       // Every table element must be a Connection, or the cast throws ClassCastException.
       Connection c1 = (Connection)e1;
       Connection c2 = (Connection)e2;
       if( c1._state != c2._state)
       {
            if(c1._state < c2._state)
                return -1;
            else
                return 1;
        }
        else
        {
            // Within one state, higher numbers sort first, so connection 5 is listed above
            // connection 2.
            if (c1._number < c2._number)
                return 1;
            else
                return -1;
        }
    }

}
