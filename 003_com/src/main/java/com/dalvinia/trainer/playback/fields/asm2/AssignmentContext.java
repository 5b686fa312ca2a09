package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * A context in which an {@link Assignment} is applied to a {@link FieldFacade} in a {@link FieldAssignmentMap}.
 */
public abstract class AssignmentContext
{

    /**
     * Fixed at construction. The constructor is package-private, so subclasses must live in this
     * package.
     */
    private final FieldFacade _field;

    /**
     * Creates a new context.
     * @param field the field to be affected by a prospective assignment.
     */
    AssignmentContext(final FieldFacade field)
    {
        // A null field is not rejected here. It fails only when setFieldSource is called.
        _field = field;
    }

    /**
     * Gets the field to be affected by a prospective assignment.
     * @return the field to be affected by a prospective assignment.
     */
    public final FieldFacade getField()
    {
        return _field;
    }

    /**
     * Assigns a data source to the field.
     * @param value the new value.
     */
    public void setFieldSource(final DataSource value)
    {
        if (DEBUG_ASSIGNMENTS)
            Debug.log.out("AssignmentContext.setFieldSource - assigning field " + _field + " with replacement value " + value);
        // The assigned value never inherits from the recorded source, and conflicts resolve by
        // replacing exact matches.
        _field.setSource(value, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
    }

    /**
     * Creates a unique variable name.
     * @param prefix the prefix to be used in constructing the name.
     * @return a unique variable name.
     */
    abstract String createUniqueVariableName(String prefix);

    /**
     * Applies field assignments given a configuration.
     * @param configuration the configuration which describes how each replacement is to be evaluated and configured.
     */
    public abstract void assignFields(final FieldAssignmentMap configuration);

    /** Whether to write debug messages pertaining to field assignment or not. */
    protected static boolean DEBUG_ASSIGNMENTS = false;

}
