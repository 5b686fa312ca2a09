package com.dalvinia.plugin.wpicore.wizards.composite;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A finishable to a wizard with a priority whose code runs with the {@link #run(IProgressMonitor)} 
 * method.
 */
public class PrioritizedFinishable implements IRunnableWithProgress, Comparable<PrioritizedFinishable>
{
    /**
     * Constructor.
     */
    public PrioritizedFinishable()
    {
        // The default priority is 0, which sorts after all the negative PRIO_ constants.
        this(0);
    }
    
    /**
     * Constructor.
     * @param priority the priority of this finishable
     * @see #setPriority(int)
     */
    public PrioritizedFinishable(int priority)
    {
        setPriority(priority);
    }
    
    /**
     * Sets the priority of this finishable.  Given values are sorted in ascending order when 
     * {@link #compareTo(PrioritizedFinishable)} is called.  The default priority is zero.
     * @param priority the priority of this finishable
     * @see #compareTo(PrioritizedFinishable)
     * @see #PRIO_HOSTNAME_FILTER
     * @see #PRIO_NET_ARTIFACT_REMOVER
     */
    public void setPriority(int priority)
    {
        _priority = priority;
    }
    
    /**
     * Returns the priority of this finishable.
     * @return the priority of this finishable
     * @see #setPriority(int)
     */
    public int getPriority()
    {
        return _priority;
    }
    
    /**
     * Checks to see if this finishable should be run or if it can be skipped.
     * @return true if the finishable should be run
     */
    public boolean preflight()
    {
        // The default always runs. Subclasses override this to skip work.
        return true;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, 
        InterruptedException
    {
        // do nothing by default
    }
    
    @Override
    public int compareTo(PrioritizedFinishable that)
    {
        // Sorts ascending by priority. For example, PRIO_CAN (-3), PRIO_NET_ARTIFACT_REMOVER (-2)
        // and PRIO_HOSTNAME_FILTER (-1) come before default finishables (0). Comparing the boxed
        // values avoids the overflow that subtracting priorities could cause.
        return new Integer(_priority).compareTo(new Integer(that._priority));
    }
    
    /**
     * Priority of the hostname filter.
     */
    public static final int PRIO_HOSTNAME_FILTER = -1;
    /**
     * Priority of the net artifact remover.
     */
    public static final int PRIO_NET_ARTIFACT_REMOVER = -2;
    /**
     * The lowest shown priority, so it sorts ahead of every other constant.
     */
    public static final int PRIO_CAN = -3;
    
    /**
     * The finishable priority, which is the value compared in the 
     * {@link #compareTo(PrioritizedFinishable)} method.
     */
    private int _priority = 0;
}
