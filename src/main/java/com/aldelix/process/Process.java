package com.aldelix.process;

import com.aldelix.util.Debug;
import com.aldelix.util.Timeable;

import java.util.ArrayList;

/**
 * Process owns a listener list and delivers ProcessEvents to every registered listener, in reverse
 * order of registration.
 */
public class Process extends Timeable
{
    /**
     * Notifies all the listeners that registered with the <code>Process</code>
     * @param ev <code>ProcessEvent</code> instance passed to the listeners' update() method
     */
    protected void notify(ProcessEvent ev)
    {
        synchronized (_vecListeners)
        {
            // Walking from the end means a listener that removes itself inside update() only
            // shifts entries already visited, so no later listener is skipped.
            for (int i = (_vecListeners.size() - 1); i >= 0; i--)
            {
                iProcessListener l = (iProcessListener) _vecListeners.get(i);

                try
                {
                    l.update(ev);
                }
                catch (Exception e)
                {
                    // A failing listener is logged and delivery carries on to the rest.
                    Debug.log.out("Process.notify: while dispatching an event - ", e);
                }
            }
        }
    }

    /**
     * Registers an <code>iProcessListener</code> with the current <code>Process</code>
     * @param l <code>iProcessListener</code> implementor
     */
    public void addListener(iProcessListener l)
    {
        synchronized (_vecListeners)
        {
            _vecListeners.add(l);
        }
    }

    /**
     * Un-registers an <code>iProcessListener</code> from the current <code>Process</code>
     * @param l <code>iProcessListener</code> implementor
     */
    public void removeListener(iProcessListener l)
    {
        synchronized (_vecListeners)
        {
            _vecListeners.remove(l);
        }
    }


    /**
     * Every access is guarded by this list's own monitor.
     */
    private ArrayList _vecListeners = new ArrayList();    // list of iProcessListeners which have subscribed
}
