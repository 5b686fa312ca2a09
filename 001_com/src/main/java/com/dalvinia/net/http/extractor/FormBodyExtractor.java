/*
 * Builds a url-encoded name=value body from the fields of one HTML form in the response.
 * extractData walks forward form by form to the requested one, then merges its INPUT and SELECT
 * children through a TreeMap that holds at most one pending element per type. The smallest key
 * under RegionComparator is handled first and replaced by the next child of the same type. Each
 * element writes into its own buffer, only written pairs are appended and joined by '&', and the
 * result, possibly empty, is stored in the user variable.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.RegionComparator;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.HtmlConstants;
import com.dalvinia.util.parsing.html.InputType;

import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>
 * FormBodyExtractor.  This extractor captures name=value entries from received HTML
 * form @input and @select tags and formats them as they would appear in a url-encoded
 * message.  This extractor supports extracting values from a particular form only.
 * The first form on the page is denoted by index value 0.
 * </p>
 */
public class FormBodyExtractor extends BaseExtractor {

	/**
	 * A null variable name or a negative index is rejected at once.
	 */
	public FormBodyExtractor (String user_var_name, int form_index) {
		super ();
		if (user_var_name == null)
			throw new NullPointerException ();
		_user_var_name = user_var_name;
		if (form_index < 0)
			throw new IndexOutOfBoundsException (Integer.toString (form_index));
		_form_index = form_index;
	}


	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException {
		ByteArrayBuffer html_doc = response.getContent ();
		Element form_element = null;
		// Each search starts just past the end of the previous form, so index 1 finds the first
		// form from offset 0 and then the second after it. A missing form fails with its 1-based
		// number.
		for (int form_idx = 0; form_idx <= _form_index; ++form_idx) {
			try {
				int start = (form_element == null) ? 0 : form_element._start + form_element.length ();
				form_element = ElementType.FORM.find(html_doc.peekByteArray (), start, html_doc.getDataLength ());
			} catch (NullPointerException npe) {
				ExtractorSourceNotFoundException ex = new ExtractorSourceNotFoundException ("No content");
				ex.initCause (npe);
				throw ex;
			}
			if (form_element == null)
				throw new ExtractorSourceNotFoundException ("No <form> number " + (form_idx+1));
		}

		// find the first of our supported children
		SortedMap<Element, ElementType> tags = new TreeMap<>(RegionComparator.INSTANCE);
		for (ElementType et : RECOGNIZED_INPUT_ELEMENTS) {
			Element ele = form_element.getNextChild(null, et);
			if (ele != null)
				tags.put(ele, et);
		}

		ByteArrayBuffer output = new ByteArrayBuffer (256);
		while (! tags.isEmpty ()) {
			Element ele = tags.firstKey();
			ElementType type = tags.remove(ele);
			ByteArrayBuffer pair = new ByteArrayBuffer (256);
			// Each element gets a fresh buffer, so an element that writes nothing leaves the
			// output unchanged.
			boolean extracted = extractResult(ele, type, pair);
			// find the next element in the wings
			ele = form_element.getNextChild(ele, type);
			if (ele != null)
				tags.put(ele, type);

			// '&' precedes a pair only when that pair was written and an earlier pair was written.
			if (extracted) {
				if (output.getDataLength () > 0)
					output.addByte((byte) '&');
				// addBytes receives the whole peeked array, so the buffer is compacted first.
				pair.compact ();
				output.addBytes (pair.peekByteArray ());
			}
		}

		byte[] content;
		// An empty array rather than null is stored when no field produced a pair, so the variable
		// is always set on success.
		if (output.getDataLength () == 0)
			content = ByteArrayUtils.EMPTY_DATA;
		else {
			output.compact ();
			content = output.peekByteArray ();
		}
		user.setVariable (_user_var_name, content);
	}

	@Override
	public String getVariableName() {
		return _user_var_name;
	}

	@Override
	public CharSequence getDescription() {
		return "Whole Body Extractor";
	}

	private static boolean isElementDisabled (Element ele) {
		// hasAttributeSet returns a Boolean that may be null, and only TRUE counts as disabled.
		return Boolean.TRUE.equals (ele.hasAttributeSet (HtmlConstants.CONTROL_ATTRIBUTE_DISABLED));
	}

	/**
	 * Disabled or unnamed elements write nothing. Only SELECT and INPUT are queued by extractData,
	 * so the UnsupportedOperationException branch is not reached from there.
	 */
	private static boolean extractResult(Element ele, ElementType type, ByteArrayBuffer output) throws ExtractorSourceNotFoundException {
		if (isElementDisabled (ele))
			return false;
		// find form element name
		Region name = ele.getAttributeValue (HtmlConstants.ELEMENT_ATTRIBUTE_NAME);
		if (name == null)
			return false;
		boolean extracted = false;
		if (type == ElementType.SELECT)
			extracted = extractFromSelect (name, ele, output);
		else if (type == ElementType.INPUT)
			extracted = extractFromInputTag (name, ele, output);
		else
			throw new UnsupportedOperationException ("Unrecognized type " + type);
		return extracted;
	}

