/*
 * Wraps an ArrayList of substitutions with adding, sizing, indexed access, iteration and a
 * read-only view. Serialization stores the whole ArrayList under one field name. On read a missing
 * or null list is replaced by an empty one, so _substitutions is never null after construction or
 * deserialization.
 */
package com.aldelix.trainer.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of ParameterSubstitution.
 *
 *
 */
public class ParameterSubstitutionList implements Serializable, Iterable<ParameterSubstitution>
{
    public ParameterSubstitutionList()
    {
        _substitutions = new ArrayList<ParameterSubstitution>();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not show here; a null
     * argument throws NullPointerException.
     */
    public ParameterSubstitutionList(List<ParameterSubstitution> substitutions)
    {
        _substitutions = new ArrayList<ParameterSubstitution>(substitutions);
    }

    public void add(ParameterSubstitution sub)
    {
        // Null entries and duplicates are accepted unchecked.
        _substitutions.add(sub);
    }

    public boolean isEmpty()
    {
        return _substitutions.isEmpty();
    }

    public int size()
    {
        return _substitutions.size();
    }

    public ParameterSubstitution get(int index)
    {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return _substitutions.get(index);
    }

    @Override
    public Iterator<ParameterSubstitution> iterator()
    {
        // This is the backing list's own iterator, so its remove changes this list.
        return _substitutions.iterator();
    }

    public List<ParameterSubstitution> asList()
    {
        // The view reflects later adds, but any attempt to change it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(_substitutions);
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder("ParameterSubstitutionList[")
          .append(_substitutions.size())
          .append(" substitutions]").toString();
    }

    ///
    /// Serialization stuff.
    ///

    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException
    {
        ObjectInputStream.GetField fields = s.readFields();

        ArrayList<ParameterSubstitution> temp_list = 
            (ArrayList<ParameterSubstitution>) fields.get(FIELD_SUBSTITUTIONS, null);
        // Falls back to an empty list when the field is absent or was written as null, keeping the
        // non-null rule.
        _substitutions = (temp_list != null) ? temp_list : new ArrayList<ParameterSubstitution>();  
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        ObjectOutputStream.PutField fields = s.putFields();

        fields.put(FIELD_SUBSTITUTIONS, _substitutions);

        s.writeFields();
    }

    /** Needed for Serializable compatibility. */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField(ParameterSubstitutionList.FIELD_SUBSTITUTIONS, ArrayList.class),
    };

    private ArrayList<ParameterSubstitution> _substitutions;

    private static final long serialVersionUID = 1;

    // Serialized field names.
    private static final String FIELD_SUBSTITUTIONS = "_substitutions";
}
