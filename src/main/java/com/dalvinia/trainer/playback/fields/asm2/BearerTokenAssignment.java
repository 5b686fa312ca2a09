package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * This assignment connects the requested field to an existing Bearer Token variable
 */
public class BearerTokenAssignment extends Assignment
{
	private final FieldFacade _target_field;
	private final String _existing_variable_name;
	private final HttpExtractor _source_extractor;
	private final String _auth_prefix;
	
	/**
	 * Creates a new auth token assignment for the specified field with a given variable name
	 * @param targetField the assignment target
	 * @param existingVariableName The name of the variable holding the token
	 * @param sourceExtractor the source extractor for the existing value
	 * @param authPrefix the authorization prefix for the token value
	 */
	public BearerTokenAssignment( 
			FieldFacade targetField, String existingVariableName, HttpExtractor sourceExtractor,
			String authPrefix)
	{
		_target_field = targetField;
		_existing_variable_name = existingVariableName;
		_source_extractor = sourceExtractor;
		_auth_prefix = authPrefix; 
	}
	
	@Override
	public void configureField(AssignmentContext context) 
	{
		// A fresh initializer is created on each call, attributed to ASM.
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		BearerTokenValueDataSource tokenDataSource = new BearerTokenValueDataSource(init, _existing_variable_name, _auth_prefix);
	
		DataSource rawDataSource = tokenDataSource;
		
		context.setFieldSource(rawDataSource, false);
	}
	
	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) 
	{ 
		/* No-op */
	}

	@Override
	public Set<FieldFacade> getDependancies() 
	{ 
		// The value comes from an existing variable, so there are no other fields to configure
		// first.
		return Collections.emptySet();
	}

	@Override
	public int hashCode() 
	{
		// Only the variable name and target field take part in hashCode and equals. Assignments
		// differing only in extractor or prefix are equal. Both fields must be non-null or these
		// calls throw.
		return _existing_variable_name.hashCode()
		     ^ _target_field.hashCode();
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) return true;
		if (!(obj instanceof BearerTokenAssignment)) return false;
		BearerTokenAssignment other = (BearerTokenAssignment) obj;
		
		// Must compare the same fields hashCode uses.
		if (_existing_variable_name.equals(other._existing_variable_name)
		 && _target_field.equals(other._target_field)) return true;
			
		return false;
	}
}
