/*
 * Fans one datasourceChanged call out to every registered listener. A RuntimeException thrown by
 * one listener is logged and the remaining listeners are still called. Listeners are kept in an
 * array field that add and remove reassign with ArrayUtils results, and null listeners are
 * rejected.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;

class DatasourceEditListenerDispatcher implements DatasourceEditListener
{
    public void datasourceChanged(DataSource new_datasource)
    {
        // The array expression is read once, so reassigning _listeners from inside a callback does
        // not change the array this loop walks.
        for (DatasourceEditListener l : _listeners)
        {
            try
            {
                l.datasourceChanged(new_datasource);
            }
            catch (RuntimeException ex)
            {
                Debug.log.out("DatasourceEditListenerDispatcher.datasourceChanged() - error dispatching to listener", ex);
            }
        }
    }

    public void addListener(DatasourceEditListener l)
    {
        if (l == null) throw new NullPointerException("listener");
        _listeners = ArrayUtils.addTo(_listeners, l);
    }

    public void removeListener(DatasourceEditListener l)
    {
        _listeners = ArrayUtils.removeFrom(_listeners, l);
    }

    private DatasourceEditListener[] _listeners = NO_LISTENERS;

    private static final DatasourceEditListener[] NO_LISTENERS = new DatasourceEditListener[0];
}
