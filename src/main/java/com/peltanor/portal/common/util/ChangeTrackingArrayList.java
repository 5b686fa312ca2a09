package com.peltanor.portal.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ArrayList that remembers its initial contents so that additions and removals can be determined later.
 */
public class ChangeTrackingArrayList<T> extends ArrayList<T>
{
    
    /**
     * @param original
     *            the initial contents, also kept as the baseline for change tracking
     */
    public ChangeTrackingArrayList(final Collection<T> original)
    {
        // The baseline is a separate copy, so later changes to this list do not touch it.
        super(original);
        _original_list.addAll(original);
    }
    
    /**
     * The baseline is empty, so every element added later is reported as added.
     */
    public ChangeTrackingArrayList()
    {
    }
    
    /**
     * @return the entities present now that were not in the original contents
     */
    public ArrayList<T> getAddedEntities()
    {
        final ArrayList<T> addedEntities = new ArrayList<>();
        for (T currentEntity : this)
        {
            // Uses equals, so multiplicity is ignored. A second copy of an original element is not
            // reported as added, yet isModified is true.
            if (!_original_list.contains(currentEntity))
            {
                addedEntities.add(currentEntity);
            }
        }
        
        return addedEntities;
    }
    
    /**
     * @return the entities of the original contents that are no longer present
     */
    public ArrayList<T> getRemovedEntities()
    {
        final ArrayList<T> removedEntities = new ArrayList<>();
        for (T currentEntity : _original_list)
        {
            if (!this.contains(currentEntity))
            {
                removedEntities.add(currentEntity);
            }
        }
        
        return removedEntities;
    }
    
    /**
     * @return <code>true</code> if the contents differ from the original contents
     */
    public boolean isModified()
    {
        // Order counts: the same elements in a different order are treated as modified.
        return !_original_list.equals(this);
    }
    
    private List<T> _original_list = new ArrayList<>();
}
