package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * The assignment of a field the user has configured already: applying it keeps the field's
 * current source.
 */
final class IgnoredAssignment extends Assignment
{
    private IgnoredAssignment()
    {
    }

    /**
     * The field keeps its current source, so nothing is set.
     */
    @Override
    public void configureField(AssignmentContext context)
    {
        // the configuration the user made stands
    }

    @Override
    public boolean canPruneAsNoOp(FieldFacade ff)
    {
        return true;
    }

    static final IgnoredAssignment INSTANCE = new IgnoredAssignment();
}
