/*
 * Extracts the value attribute of an HTML form field, found by its name, from a response body into
 * a user variable. The instance extractData first builds the field name, splicing the current
 * value of another user variable over a marker fragment when one is configured. It then calls the
 * static extractData, which finds the Nth exact match through locateFieldValue. The value is
 * captured with an entity decoder that keeps percent sequences. If the name is not found,
 * ExtractorSourceNotFoundException is thrown, while a matched tag with no value attribute stores
 * empty data. Dynamically named fields report their name variable as a dependency and a later
 * priority.
 */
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

@Deprecated
public class ContentFormFieldExtractor extends BaseExtractor implements Serializable
{
   /**
    * match_count is the occurrence to use, counted from 1: locateFieldValue stops once that many
    * exact-name tags are counted.
    */
   public ContentFormFieldExtractor(byte[] field_name, String variable_name, int match_count)
   {
      _field_name = field_name;
      _variable_name = variable_name;
      _match_index = match_count;
   }
   
   public ContentFormFieldExtractor(byte[] field_name, String variable_name, int match_count, String dynamic_name_part, String dynamic_name_variable)
   {
      _field_name = field_name;
      _variable_name = variable_name;
      _match_index = match_count;
      _dynamic_name_part = dynamic_name_part;
      if(dynamic_name_part != null)
      {
          _dynamic_name_part_bytes = dynamic_name_part.getBytes();
          // Offset of the first occurrence of the marker inside the field name, found once here
          // and reused on every extraction.
          _dynamic_name_part_index = ByteArrayUtils.findSubarray(_field_name, 0, _field_name.length, _dynamic_name_part_bytes);
      }
      _dynamic_name_variable = dynamic_name_variable;
   }
   
	public boolean requiresContent()
	{
		return true;
	}
	
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
	{
	   byte[] field_name;
	   if(_dynamic_name_part == null)
	   {
	       field_name = _field_name;
	   }
	   else
	   {
	       // For example, marker "XX" in "item_XX_qty" with the variable holding "07" yields
	       // "item_07_qty".
	       byte[] dyn_name_fragment = user.getVariable(_dynamic_name_variable);
	       if(dyn_name_fragment.length == _dynamic_name_part_bytes.length)
	       {
	           // Equal lengths allow an overwrite in place, but only on a copy, so the shared
	           // _field_name is never changed.
	           field_name = ByteArrayUtils.copy(_field_name);
	           // Alter the field name in place
	           ByteArrayUtils.replace(field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length, dyn_name_fragment);
	       }
	       else
	       {
	           // Replacement value has a different length to the tag, so instead substitute into a new array
	           field_name = _field_name;
	           // This method creates a new array and returns it:
	           field_name = ByteArrayUtils.replace(field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length, dyn_name_fragment);
	       }
	   }
	   extractData(response, field_name, _match_index, user, _variable_name);
	}
	
	public CharSequence getDescription()
	{
		// Dynamic fields wrap the name description with the marker and its source variable before
		// the outer text is built.
		String input_name_desc = new String(_field_name);
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
		if(_dynamic_name_part != null)
		{
			input_name_desc = TextFactory.getText("ContentFormField.dyn_name_description", new Object[]{input_name_desc,
					new String(_dynamic_name_part),
					new UserStateSource(dsinit, _dynamic_name_variable)});
		}
		return TextFactory.getText("ContentFormField.description", new Object[]{Integer.valueOf(_match_index), VALUE, input_name_desc,
				new UserStateSource(dsinit, _variable_name)});
	}
	
