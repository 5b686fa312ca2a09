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
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Instances of this class retrieve data from HTML input fields and make the
 * information available to other parts of the system.
 *
 */
public class HtmlInputFieldExtractor extends BaseExtractor
	implements Serializable
	{
	/**
	 * Create a new HTML input field extractor on the specified field.
	 *
	 * @param field_name The name of the field to extract.
	 * @param variable_name For simple values, user variable to load.
	 * @param match_count For duplicate fields, the 0-base index of the field to use.
	 */
	public HtmlInputFieldExtractor(DataSource field_name, String variable_name, int match_count)
		{
		// All three arguments are checked up front, so a constructed extractor never holds a null
		// field source, a null variable name or a negative index.
		if( field_name == null )
			throw new NullPointerException("field name");
		_field_name = field_name;
		
		if( variable_name == null )
			throw new NullPointerException("variable name");
		_variable_name = variable_name;
		
		if( match_count < 0 )
			throw new IllegalArgumentException("match count: "+match_count);
		// Zero-based: 0 selects the first field with this name, 1 the second, and so on.
		_match_index = match_count;
		}
	
	/**
	 * Does the attached extractor require content retrieval?
	 *
	 * @return <tt>true</tt>
	 */
	public boolean requiresContent()
		{
		return true;
		}

	/**
	 * Load user variable state for the specified input field in the
	 * specified response.
	 *
	 * @param request The request that generated the response.
	 * @param response The HTTP response to extract from.
	 * @param user The user who owns the response.
	 * @param assembler Data source assembler, used to generate the search text from the data source.
	 * @throws OutOfDataError if a business-level error occurred.
	 */
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException, OutOfDataError
	{
		// With no assembler supplied, a new one is built from this user so the field name can
		// still be resolved.
		if( assembler == null )
			assembler = new DataSourceAssembler(user);

		// The field name is a data source, so it is resolved again on every extraction and may
		// differ between users or iterations.
		byte[] field_name = DataSourceAssembler.getValueAsByteArray(assembler, _field_name);

		// The field value is written into the user variable named by _variable_name.
		ContentFormFieldExtractor.extractData(response, field_name, _match_index, user, _variable_name);
	}

	/**
	 * Return a description of what this extractor does
	 *
	 * @return a description of what this extractor does
	 */
	public CharSequence getDescription()
		{
		return TextFactory.getText("HtmlInputFieldExtractor.description", new Object[] { _match_index, _field_name, new UserStateSource(DataSourceInitializer.upgradeTag(this), _variable_name) } );
		}

	/**
	 * Return the name of the variable whose value this extractor will set.
	 *
	 * @return the name of the variable whose value this extractor will set.
	 */
	public String getVariableName()
		{
		return _variable_name;
		}
	
	/**
	 * Reports the field-name source as the only dependency, so anything that source refers to can
	 * be resolved before extraction.
	 */
	@Override
	public Set<DataSource<Http>> getDependencies()
		{
		return Collections.<DataSource<Http>>singleton(_field_name);
		}
	
	public String toString()
		{
		return "HtmlInputFieldExtractor"+getSuperString();
		}
	
	@Override
	public String getSuperString()
		{
		return new StringBuilder().append(", extract field '").append(_field_name).append("' into user variable '").append(_variable_name).append("'").append(super.getSuperString()).toString();
		}
	
	/**
	 * Returns this instance when the field-name source is unchanged by identity. Returns null when
	 * the source resolves to null, which drops the extractor. Otherwise returns a clone that holds
	 * the new source.
	 */
	public Actor replaceReferences(DataSourceReplacementContext references)
		{
		DataSource new_field_name = _field_name.replaceReferences(references);
		if( new_field_name == _field_name )
			return this;
		if( new_field_name == null )
			return null;
		
		// Only a copy is changed, so any list that still holds this instance keeps the old field
		// name. This is the reason _field_name is not final.
		HtmlInputFieldExtractor result = (HtmlInputFieldExtractor) clone();
		result._field_name = new_field_name;
		return result;
		}
	
	/*************************************************************************************************
	 * STATE VARIABLES
	 *************************************************************************************************/

	/**
	 * Non-null name of the field to extract.
	 */
	private DataSource<Http> _field_name;

	/**
	 * Name of the variable to write values into.
	 */
	private final String _variable_name;

	/**
	 * For duplicated fields (e.g. calendars), the instance of the field to use.
	 */
	private final int _match_index;

	/**
	 * Changing this breaks deserialization of previously serialized extractors.
	 */
	private static final long serialVersionUID = 2891151292009876201L;
	}
