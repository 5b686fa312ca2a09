package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.EnumSet;
import java.util.Set;

/**
 * Detects and identifies of pre-existing configuration of source fields
 *
 */
public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector
{
    @Override
    public AssignmentConfidence getMaximumConfidence()
    {
        return AssignmentConfidence.ExternallyConfigured;
    }


    @Override
    public void findAssignments(FieldAssignmentHarness harness, FieldSource field_source, AssignmentCollector collector, ConfiguredTransactionIndex configured_transactions)
    {
        FieldFacade source_field = field_source.getField();
        
        // Authorization headers carrying a bearer token, or Basic credentials holding a JWT, are
        // never claimed here, even when they already have a non-automated source.
        if ( isAuthorizationBearerTokenField(source_field) )
        {
            return;
        }
        
        if ( isAuthorizationHeaderWithBearerToken(source_field) )
        {
            return;
        }

        DataSource current_source = source_field.getCurrentSource(true);

        if ( current_source == null )
        {
            return; // constant
        }

        // Sources from the Automatic, ASM or Recorded authors do not count as external
        // configuration, so only sources from other authors reach the ignored assignment.
        if (IGNORABLE_AUTHORS.contains(DataSourceAnalyzer.getAuthor(current_source)))
        {
            return;
        }

        // The ignored assignment is offered at this detector's maximum confidence, so the field's
        // existing configuration is recorded as externally configured.
        collector.addAssignment( IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured );
    }

    
    /**
     * Returns true if and only if the given field is the Value field of a HeaderFacade whose Name field
     * has the string value of "Authorization", and the text of the Value field is in the form 
     * "Bearer <token>" or "Basic <JWT token>". 
     */
	private boolean isAuthorizationBearerTokenField(FieldFacade field)
	{
		// This check applies only to a Value field whose parent is a name/value pair inside a
		// header set.
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
		{
			return false;
		}
		
		// Field must be the Value of a HeaderFacade set
		FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade))
		{
			return false;
		}

		FieldFacade grandparent = parent.getParent();
		if (!(grandparent instanceof HeaderSetFacade))
		{
			return false;
		}
		
		// Header must be 'Authorization'
		FieldFacade nameField = ((NameValueFieldFacade)parent).getName();
		if (nameField == null)
		{
			return false;
		}
		
		String headerName = nameField.getStringValue();
		// Header names are compared case-insensitively, and a null name value fails the check.
		if (!"Authorization".equalsIgnoreCase(headerName))
		{
			return false;
		}
		
		
		// Value must start with "Basic " and be a JWT token or "Bearer "
		String value = field.getStringValue();
		if (value == null)
		{
			return false;
		}
		
		String trimmedValue = value.trim();

		// Strip off "Authorization:" if present
		if (trimmedValue.toLowerCase().startsWith("authorization:"))
		{
			// 14 is the length of "authorization:", so "Authorization: Bearer abc" becomes "Bearer
			// abc".
			trimmedValue = trimmedValue.substring(14).trim();
		}

		String lowerValue = trimmedValue.toLowerCase();
		// The space is required, so a bare "Bearer" with no token does not match, because trimming
		// removed any trailing space.
		if (lowerValue.startsWith("bearer "))
		{
			return true;
		}

		if (lowerValue.startsWith("basic "))
		{
			// 6 is the length of "basic ". Basic credentials qualify only when the rest is a JWT.
			return BearerTokenFieldDetector.isJwtToken(trimmedValue.substring(6).trim());
		}
		
		return false;
	}


	/**
	 * Returns true if and only if the given field is a HeaderFacade whose Name field
	 * has the string value of "Authorization", and the text of its Value field is in 
	 * the form "Bearer <token>" or "Basic <JWT token>". 
	 */
	private boolean isAuthorizationHeaderWithBearerToken(FieldFacade field)
	{
		// Unlike the Value check above, this one matches the header pair itself, reading its Value
		// child.
		if (!(field instanceof NameValueFieldFacade))
		{
			return false;
		}
		
		// Field must be the Header of a HeaderFacade set
		FieldFacade parent = field.getParent();
		if (!(parent instanceof HeaderSetFacade))
		{
			return false;
		}

		NameValueFieldFacade headerField = (NameValueFieldFacade) field;
		
		// Header must be 'Authorization'
		FieldFacade nameField = headerField.getName();
		if (nameField == null)
		{
			return false;
		}
		
		String headerName = nameField.getStringValue();
		if (!"Authorization".equalsIgnoreCase(headerName))
		{
			return false;
		}
		
		
		// Value must start with "Basic " and be a JWT token or "Bearer "
		FieldFacade valueField = headerField.getValue();
		if (valueField == null)
		{
			return false;
		}

		String value = valueField.getStringValue();
		if (value == null)
		{
			return false;
		}
		
		String trimmedValue = value.trim();
		
		// Strip off "Authorization:" if present
		if (trimmedValue.toLowerCase().startsWith("authorization:"))
		{
			trimmedValue = trimmedValue.substring(14).trim();
		}
		
		String lowerValue = trimmedValue.toLowerCase();
		if (lowerValue.startsWith("bearer "))
		{
			return true;
		}

		if (lowerValue.startsWith("basic "))
		{
			return BearerTokenFieldDetector.isJwtToken(trimmedValue.substring(6).trim());
		}
		
		return false;
	}

	
    private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS = EnumSet.of(AutomatedDataSourceAuthor.Automatic, AutomatedDataSourceAuthor.ASM, AutomatedDataSourceAuthor.Recorded);
}
