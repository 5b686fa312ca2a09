package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Where a field's value comes from at playback. Applying it first sets up what the source needs
 * (such as extractors) once, then points each target field at the source.
 */
public abstract class Assignment
{
    /**
     * Sets up what the source of the value needs before any field is pointed at it. Called once
     * for equal assignments. By default the source needs nothing.
     */
    public void initalizeSourcePrerequisites(AssignmentContext context)
    {
        // nothing to prepare: the source of the value stands on its own
    }

    /**
     * Points the field of context at the source of the value.
     */
    public abstract void configureField(AssignmentContext context);

    /**
     * @return the fields that must be assigned before this assignment can be applied.
     */
    public Set<FieldFacade> getDependancies()
    {
        return Collections.emptySet();
    }

    /**
     * @return true if applying this assignment to ff would change nothing.
     */
    public boolean canPruneAsNoOp(FieldFacade ff)
    {
        return false;
    }

    /**
     * Assignments of different classes are never equal; subclasses compare their own state.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
}
