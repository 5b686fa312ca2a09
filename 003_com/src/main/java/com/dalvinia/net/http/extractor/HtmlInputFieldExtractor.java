/*
 * Extracts the value of an HTML form input field from the response body into a user variable. The
 * field name is a data source resolved on each extraction, so a changing name can select a
 * different field per response. The search itself is handed to ContentFormFieldExtractor together
 * with the match index.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class HtmlInputFieldExtractor extends BaseExtractor implements Serializable
{

	/**
	 * previous_entity_count becomes the match index passed to the form-field search: zero is
	 * accepted, negatives and null names are rejected.
	 */
	public HtmlInputFieldExtractor(DataSource field_name, String variable_name, int previous_entity_count)
	{
		if ( field_name == null ) throw new NullPointerException("field name");
		_field_name = field_name;

		if ( variable_name == null ) throw new NullPointerException("variable name");
		_variable_name = variable_name;

		if( previous_entity_count < 0 ) throw new IllegalArgumentException("match count: "+previous_entity_count);
		_match_index = previous_entity_count;
	}

	public boolean requiresContent()
	{
		return true;
	}

	public void extractData( HttpRequest req, HttpResponse resp, UserState state, DataSourceAssembler source_assembler )
		throws ExtractorSourceNotFoundException, OutOfDataError
	{
		// A missing assembler is replaced by one built from the user state, so the field-name
		// source can still be resolved.
		if ( source_assembler == null )
			source_assembler = new DataSourceAssembler(state);

		byte[] field_name = source_assembler.getValueAsByteArray( _field_name );

		ContentFormFieldExtractor.extractData( resp, field_name, _match_index, state, _variable_name );
	}

	/**
	 * @see com.dalvinia.net.http.extractor.HttpExtractor#getDescription()
	 */
	public CharSequence getDescription()
	{
		return TextFactory.getText( "HtmlInputFieldExtractor.description", _match_index, _field_name, new UserStateSource(DataSourceInitializer.upgradeTag(this),_variable_name ) );
	}



	public String getVariableName()
	{
		return _variable_name;
	}

	/**
	 * Only the field-name source is reported as a dependency.
	 */
	public Set<DataSource> getDependencies()
	{
		return Collections.singleton(_field_name);
	}

	public String toString()	{ return "HtmlInputFieldExtractor" + getSuperString(); }
	public String getSuperString()  { return ", extract field '"+_field_name+"' into user variable '"+_variable_name+"'" + super.getSuperString(); }

	private final String            _variable_name;
	private final int               _match_index;
	private DataSource _field_name;

	private static final long serialVersionUID = 2891151292009876201L;

	/**
	 * A null replacement signals that this extractor should be deleted, and an unchanged source
	 * returns this. Any other result goes into a clone.
	 */
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		final DataSource ds  = _field_name.replaceReferences(context);
		if ( ds == _field_name ) return this;
		if ( ds == null ) return null; // to delete this

		HtmlInputFieldExtractor copy = (HtmlInputFieldExtractor)clone();
		copy._field_name = ds;
		return copy;
	}
}
