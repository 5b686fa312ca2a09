package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Action that extracts the value of a named HTML form field from the body of an HTTP response
 * into a user variable.
 *  <p>
 *  This actor supports dynamic field names.  A field name may contain dynamic text that can
 *  be updated during playback.  The actor is configured with a "fixed value" (the portion of
 *  the field name that changes) and a variable name; before searching, the portion of the field
 *  name matching the "fixed value" is replaced with the current value of the specified variable.
 *  For example, <br>
 *  if the field is named "abc_xyz_2", the fixed value is "2" and the variable is "page",<br>
 *  the field searched for is "abc_xyz_" followed by the current value of the page variable.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ContentFormFieldExtractor
extends BaseExtractor
	implements Serializable
{

	/**
	 * Creates a ContentFormFieldExtractor that extracts content from the named field found
	 * in the HTTP response.
	 *  @param field_name name of the form field
	 * @param variable_name name of the user variable to extract data into
     * @param match_index use the nth occurrence of the matching field (1 for the first)
	*/
	public ContentFormFieldExtractor(byte[] field_name, String variable_name, int match_index)
	{
		// No dynamic part is configured here, so the field name is always searched for exactly as
		// given.
		_field_name = field_name;
		_variable_name = variable_name;
		_match_index = match_index;
	}
	
	/**
	 * Dynamic-name constructor.
	 * 
	 * @param field_name name of the form field
	 * @param variable_name name of the user variable to extract data into
	 * @param match_index use the nth occurrence of the matching field (1 for the first)
	 * @param fixed_field_name portion of the field name that is replaced during playback; null for a fixed name
	 * @param dyn_name_variable name of the user variable supplying the replacement text
	 */
	public ContentFormFieldExtractor(
			byte[] field_name,
			String variable_name,
			int match_index,
			String fixed_field_name,
			String dyn_name_variable)
	{
		_field_name = field_name;
		_variable_name = variable_name;
		_match_index = match_index;
		_dynamic_name_part = fixed_field_name;
		if (fixed_field_name != null)
		{
			// The offset is found once, at construction, so extractData only swaps bytes. If
			// field_name is "abc_xyz_2" and the fixed part is "2", the offset is 8.
			_dynamic_name_part_bytes = fixed_field_name.getBytes();
			_dynamic_name_part_index = ByteArrayUtils.findSubarray(
					_field_name, 0, _field_name.length, _dynamic_name_part_bytes);
		}
		_dynamic_name_variable = dyn_name_variable;
	}

	
	/**
	 * The response content is needed to locate the field.
	 */
	@Override
	public boolean requiresContent()
	{
		return true;
	}

	/**
	 * Extracts the value of the form field from the response into the user variable,
	 * resolving the dynamic part of the field name first if one is configured.
	 * <p>
	 * @param response Response to parse
	 * @throws ExtractorSourceNotFoundException content not where expected
	 * @throws OutOfDataError 
	 */
	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler dsAssembler)
		throws ExtractorSourceNotFoundException, OutOfDataError
	{
		byte[] fieldname;
		if (_dynamic_name_part == null)
		{
			fieldname = _field_name;
		}
		else
		{
			byte[] replacement = state.getVariable(_dynamic_name_variable);
			// Equal lengths let the copy be overwritten in place. For example, "2" replaced by "7"
			// gives "abc_xyz_7".
			if (replacement.length == _dynamic_name_part_bytes.length)
			{
				// if the replacement name is the same number of characters, go ahead and copy & swap
				fieldname = ByteArrayUtils.copy(_field_name);
				ByteArrayUtils.replace(fieldname, _dynamic_name_part_index, _dynamic_name_part_bytes.length, replacement);
			}
			else
			{
				// When the lengths differ, the array returned by replace becomes the field name.
				// For example, "2" replaced by "10" gives "abc_xyz_10", which is one byte longer.
				fieldname = ByteArrayUtils.replace(_field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length, replacement); 
			}
		}
		// The resolved name is searched for in the response body on every call, so a change to the
		// variable takes effect on the next response.
		extractData(response, fieldname, _match_index, state, _variable_name);
	}
		
	/**
	 * (Human-readable) description of actor
	 * @return description of extraction (field name to variable name)
	 */
	@Override
	public CharSequence getDescription()
	{
		String name_field = new String(_field_name);
		DataSourceInitializer dsInit = DataSourceInitializer.upgradeTag(this);
		if (_dynamic_name_part != null)
		{
			name_field = TextFactory.getText("ContentFormField.dyn_name_description",
					name_field, new String(_dynamic_name_part), new UserStateSource(dsInit, _dynamic_name_variable));
		}
		return TextFactory.getText("ContentFormField.description",
				_match_index, VALUE, name_field, new UserStateSource(dsInit, _variable_name));
	}

	/**
	 * Extracts field value from response and places it in the user variable.
     * 
     * @param response HttpResponse containing field value
     * @param field_name name of field
     * @param match_index index of match to return
     * @param state UserState to receive variable value
     * @param variable_name Name of variable to receive value
	 * @throws ExtractorSourceNotFoundException source data missing
	 */
	public static void extractData(HttpResponse response, byte[] field_name, int match_index, UserState state, String variable_name)
		throws ExtractorSourceNotFoundException
	{

		// throws ExtractorSourceNotFoundException if not located
		ByteArrayBuffer content = response.getContent();
		// Both a missing body and an empty backing array are reported as a missing source, not as
		// an empty value.
		if (content == null)
		{
			throw new ExtractorSourceNotFoundException("Response has no body");
		}
		byte[] data = content.peekByteArray();
		if (data == null)
		{
			throw new ExtractorSourceNotFoundException("Response body has no content");
		}
		// A missing field name throws. A null result means the matched tag had no VALUE attribute.
		SearchResult results = locateFieldValue(data, content.getDataLength(), field_name, match_index);
		if (results == null)
		{
			// no value for the field -- set the variable to ""
			state.setVariable(variable_name, ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			// Only the value span is captured, and it is decoded with the form URL decoder.
			state.captureFormVariable(variable_name, data, results._match_start, results.length(), VARIABLE_DECODER);
		}
		if (_debug_show_extraction)
		{
			Debug.log.out("ContentFormFieldExtractor.extractData() - extracted "
					+ "value '" + (results == null ? "" : results.getString(data)) + "' from field "
					+ new String(field_name)
					+ " into " + variable_name);
		}
	}
	
	/**
	 * Returns the value of the first occurrence of the specified named field; this method must parse the content before
     * finding the field value.  To avoid this overhead, the caller should do the byte[] search
     * and the field value extraction.
     *  @param data byte[] containing data to search
     * @param length number of bytes in data
	 * @param field_name name of field to find
	 * @return copy of field value; empty if the field has no value
	 * @throws ExtractorSourceNotFoundException if the field could not be found
	 */
	public static byte[] getFieldValue(byte[] data, int length, byte[] field_name)
		throws ExtractorSourceNotFoundException
	{
		return getFieldValue(data, length, field_name, 1);
	}

	/**
	 * @param data byte[] containing data to search
	 * @param length number of bytes in data
	 * @param field_name name of field to search for
	 * @param ordinal match occurrence (1 matches the first occurrence of field_name; lower values behave like 1)
	 * @return SearchResult representing field value; null if the field has no value
	 * @throws ExtractorSourceNotFoundException if field_name could not be found
	 */
	public static SearchResult locateFieldValue(byte[] data, int length, byte[] field_name, int ordinal)
		throws ExtractorSourceNotFoundException
	{
		SearchResult best_match = null;

		// find field_name in the content
		int pos = -1;
		// Each pass resumes one byte past the last accepted position, so every occurrence is
		// counted at most once. The loop runs at least once.
		do
		{
			// find the nearest occurrence of the name
			pos = ByteArrayUtils.findSubarray(data, pos + 1, length - (pos + 1), field_name);
			if (pos < 0)
			{
				throw new ExtractorSourceNotFoundException(
						"Could not find source input tag for form field "
						+ new String(field_name));
			}

			// find the attribute value containing the match
			SearchResult result = TextContentParser.getAttributeValue(data, length, pos, false);
			if (result == null)
			{
				// Only the loop condition is re-tested; ordinal is unchanged, so the search
				// continues from pos + 1.
				continue;
			}
			// The name must be the entire attribute value. Searching for "id" inside name="userid"
			// is rejected because the value starts before pos.
			if ( (result._match_start != pos) || (result.length() != field_name.length) )
			{
				// the attribute value is not exactly the field name; not what we are looking for
				pos = Math.max(pos, result._match_end - field_name.length);
				continue;
			}

			// get the enclosing <input> tag
			SearchResult tag = TextContentParser.enclosingTag(data, length, pos);
			// A name with no enclosing tag is not counted towards the ordinal.
			if (tag != null)
			{
				result = TextContentParser.getAttributeValue(data, tag, VALUE_ATTRIB);
				if (result != null)
				{
					// success -- skip past processed content
					if (result._match_end > pos)
					{
						pos = result._match_end;
					}
				}
				// The occurrence is counted even when it has no VALUE attribute, so the selected
				// match can yield a null result.
				ordinal--;
				best_match = result;
			}
		} while (ordinal > 0);
		
		return best_match;
	}
	
	/**
	 * Returns the value of the specified named field; this method must parse the content before
     * finding the field value.  To avoid this overhead, the caller should do the byte[] search
     * and the field value extraction.
     *   @param data byte[] containing data to search
     * @param length number of bytes in data
	 * @param field_name name of field to find
	 * @param ordinal match occurrence (1 matches the first occurrence of field_name; lower values behave like 1)
	 * @return copy of field value; empty if the field has no value
	 * @throws ExtractorSourceNotFoundException if the field could not be found
	 */
	public static byte[] getFieldValue(byte[] data, int length, byte[] field_name, int ordinal)
		throws ExtractorSourceNotFoundException
	{
		SearchResult result = locateFieldValue(data, length, field_name, ordinal);
		if (result == null)
		{
			// A field with no VALUE attribute yields an empty array rather than null.
			return ByteArrayUtils.EMPTY_DATA;
		}
		else
		{
			// The copy is independent of the response buffer.
			return ByteArrayUtils.copy(data, result._match_start, result.length());
		}
	}
	
	/**
	 * Returns the name of the user variable that receives the field value.
	 *
	 * @return name of variable to receive data from the value of the named field
	 */
	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	/**
	 * Returns the name of the field whose value is extracted to variables.
	 * 
     * @return byte[] containing name of field to extract data from
	 */
	public byte[] getFieldName()
	{
		return _field_name;
	}
	
	
	public boolean isDynamicallyNamedField()
	{
		if (_dynamic_name_part == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns description of this object, including field name and variable name.
	 * <p>
	 * @return ContentFormFieldExtractor followed by the field and variable description
	 */
	@Override
	public String toString()
	{
		return "ContentFormFieldExtractor" + getSuperString();
	}
	
	/**
	 * Returns the unique portion of the string version for this object type;
	 * this allows all objects that extend this class to display the same
	 * base set of data
	 * @return ", extract field '<i>fieldname</i>' into user variable '<i>variable name</i>'"
	 */
	@Override
	public String getSuperString()
	{
		String field_desc;
		if (_dynamic_name_part == null)
		{
			field_desc = ", extract field '" + new String(_field_name) + "' into user variable '" + _variable_name + "'";
		}
		else
		{
			field_desc = ", extract field '" + new String(_field_name) + "' (" + _dynamic_name_part + "<--" + _dynamic_name_variable
					+ ") into user variable '" + _variable_name + "'";
		}
		return field_desc + super.getSuperString();
	}

	/**
	 * A dynamically named field reports priority 1000. A fixed name keeps the inherited priority.
	 */
	@Override
	public int getPriority()
	{
		if (_dynamic_name_part == null)
		{
			return super.getPriority();
		}
		else
		{
			return 1000;
		}
	}
	
	/**
	 * This is null when the field name is fixed.
	 */
	@Override
	public String getDependantVariable()
	{
		return _dynamic_name_variable;
	}
	
	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		return this;
	}
	
	/** Name of the form field **/
	private byte[] _field_name = null;
	/** Name of the variable that receives the value of the field **/
	private String _variable_name = null;
    /** nth occurrence of the field within the response body **/
    private final int _match_index;
    /** Portion of a dynamic field name that is replaced */
    private String _dynamic_name_part = null;
    private byte[] _dynamic_name_part_bytes = null;
    /** Name of the variable that supplies the dynamic portion of the name */
    private String _dynamic_name_variable = null;
    /** The index of the dynamic portion of the name within the field name */
    private int _dynamic_name_part_index = 0;

	/** Name of the value attribute **/
	public static final String VALUE = "VALUE";

	public static final byte[] FORM_TAG = "FORM".getBytes();
	public static final byte[]
	                          ACTION_ATTRIB = "action".getBytes(),
	                          VALUE_ATTRIB = VALUE.getBytes();
	
	/**
	 * This decoder is applied to captured field values.
	 */
	@SuppressWarnings("deprecation")
	private static final IVariableDecoder VARIABLE_DECODER = EntityDecoder.suggestDecoder(URLEncoder.FORM_URL_ENCODER);

	private static final long serialVersionUID = -947777807736882187L;
}
