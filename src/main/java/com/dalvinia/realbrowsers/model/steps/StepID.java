package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Unique ID for a step in a testcase
 * <p>
 * StepIDs never change.  When a step is copied, it gets a new id.
 */
public class StepID implements ToStepID, Serializable, Comparable<StepID>
{
    private final UUID _id;

    
    /**
     * Uses instantiation of an ID as a means of marking the creation of a
     * new step, so serializing and reloading a step should never change its ID
     */
    public StepID()
    {
        // Set only here and final, so serializing and reloading keeps the same UUID.
        _id = UUID.randomUUID();
    }
    
    
    public boolean equals(Object o)
    {
        // Equality is by UUID value, not by instance.
        if (!(o instanceof StepID)) return(false);

        StepID that = (StepID)o;
        return(this._id.equals(that._id));
    }
    
    
    public int hashCode()
    {
        return(_id.hashCode());
    }
    
    
    public String toString()
    {
        return(_id.toString());
    }
    
    
    public StepID toStepID()
    {
        return(this);
    }
    
    
    /**
     * Orders by UUID value, which is random and says nothing of creation order.
     */
    public int compareTo(StepID that)
    {
        return(this._id.compareTo(that._id));
    }

    
    static private final long serialVersionUID = 1181920120520944927L;
    
    
    /**
     * Duplicates collapse into one entry. A null element throws NullPointerException.
     */
    public static Set<StepID> resolveAll(Collection<? extends ToStepID> all)
    {
        Set<StepID> resolved = new HashSet<>();
        for (ToStepID a : all)
        {
            resolved.add(a.toStepID());
        }
        return(resolved);
    }
}
