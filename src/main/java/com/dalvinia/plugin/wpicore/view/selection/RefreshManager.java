/*
 * Keeps one shared list of weakly held Refreshable targets and, on request, calls each target's
 * refreshNow on the display's user-interface thread. Registration, removal and dispatch all lock
 * the same instance, so these methods never change the list while it is being walked. Targets that
 * have been garbage-collected are removed during the next dispatch.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.aldelix.util.Debug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.widgets.Display;

public class RefreshManager 
{
    private RefreshManager()    { }
    
    public void refreshNow(Display display)
    {
        // The dispatch is queued rather than run here, so this method returns at once and the
        // callbacks run later on the display's thread.
        display.asyncExec(new Runnable()
        {
            public void run()
            {
                fireRefreshEvents();
            }
        }
        );
    }
    private synchronized void fireRefreshEvents()
    {
        Iterator iter = _targets.iterator();
        while (iter.hasNext())
        {
            WeakReference<Refreshable> ref = (WeakReference<Refreshable>) iter.next();
            Refreshable refresh = ref.get();
            if (refresh == null)
            {                
                // A cleared reference means the target was collected, so its entry is removed
                // through the iterator.
                iter.remove();
                continue;
            }
            // An exception from one target is logged and swallowed so that the remaining targets
            // are still refreshed.
            try 
            {
                refresh.refreshNow();
            }
            catch (Exception ex)
            {
                Debug.log.out("RefreshManager --", ex);
            }
        }
    }
    public synchronized void addRefreshable(Refreshable refreshable)
    {
        // Duplicates are not checked, so a target added twice is refreshed twice per dispatch.
        _targets.add(new WeakReference<Refreshable>(refreshable));
    }
    public synchronized void removeRefreshable(Refreshable refreshable)
    {
        Iterator iter = _targets.iterator();
        while (iter.hasNext())
        {
            if (((WeakReference<Refreshable>) iter.next()).get() == refreshable)
                iter.remove();
        }
    }
    
    public static interface Refreshable
    {
        public void refreshNow();
    }

    public static final RefreshManager getInstance()    { return _instance; }    

    private ArrayList<WeakReference<Refreshable>> _targets = new ArrayList<WeakReference<Refreshable>>();
    private static RefreshManager _instance = new RefreshManager();
}
