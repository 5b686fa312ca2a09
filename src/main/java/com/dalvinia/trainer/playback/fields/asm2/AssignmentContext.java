package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * An AssignmentContext specifies the owner of a given detector, and provides a set of services
 * specific to that detector type to help initialize the configuration for the host. 
 */
public abstract class AssignmentContext 
{
	/**
	 * Not null-checked; callers may see null from getField.
	 */
	private final FieldFacade _field;
	
	/** 
	 * Creates an AssignmentContext based on the specified field
	 * [ package protected ]
	 */
	AssignmentContext(FieldFacade field)
	{
		_field = field;
	}
	
	/**
	 * @return the field supplied in the constructor
	 */
	public final FieldFacade getField()
	{
		return _field;
	}
	
	/**
	 * Defaults to keeping the parent encoding.
	 */
	public final void setFieldSource(DataSource source)
	{
	    setFieldSource(source, false);
	}
	
	public void setFieldSource(DataSource source, boolean override_encoding)
	{
        if (DEBUG_ASSIGNMENTS)
        {
        	Debug.log.out("AssignmentContext.setFieldSource - assigning field " + _field + " with replacement value " + source);
        }
        // Every assignment made through a context uses exact-match replacement for conflicts.
        _field.setSource(source, override_encoding,
        	DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
    }

	/**
	 * Creates a new var name that can be used without results colliding with an existing variable
	 * in the session.
	 * @param key
	 * @return the unique variable name
	 */
	abstract String createUniqueVariableName(String key);

	/**
	 * Called by an assignment to resolve conflicts between itself and any other assignments before
	 * registration.
	 */
	public abstract void assignFields(FieldAssignmentMap assignments);
	
	/**
	 * Static and mutable, so it switches logging for every context at once.
	 */
	public static boolean DEBUG_ASSIGNMENTS = false;
}
