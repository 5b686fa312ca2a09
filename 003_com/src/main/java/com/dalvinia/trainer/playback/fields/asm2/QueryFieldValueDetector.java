package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.ContentUrlParameterExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

/**
 * This detects when the value of a field is
 * assigned from a HTTP Location header, 
 * or from any <code>HREF="[url]?name=value"</code> hyperlink 
 * in the received HTTP content.
 *
 */
public class QueryFieldValueDetector implements
		FieldAssignmentDetector {

	/** 
	 * Looks for redirect assignments in responses with a Location header
	 */
	private static void findRedirectAssignment(final FieldSource source,
		final AssignmentSource assignmentSource,
		final AssignmentCollector collector) throws MalformedURLException {

		final HeaderSet headers = assignmentSource.getTransaction().getResponse().getHeaders();
		final int location_header = headers.findHeaderByID(HeaderID.LOCATION);
		if(location_header < 0)
			return; // no 'Location:' header

		// this detector operates only when a 'name=value' field within a query string is
		// the actual field.
		final FieldFacade component = source.getField().getParent();
		if(!(component instanceof NameValueBinaryFieldFacade))
			return;

		final NameValueBinaryFieldFacade params = (NameValueBinaryFieldFacade)component;
		final BinaryValueFieldData param_name = params.getName().getField();
		final BinaryValueFieldData param_value = params.getValue().getField();

		// check the URL in the headers for 'name=value' query parameters
		final HttpUrl url = new HttpUrl(
			headers.peekBytes(), headers.getHeaderValueStart(location_header),
			headers.getHeaderValueLength(location_header));
		
		AssignmentConfidence confidence = AssignmentConfidence.PARTIAL;
		
		// if the target and referrer resolve to the same file, we have definate confidence that this
		// redirect is generated from the referring page
		if(FieldConfigurationRules.sameFile(source.getUrl(),
				new URL(assignmentSource.getUrl(),
				headers.getHeaderValue(location_header))))
			confidence = AssignmentConfidence.DEFINITE;
				
		for(int i=0;i<url.getNumberQueryParameters();++i) {
			if(!url.isQueryParameterNameValuePair(i))
				continue;
			
			final ByteBuffer query_param_name = ByteBuffer.wrap(
				headers.peekBytes(), url.getQueryParameterStart(i),url.getQueryParameterNameLength(i));
			
			try {
				// The name matches if the raw query name equals the field's encoded bytes or,
				// failing that, if the URL-decoded query name equals the field's decoded value.
				if((!(param_name instanceof EncodedBinaryFieldData)
				  || !((EncodedBinaryFieldData)param_name).getEncodedValue().equals(query_param_name))
				  && !URLDecoder.INSTANCE.transform(query_param_name).equals(param_name.getValue()))
					continue;
				
				if(!URLDecoder.INSTANCE.transform(
					ByteBuffer.wrap(
						headers.peekBytes(),
						url.getQueryParameterValueStart(i),
						url.getQueryParameterValueLength(i))
					).equals(param_value.getValue()))
					continue;
			} catch(TransformationException tx) {
				// A parameter whose name or value cannot be URL-decoded is skipped rather than
				// ending the scan.
				continue;
			}
				
			// then this field is a redirect field
			collector.addAssignment(
				new RedirectAssignment(assignmentSource, i),
				confidence);
		}
	}
	
	/**
	 * Returns null if the link at result has no name=value parameter with this name whose decoded
	 * value equals the field's value, or if the link points neither to the same file nor to the
	 * same basis as the field's URL.
	 */
	private static AssignmentConfidence matchType(
		byte[] content,
		SearchResult result,
		byte[] name,
		BinaryValueFieldData value,
		URL content_origin,
		URL field_origin) {
		
		final HttpUrl parser = new HttpUrl(
			content, result._match_start, result.length());
		final int index = parser.findQueryParameter(name);
		if(index < 0)
			return null;
		
		if(!parser.isQueryParameterNameValuePair(index))
			return null;
		
		try {
			if(!URLDecoder.INSTANCE.transform(
				ByteBuffer.wrap(
					content,
					parser.getQueryParameterValueStart(index),
					parser.getQueryParameterValueLength(index))
				).equals(value.getValue()))
				return null;
		} catch(TransformationException cx) {
			return null;
		} 
				
		AssignmentConfidence confidence = null;
		try {
			// HTML attributes escape '&' as '&amp;', so it is restored before resolving; for
			// example "a.jsp?x=1&amp;y=2" becomes "a.jsp?x=1&y=2", resolved against the page URL.
			final URL target = new URL(
				content_origin,
				result.getString(content).replace("&amp;", "&"));
			
			if(FieldConfigurationRules.sameFile(field_origin, target))
				confidence = AssignmentConfidence.DEFINITE;
			else if(FieldConfigurationRules.sameBasis(field_origin, target))
				confidence = AssignmentConfidence.PARTIAL;
		} catch(final MalformedURLException mx) {
			return null;
		}
		
		return confidence;
	}
	
	/**
	 * Creates a {@link LinkFieldAssignment}
	 * for any query parameters in the HTML-content retrieved from the server
	 */
	private void findLinkAssignment(final FieldSource source,
			final AssignmentSource assignmentSource,
			final AssignmentCollector collector) throws MalformedURLException {
		
		// check the content is text
		if(TextContentConfigurationUtils.doesContentTypeMatch("image/.*", assignmentSource))
			return; // no text content
		
		final ByteArrayBuffer content = assignmentSource.getTransaction().getResponse().getContent();
		if(content == null)
			return; // no content
		
		final byte[] bytes = content.peekByteArray();
		final int bytes_available = content.getDataLength();
		
		// check the source is a query parameter (the name part)
		final FieldFacade component = source.getField().getParent();
		if(!(component instanceof NameValueBinaryFieldFacade))
			return;
		
		final NameValueBinaryFieldFacade params = (NameValueBinaryFieldFacade)component;
		final BinaryValueFieldData param_name = params.getName().getField();
		final BinaryValueFieldData param_value = params.getValue().getField();

		final URL target = source.getUrl();
		final URL source_origin = assignmentSource.getUrl();
		
		// if the target contains '+' symbols, search for them too
		final boolean has_plus_symbols;
		try {
			String decoded = URLDecoder.decode(target.toExternalForm());
			// '+' decodes to a space, so a target that changes on decoding and then holds a space
			// may have come from a link written with '+'; those links get a second, alternate
			// search.
			has_plus_symbols = (!decoded.equals(target.toExternalForm()) && decoded.indexOf(' ') >= 0);
		} catch(Exception xx) {
			// inderrminate.  Probably just a bad URL, but still we can debug this
			// this can safely be ignored.
			if(_show_url_decode_warnings) {
				Debug.log.out("QueryFieldDetector: Could not decode for parameter "
					+ params.getName().getDisplayValue() + " the target URL " + assignmentSource.getUrl(), xx);
				// The first failure is always logged; later ones only when the debug property is
				// set.
				_show_url_decode_warnings = DEBUG_URL_DECODE_WARNING;
			}
			// A target URL that cannot be decoded ends the link search for this field.
			return;
		}
		
		//read each byte of the content, seeking name-sign patterns which match the field's parameter name
		int index = -1;
		// Counts every query-parameter attribute found for this name, 1-based, whether or not it
		// matched; the plain and the '+' alternative share the same count.
		int index_pattern = 0;
		final byte[] name_bytes = ByteBufferUtils.toByteArray(param_name.getValue());
		do {
			// search for the name
			index = ByteArrayUtils.findSubarray(bytes, index + 1, bytes_available - (index + 1), name_bytes);
			if(index < 0)
				return; // name not found search complete
			
			// In a do-while, continue still evaluates the loop condition, so the scan also stops
			// here once no DEFINITE assignment would be accepted.
			if(!ContentUrlParameterExtractor.locationIsQueryParameter(bytes, index, bytes_available, name_bytes.length))
				continue;

			// then check for the value as the href attribute
			final SearchResult result = TextContentParser.getAttributeValue(
				bytes, bytes_available, index, name_bytes.length, false);
			
			// skip any not an attribute
			if(result != null) {
				// ok, this is a valid HREF.
				++index_pattern;

				// create a link field assignment, but first validate it
				final AssignmentConfidence confidence = matchType(
					bytes, result, name_bytes,
					param_value, source_origin, target);
				if(confidence != null)
					collector.addAssignment(
						new LinkFieldAssignment(assignmentSource, name_bytes, index_pattern, false),
						confidence);
				
				if(has_plus_symbols) {
					final SearchResult alt_result = TextContentParser.getAttributeValue(
						bytes, bytes_available, index, name_bytes.length, true);
					// An alternative identical to the plain result is skipped so the same link is
					// not added twice.
					if(alt_result != null && !alt_result.equals(result)) {

						final AssignmentConfidence confidence2 = matchType(
							bytes, alt_result, name_bytes, 
							param_value, source_origin, target);
						if(confidence2 != null)
							collector.addAssignment(
								new LinkFieldAssignment(assignmentSource, name_bytes, index_pattern, true),
								confidence2);
					}
				}
			}

			// search until there are no more matches, or until DEFINITE
			// assignments were found 
		} while(collector.willAcceptAssignments(AssignmentConfidence.DEFINITE));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void findAssignments(final FieldSource source,
		final AssignmentSource assignmentSource,
		final AssignmentCollector collector) {
		
		// this detector operates only when the value of a 'name=value' field within a query string is
		// the actual field.
		final FieldFacade name_component = source.getField();
		// Accepts only the value half of a name=value pair whose pair sits in a field named
		// "QUERY" directly under a component field.
		if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name_component.getDisplayName()))
			return;
		
		final FieldFacade value_component = name_component.getParent();
		if(!(value_component instanceof NameValueFieldFacade))
			return;

		// and the parent of 'name=value' pair is a Query-string field
		final FieldFacade query_facade = value_component.getParent();
		if(query_facade == null || !(query_facade.getParent() instanceof ComponentFieldFacade)
				|| !"QUERY".equals(query_facade.getDisplayName()))
			return;
		
		// now we can validate where the source data may have come from
		try {
			
			// Redirects are checked first; link search runs only while an assignment at DEFINITE
			// would still be accepted.
			findRedirectAssignment(source, assignmentSource, collector);
			
			// don't look for link assignments if a definate assignment has already been created
			if(collector.willAcceptAssignments(getMaximumConfidence()))
					findLinkAssignment(source, assignmentSource, collector);
			
		} catch(MalformedURLException mx) {
			// the field has a bad origin
			Debug.log.out("QueryFieldValueDetector - unable to determine origin for query parameter", mx);
		}

	}

	/** {@inheritDoc} */
	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}
	
	/**
	 * Per instance: after the first warning, further ones depend on DEBUG_URL_DECODE_WARNING.
	 */
	private boolean _show_url_decode_warnings = true;
	public static boolean DEBUG_URL_DECODE_WARNING = DebugProperties.getDebugState(
			"QueryFieldDetector.url_decode_warnings");
}