	/**
	 * A single select writes its first selected enabled option and returns. If none is selected,
	 * it falls back to the first enabled option whose selected check is null, so options a
	 * (disabled), b and c with none selected give name=b. A multiple select writes every selected
	 * enabled option, '&'-separated, with no fallback.
	 */
	private static boolean extractFromSelect (Region name, Element select, ByteArrayBuffer output) throws ExtractorSourceNotFoundException {
		boolean single_select = ! Boolean.TRUE.equals (select.hasAttributeSet (HtmlConstants.SELECT_ATTRIBUTE_MULTIPLE));
		boolean extracted = false;
		Element best_option = null;
		Element last_option = null;
		while ((last_option = select.getNextChild (last_option, ElementType.OPTION)) != null) {
			if (isElementDisabled (last_option))
				continue;
			Boolean selected = last_option.hasAttributeSet (HtmlConstants.OPTION_ATTRIBUTE_SELECTED);
			if (Boolean.TRUE.equals (selected)) {
				// found an element
				if (extracted) // extract separator
					output.addByte ((byte) '&');
				extractNameValuePair (name, getValue (last_option), output);
				if (single_select)
					return true;
				extracted = true;
			}
			// An option whose selected check is FALSE rather than null is never taken as the
			// fallback.
			if (single_select && (best_option == null) && (selected == null))
				best_option = last_option;
		}
		if (best_option != null) {
			assert ! extracted;
			// we know there's no 'selected' in the document, so use the first non-disabled
			// option.  Note if all are disabled we extract no value.
			extractNameValuePair (name, getValue (best_option), output);
			extracted = true;
		}

		return extracted;
	}

	/**
	 * Radio and checkbox inputs count only when checked and then share the text path. Submit,
	 * image, button and reset never contribute, and any other type fails the extraction.
	 */
	private static boolean extractFromInputTag (Region name, Element ele, ByteArrayBuffer output) throws ExtractorSourceNotFoundException {
		InputType type;
		try {
			type = InputType.getType(ele);
		} catch (NoSuchElementException nsee) {
			throw new ExtractorSourceNotFoundException ("Unrecognized input type: " + nsee.getMessage ());
		}
		// accept only values that will appear in the form result
		switch (type) {
		// allowed input types
		case RADIO:
		case CHECKBOX:
			if (! Boolean.TRUE.equals (ele.hasAttributeSet (HtmlConstants.INPUT_ATTRIBUTE_CHECKED)))
				return false;
			// fall through
		case TEXT:
		case PASSWORD:
		case HIDDEN:
			// good to go
			break;
			// disallowed input types
		case SUBMIT:
		case IMAGE:
		case BUTTON:
		case RESET:
			return false;
			// unrecognized input types
		default:
			throw new ExtractorSourceNotFoundException ("Unsupported input type: " + type);
		}
		// allowed to extract
		captureRegion(name, output);
		output.addByte ((byte) '=');
		// Without a value attribute the pair is written as "name=" with an empty value.
		Region value = ele.getAttributeValue (HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
		if (value != null)
			captureRegion(value, output);
		return true;
	}

	/**
	 * Uses the value attribute, or the element content when there is none, so <option>Red</option>
	 * yields Red. An element with neither fails the extraction.
	 */
	private static Region getValue (Element ele) throws ExtractorSourceNotFoundException {
		Region reg = ele.getAttributeValue (HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
		if (reg == null) {
			if (ele instanceof ContentElement)
				reg = ((ContentElement) ele).getContent ();
			else
				throw new ExtractorSourceNotFoundException (ele.getName () + " with no value");
		}
		return reg;
	}

	private static void extractNameValuePair (Region name, Region value, ByteArrayBuffer output) {
		captureRegion(name, output);
		output.addByte ((byte) '=');
		captureRegion(value, output);
	}

	private static void captureRegion(Region region, ByteArrayBuffer output) {
		output.addBytes (ATTRIBUTE_DECODER.capture (region._content, region._start, region.length ()));
	}

	@Override
	public boolean requiresContent() {
		return true;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this;
	}

	private static final ElementType[] RECOGNIZED_INPUT_ELEMENTS = {
		ElementType.INPUT,
		ElementType.SELECT
	};

	/**
	 * Every name and value this class writes passes through this decoder, chosen by EntityDecoder
	 * for form-url-encoded output.
	 */
	private static final IVariableDecoder ATTRIBUTE_DECODER = EntityDecoder.suggestDecoder (URLEncoder.FORM_URL_ENCODER);

	private final String _user_var_name;
	private final int _form_index;
}
