/*
 * Adds a bearer-token link to the sticky regex extraction assignment. After the superclass
 * configures the field, configureField replaces the field's source with a bearer-token data source
 * bound to a variable name built from the field's parent display name. The constructor only
 * forwards its arguments.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.regex.Pattern;

/**
 * Specialized form of StickyRegExExtractionAssignment that creates a link to the existing bearer token.
 */
class BearerTokenExtractionAssignment extends StickyRegExExtractionAssignment
{

	public BearerTokenExtractionAssignment(AssignmentSource source, Pattern search_pattern, int matches, int group,
		EncodableDetectorBase.EncodingMatch decoder, 
		DataSource[] stickies_data_sources, FieldFacade[] sticky_fields, 
		HttpMessageFilter source_filter, TranslatableText custom_name) {
		
		super(source, search_pattern, matches, group, decoder, stickies_data_sources, 
			sticky_fields, source_filter, custom_name);
	}
	
	@Override
	public void configureField(AssignmentContext context) 
	{
		// Super call should set the field data source, so we do our special changes afterwards
		super.configureField(context);
		
		String varName = getExtractorVariableName(context);
		
		if (varName != null)
		{
			DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
			// Because this runs after super.configureField, this source replaces the one the
			// superclass set.
			BearerTokenValueDataSource bearerSource = new BearerTokenValueDataSource(init, varName);
			context.setFieldSource(bearerSource, false);
		}
	}

	private String getExtractorVariableName(AssignmentContext context) 
	{
		FieldFacade field = context.getField();
		if (field != null && field.getParent() != null)
		{
			// For example, a parent displayed as Authorization gives "# Authorization [1]". A
			// field with no parent, or no field at all, gets the fixed fallback name.
			return "# " + field.getParent().getDisplayName() + " [1]";
		}
		else
			return "# bearer_token [1]";
	}

}
