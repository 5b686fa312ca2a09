package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * Context used for the creation and assignment of assignments to individual fields or field collections.
 */
public abstract class AssignmentContext
{
	/**
	 * Package-private, so subclasses can only live in this package.
	 */
	AssignmentContext(FieldFacade field)
	{
		_field = field;
	}
	
	/**
	 * Get the target field being configured.
	 */
	public final FieldFacade getField()
	{
		return _field;
	}

	/**
	 * Assign a source to the field {@link #getField} being assigned
	 * during the operation of this configurator.
	 * @param source
	 * 	an encoded source value to be applied
	 */
	public final void setFieldSource(DataSource source)
	{
		// Preserves the field's existing encoding, since override is false.
		setFieldSource(source, false);
	}
	
	/** 
	 * Assign a source to the field {@link #getField} being assigned
	 * during the operation of this configurator.
	 * @param source
	 * 	an unencoded source value to be applied
	 * @param override_encoding
	 * 	{@code true} if any encoding validated by the field should be
	 * 	overridden versus preserved, otherwise {@code false}
	 */
	public void setFieldSource(DataSource source, boolean override_encoding)
	{
		if (DEBUG_ASSIGNMENTS)
		{
			Debug.log.out("AssignmentContext.setFieldSource - assigning field " + _field + " with replacement value " + source);
		}
		// Conflicts are always resolved with REPLACE_EXACT_MATCH, whichever overload is used.
		_field.setSource(source, override_encoding, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
	}
	
	/**
	 * Create a variable name appropriate for the current context prefixed with
	 * {@code base_name} and suffixed with a digit if necessary to make it unique
	 * within the variable namespace.
	 * @param base_name
	 *  the base name to use for generating a candidate name
	 * @return
	 *  a variable name with a numeric suffix appended if necessary
	 *  to uniquify it in the namespace
	 */
	abstract String createUniqueVariableName(String base_name);
	
	public abstract void assignFields(FieldAssignmentMap map);
	
	/**
	 * A public static, mutable flag shared by every context. Setting it logs each assignment with
	 * its field and source.
	 */
	public static boolean DEBUG_ASSIGNMENTS = false;

	/**
	 * The field being assigned a dynamic source in the current assignment context.
	 */
	private final FieldFacade _field;
}