	public static void extractData(HttpResponse response, byte[] field_name, int match_count, UserState userstate, String variable_name) throws ExtractorSourceNotFoundException
	{
		// Here a missing body or content is an error, not a null result.
		ByteArrayBuffer response_content = response.getContent();
		if(response_content == null)
		{
			throw new ExtractorSourceNotFoundException("Response has no body");
		}
		byte[] content = response_content.peekByteArray();
		if(content == null)
		{
			throw new ExtractorSourceNotFoundException("Response body has no content");
		}
		final int length = response_content.getDataLength();
		SearchResult result = locateFieldValue(content, length, field_name, match_count);
		if(result == null)
		{
			// A matched tag without a value attribute stores empty data instead of leaving the
			// variable unset.
			userstate.setVariable(variable_name, ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			// The value is captured straight from the content slice with RAW_HTML_DECODER, so
			// entities are decoded but "%22"-style sequences stay as they are.
			userstate.captureVariable(variable_name, content, result._match_start, result.length(), RAW_HTML_DECODER);
		}
		if(_debug_show_extraction)
		{
			Debug.log.out("ContentFormFieldExtractor.extractData() - extracted value '" + (result == null ? "" : result.getString(content)) + "' from field " + new String(field_name) + 
					" into " + variable_name);
		}
	}
	
	/**
	 * Shortcut for the first matching field.
	 */
	public static byte[] getFieldValue(byte[] content, int length, byte[] field_name) throws ExtractorSourceNotFoundException
	{
		return getFieldValue(content, length, field_name, 1);
	}
	
	/**
	 * Each pass finds the next occurrence of the name, checks that it is the whole value of an
	 * attribute, and reads VALUE from the enclosing tag. It repeats until match_count tags are
	 * counted. It returns the value of the last counted tag, which may be null, and throws once no
	 * further occurrence exists.
	 */
	public static SearchResult locateFieldValue(byte[] content, int content_length, byte[] field_name, int match_count) throws ExtractorSourceNotFoundException
	{
		// -1 so the first increment searches from offset 0; passes that match nothing resume one
		// byte further on.
		int found = -1;
		SearchResult value_match = null;
		do
		{
			found++;
	      found = ByteArrayUtils.findSubarray(content, found, (content_length - found), field_name);
	      if(found < 0)
	      {
	    	  throw new ExtractorSourceNotFoundException("Could not find source input tag for form field " + new String(field_name));
	      }
	      // At the start of name within content, attempt to retrieve 'name='
		   SearchResult found_name = TextContentParser.getAttributeValue(content, content_length, found, false);
		   if(found_name != null)
		   {
		      // The attribute value must start at the hit and be exactly as long as the name, so
		      // searching "qty" skips "qty2" and "my_qty".
		      if(found_name._match_start == found && found_name.length() == field_name.length)
		      {
		      		SearchResult input_tag = TextContentParser.enclosingTag(content, content_length, found);
		      		// A name with no enclosing tag is not counted.
		      		if(input_tag != null)
					{
		      			value_match = TextContentParser.getAttributeValue(content, input_tag, VALUE_ATTRIB);
						if(value_match != null)
						{
							// Jumping past the value stops the next search from rescanning it; a
							// value that lies before the name leaves found unchanged.
							if(value_match._match_end > found)
							{
								found = value_match._match_end;
							}
						}
						// The tag counts even when it has no value attribute, so value_match can
						// end up null on the final tag.
						match_count--;
					}
		      }
		      else
		      {
		    	  // Wrong field name (not identical match) - resume search at the tail of the attribute value
		    	  found = Math.max(found, found_name._match_end-field_name.length);
		      }
		   }
	    } while(match_count > 0);
		 return value_match;
	}
	
	/** Retrieves the contents of the given form field from the HTML output content. */
	public static byte[] getFieldValue(byte[] content, int content_length, byte[] field_name, int matches) throws ExtractorSourceNotFoundException
	{
		// Returns a copy of the bytes, and empty data rather than null when the tag has no value.
		SearchResult value_match = locateFieldValue(content, content_length, field_name, matches);
		
		if(value_match == null)
		{
			return ByteArrayUtils.EMPTY_DATA;
		}
		return ByteArrayUtils.copy(content, value_match._match_start, value_match.length());
	}
	
	public String getVariableName()
	{
		return _variable_name;
	}
	
	public byte[] getFieldName()
	{
		return _field_name;
	}
	
	public boolean isDynamicallyNamedField()
	{
		if(_dynamic_name_part != null)
		{
			return true;
		}
		return false;
	}
	
	public String toString()
	{
		return "ContentFormFieldExtractor" + getSuperString();
	}
	public String getSuperString()
	{
		String base;
		if(_dynamic_name_part == null)
		{
			base = ", extract field '" + new String(_field_name) + "' into user variable '" + _variable_name + "'";
		}
		else
		{
			base = ", extract field '" + new String(_field_name) +
					"' (" + _dynamic_name_part + "<--" + _dynamic_name_variable + ")" +
					" into user variable '" + _variable_name + "'";
		}
		return base + super.getSuperString();
	}
	
	/**
	 * Returns 1000 for dynamically named fields against the default 100.
	 */
	public int getPriority()
	{
		// Dynamically named fields go to the back of the queue
		if(_dynamic_name_part == null)
		{
			return super.getPriority();
		}
		else
		{
			return 1000;
		}
	}
	
	public String getDependantVariable()
	{
		return _dynamic_name_variable;
	}
	
	/**
	 * References are not rewritten; the same instance is returned.
	 */
	public Actor replaceReferences(DataSourceReplacementContext references)
	{
	   return this;
	}
	
	private byte[] _field_name = null;
	private String _variable_name = null;
	private final int _match_index;
	private String _dynamic_name_part = null;
	private byte[] _dynamic_name_part_bytes = null;
	private String _dynamic_name_variable = null;
	/**
	 * Stays 0 unless a marker was given to the constructor.
	 */
	private int _dynamic_name_part_index = 0;
	
	// Decode ASCII entities replacing URL encoding
	private static final IVariableDecoder FORM_FIELD_DECODER = EntityDecoder.suggestDecoder(URLEncoder.FORM_URL_ENCODER);
	
	// Leave % etc as they are, leaving the field name decoding function to replace ASCII sequences
	//   E.g. %22 for a quotation mark
	// Allows us to refer to a field by its form field identifier, retrieved from the HTML page
	private static final IVariableDecoder RAW_HTML_DECODER = EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER);
	
	/** Name of the attribute holding a form field's value. */
	public static final String VALUE = "VALUE";
	public static final byte[] FORM_TAG = "FORM".getBytes();
	public static final byte[] ACTION_ATTRIB = "action".getBytes();
	public static final byte[] VALUE_ATTRIB = VALUE.getBytes();
	
	private static final long serialVersionUID = -947777807736882187L;
	
}//end class
