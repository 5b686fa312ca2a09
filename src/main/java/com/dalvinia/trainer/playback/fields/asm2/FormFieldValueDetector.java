package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.JSONParser;
import com.dalvinia.trainer.playback.fields.parsers.MultipartParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects values in response bodies that have come from HTTP POST values in requests.
 * Where the field value matches any input values in a form.
 *
 */
public class FormFieldValueDetector implements FieldAssignmentDetector
{
	private final IVariableDecoder _content_to_post_decoder;
	
	public FormFieldValueDetector()
	{
		//  decode entities found in the response content so they can be compared
		//  with the posted values
		_content_to_post_decoder = EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER);
	}
	
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	/**
	 * Only pairs parsed from form-encoded, multipart or JSON bodies, or children of the "QUERY"
	 * node under a URL path/query, are treated as form values. Every other source returns false.
	 */
	private static boolean canCorrelateAsFormFieldValue(NameValueBinaryFieldFacade nvp)
	{
		Parser parser = nvp.getOriginatingParser();
		if (parser instanceof W3FormParser
		        || parser instanceof MultipartParser)
		{
			// from a POST body
			return true;
		}
		if (parser instanceof JSONParser)
			// JSON objects are name-value pairs too
			return true;
		
		FieldFacade parent = nvp.getParent();
		if (parent == null)
			return false;
		if ("QUERY".equals(parent.getDisplayName())
		        && parent.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade)
		{
			// from a GET query string
			return true;
		}
		
		return false;
	}
	
	/**
	 * Scans the response of source for HTML tags whose attribute value is exactly the request
	 * parameter name and whose "value" attribute equals the posted value. Each such tag adds an
	 * assignment, rated by how well the enclosing form's action matches the request URL.
	 * Response/name pairs that found no named tag at all are remembered and skipped on later
	 * calls.
	 */
	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source,
		AssignmentCollector collector)
	{
		if (TextContentConfigurationUtils.doesContentTypeMatch("image/.*", source))
			// don't scan images
			return;
		
		FieldFacade valuefield = fieldsource.getField();
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(valuefield.getDisplayName()))
		{
			return;
		}

		FieldFacade parent = valuefield.getParent();
		if (!(parent instanceof NameValueBinaryFieldFacade))
		{
			return;
		}
		
		NameValueBinaryFieldFacade namevalue = (NameValueBinaryFieldFacade)parent;
		if (!canCorrelateAsFormFieldValue(namevalue))
			return;
		
		FieldFacade namefield = namevalue.getName();
		if (namefield == null)
		{
			return;
		}
		
		FieldData name_data = namefield.getField();
		if (!(name_data instanceof BinaryValueFieldData))
		{
			return;
		}
		byte[] param_name = ByteBufferUtils.toByteArray(((BinaryValueFieldData)name_data).getValue());
		// Key for the failed-match cache. It is built before the body checks so a repeated lookup
		// can return early.
		MatchSignature signature = new MatchSignature(source.getTransaction().getResponse(), param_name);
		if (_known_failed_matches.contains(signature))
			return;
		
		// target response body that needs to be tested
		ByteArrayBuffer body = source.getTransaction().getResponse().getContent();
		if (body == null)
		{
			return;
		}
		// The backing array may be longer than the data, so every search below is bounded by
		// content_length.
		byte[] content = body.peekByteArray();
		int content_length = body.getDataLength();

		// the value in the request that needs to be matched with a previous response
		FieldData value_data = valuefield.getField();
		if (!(value_data instanceof BinaryValueFieldData))
		{
			return;
		}
		ByteBuffer param_value = ((BinaryValueFieldData)value_data).getValue();

		// extract and resolve URLs for the post-form mechanics
		URL target_action;
		URL origin_source;
		try
		{
			target_action = fieldsource.getUrl();
			origin_source = source.getUrl();
		}
		catch (MalformedURLException mue)
		{
			Debug.log.out("FormFieldValueDetector - could not resolve request URL", mue);
			return;
		}
		if (target_action == null || origin_source == null)
			return;
		
		// found starts at -1 so the first increment searches from offset 0. Every pass increments
		// found, so the scan always moves forward and ends.
		int found = -1;
		int match_count = 0;
		SearchResult value_of_value = null; // OK to be null
		AssignmentConfidence confidence = null;
		
		try
		{
			do
			{
				// Returning from here still runs the finally block, so an empty name is cached as
				// a failed match.
				if (param_name == null || param_name.length == 0)
					return;
				
				// search for the next match of the name of this field
				// (ideally, we want the matching name to be an HTML <input> tag name)
				found++;
				found = ByteArrayUtils.findSubarray(content, found, content_length - found, param_name);
				if (found < 0)
					return;	//  no value found, since no name found
				
				// confirm it is the name of the element's attribute and not just some part of the
				// content. A potential optimization: keep track of the parse position and only start
				// at the latest position that we've already examined. because the node's attributes
				// will always come after the name match. Of course, deal with resets.
				SearchResult found_name = TextContentParser.getAttributeValue(content, content_length, found, false);
				if (found_name != null)
				{
					// Counts only if the attribute value starts at the hit and is as long as the
					// name. For example, name="id" counts, but name="userid" does not when
					// searching for "id".
					if (found_name._match_start == found && found_name.length() == param_name.length)
					{
						// check the enclosing node to see if it is an HTML tag
						SearchResult input_tag = TextContentParser.enclosingTag(content, content_length, found);
						if (input_tag != null)
						{
							// Counts every same-named tag, including ones whose value differs
							// below. The number is therefore this tag's ordinal among same-named
							// tags, and the assignment is built with it.
							match_count++;

							value_of_value = TextContentParser.getAttributeValue(content, input_tag, ContentFormFieldExtractor.VALUE_ATTRIB);
							if (value_of_value == null)
							{
								// no "value" attribute: only an empty value can match
								if (param_value.hasRemaining())
									continue;
							}
							else
							{
								// make sure the position advances so we don't bother searching it again
								if (value_of_value._match_end > found)
									found = value_of_value._match_end;
								
								// Entities in the page are decoded before comparing, so "&amp;" in
								// the HTML matches "&" as posted. ByteBuffer.equals compares only
								// the remaining bytes of param_value.
								byte[] extraction_value = _content_to_post_decoder.capture(content, value_of_value._match_start, value_of_value.length());
								if (!param_value.equals(ByteBuffer.wrap(extraction_value)))
								{
									// isn't the same. not a match
									continue;
								}
							}
							
							// It seems to be a match at this point; rate its likelihood by
							// comparing the enclosing form's action with the target URL
							confidence = AssignmentConfidence.MISDIRECTED;

							SearchResult form_tag = TextContentParser.parentTagStart(content, input_tag._match_start, ContentFormFieldExtractor.FORM_TAG);
							if (form_tag != null)
							{
								SearchResult action_param = TextContentParser.getAttributeValue(content, form_tag, ContentFormFieldExtractor.ACTION_ATTRIB);
								// A form without an action attribute posts back to the page it
								// came from.
								URL action_destination = origin_source;
								if (action_param != null)
								{
									try
									{
										// Relative actions are resolved against the page URL. new
										// String uses the platform default charset.
										action_destination = new URL(origin_source, new String(
											_content_to_post_decoder.capture(content, action_param._match_start, action_param.length())));
									}
									catch (MalformedURLException mue)
									{
										// An action that can't be parsed drops this tag only; the
										// scan goes on.
										continue;	// forget about this one
									}
								}
								if (FieldConfigurationRules.sameFile(action_destination, target_action))
									confidence = AssignmentConfidence.DEFINITE;
								else if (FieldConfigurationRules.sameBasis(action_destination, target_action))
									confidence = AssignmentConfidence.PARTIAL;
							}
							
							// hidden input tags are raised to PARTIAL
							if (confidence == AssignmentConfidence.MISDIRECTED
								&& isHiddenInputTag(content, input_tag))
							{
								confidence = AssignmentConfidence.PARTIAL;
							}
							// Every matching tag is added, including weaker ones found before the
							// DEFINITE match that ends the loop.
							collector.addAssignment(new FormFieldValueAssignment(
								source, namefield, match_count), confidence);
						}
					}
					else
					{
						// the match isn't the attribute value itself; skip ahead
						found = Math.max(found, found_name._match_end - param_name.length);
					}
				}
			} while (confidence != AssignmentConfidence.DEFINITE);
		}
		finally
		{
			// This runs on every exit, including the early returns. A tag that matched by name but
			// not by value still counts, so that response is not cached as failed.
			if (match_count <= 0)
				_known_failed_matches.add(signature);
		}
	}

	/**
	 * Tests for the attribute, "type=HIDDEN" as often found in elements used
	 * for Cross Site Request Forgery protection. These elements are never seen
	 * or entered by the user, but are returned to the server the same way as
	 * form field values are. However, this method has nothing specific to do
	 * with such security techniques.
	 * @param content
	 * @param input_tag
	 * @return if <code>true</code> is returned, then the found node
	 * seems to be of the type HIDDEN.
	 */
	public static boolean isHiddenInputTag(byte[] content, SearchResult input_tag)
	{
		// look up the type attribute of the element
		SearchResult typeAttr = TextContentParser.getAttributeValue(content, input_tag,
		        ContentFormFieldExtractor.TYPE_ATTRIB);
		// With no type attribute, the tag is not considered hidden.
		if (typeAttr == null)
			return false;

		// The comparison ignores case, so both type=HIDDEN and type=hidden count.
		return ByteArrayUtils.equalsSubarrayIgnoreCase(content, typeAttr._match_start,
			typeAttr.length(), ContentFormFieldExtractor.HIDDEN_TYPE_VALUE);
	}
	
	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
	
	/**
	 * Entries are only ever added, so the set grows with each distinct response/name pair that
	 * failed.
	 */
	private final Set<MatchSignature> _known_failed_matches = 
			Collections.synchronizedSet(new HashSet<MatchSignature>());
}
