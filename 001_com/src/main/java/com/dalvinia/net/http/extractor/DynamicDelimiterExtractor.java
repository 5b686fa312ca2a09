/*
 * Pulls a value out of a response body that sits between a prefix pattern and a suffix pattern.
 * Each pattern is a list of fixed byte parts, with the current value of another user-state
 * variable placed between every pair of parts. extractData finds the requested occurrence of the
 * prefix through findSubarrayOffset, steps past it, searches for the suffix from there and stores
 * the bytes between them in user state, decoded by getDecoder. findSubarrayOffset, isMatch,
 * isTerminatedIndex and getArray share one index scheme: even indexes pick a fixed part and odd
 * indexes pick the dynamic value.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

public class DynamicDelimiterExtractor extends BaseExtractor implements DecodingExtractor {

	/**
	 * Every argument except the decoder is checked here. Prefix and suffix each need at least one
	 * fixed part, and match_index counts from 1.
	 */
	public DynamicDelimiterExtractor(byte[][] prefix_components, byte[][] suffix_components, String name_state_variable,
			String variable_name, int match_index, IVariableDecoder decoder) {
		if (prefix_components.length == 0)
			throw new IllegalArgumentException("Minimum one static component required for prefix");
		_prefix_components = prefix_components;
		if (suffix_components.length == 0)
			throw new IllegalArgumentException("Minimum one static component required for suffix");
		_suffix_components = suffix_components;
		if (match_index <= 0)
			throw new IllegalArgumentException("Invalid pattern index identifier: " + match_index);
		_match_on_index = match_index;
		if (name_state_variable == null)
			throw new NullPointerException("Dynamic name component required");
		_dynamic_name_component = name_state_variable;
		if (variable_name == null)
			throw new NullPointerException("Name required to store result in user state");
		_variable_name = variable_name;
		_decoder = decoder;
		_encoding_required = URLEncoder.isUrlEncoding(decoder);
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
			DataSourceAssembler assembler)
					throws ExtractorSourceNotFoundException, OutOfDataError {
		ByteArrayBuffer content_buffer = response.getContent();
		if (content_buffer == null)
			throw new ExtractorSourceNotFoundException("Response has no body");
		byte[] content = content_buffer.peekByteArray();
		int content_length = content_buffer.getDataLength();
		if (content == null)
			throw new ExtractorSourceNotFoundException("Response body has no content");

		// The dynamic value is read on every call, so both patterns follow whatever the dependent
		// variable holds at extraction time.
		byte[] dynamic_component = user.getVariable(_dynamic_name_component);

		int prefix_end = -1; // offset from which to start prefix search
		// Each pass searches one byte past the previous hit, so overlapping occurrences count.
		// With match_index 2 and prefix "aa" in "aaa", the hits are at 0 and then 1, and
		// prefix_end is left at the start of the chosen occurrence.
		for (int matches = _match_on_index; matches > 0; --matches) {
			prefix_end = findSubarrayOffset(content, prefix_end + 1, content_length, _prefix_components,
					dynamic_component);
			if (prefix_end < 0)
				throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
		}
		// Moves from the prefix start by every static length plus (components - 1) copies of the
		// dynamic value; components "id=" and "&" with a 4-byte dynamic value advance 3 + 1 + 4 =
		// 8.
		for (int i = _prefix_components.length - 1; i >= 0; --i)
			prefix_end += _prefix_components[i].length;
		prefix_end += (_prefix_components.length - 1) * dynamic_component.length;
		// The suffix is sought from the prefix end, so an empty value can be captured.
		int suffix_location = findSubarrayOffset(content, prefix_end, content_length, _suffix_components,
				dynamic_component);
		if (suffix_location < 0)
			throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");

		// The stored slice runs from the prefix end up to the suffix start, and the decoder from
		// getDecoder is passed along with it.
		user.captureVariable(_variable_name, content, prefix_end, suffix_location - prefix_end, getDecoder());
		if (_debug_show_extraction)
			Debug.log.out("DynamicDelimiterExtractor.extractData() - extracted into variable " + _variable_name
					+ " value=" + new String(user.getVariable(_variable_name)));
	}

	/**
	 * Returns the offset where the first non-empty piece of a full match starts, searching from
	 * starting_offset below content_length, or a negative value when nothing matches. Pieces are
	 * read as part0, dynamic, part1, dynamic, and so on up to the last part.
	 */
	public static final int findSubarrayOffset(byte[] content, int starting_offset, int content_length,
			byte[][] delimiter_components, byte[] dynamic_delimiter) {
		int next_array = 0; // start at a static component
		byte[] search_start;
		// Leading empty pieces are skipped. If every piece is empty, the pattern matches at
		// starting_offset itself.
		while ((search_start = getArray(delimiter_components, dynamic_delimiter, next_array++)).length == 0) {
			if (isTerminatedIndex(next_array, delimiter_components))
				return starting_offset;
		}
		int found_index = starting_offset - 1;
		// Each hit of the first non-empty piece is checked against the remaining pieces right
		// after it. On a mismatch the search resumes one byte later.
		do {
			found_index++;
			found_index = ByteArrayUtils.findSubarray(content, found_index, content_length - found_index, search_start);
		} while ((found_index >= 0) && !isMatch(content, found_index + search_start.length, content_length,
				delimiter_components, dynamic_delimiter, next_array));

		return found_index;
	}

	/**
	 * Compares pieces from array_id onward against consecutive bytes from content_start. It fails
	 * as soon as a piece would run past content_end or differs.
	 */
	private static boolean isMatch(byte[] content, int content_start, int content_end, byte[][] components,
			byte[] sandwiched, int array_id) {
		while (!isTerminatedIndex(array_id, components)) {
			byte[] match = getArray(components, sandwiched, array_id++);
			if (match.length > (content_end - content_start)) // must fit in remaining chars
				return false;
			if (!ByteArrayUtils.equalsSubarray(content, content_start, match.length, match))
				return false;
			content_start += match.length;
		}
		return true;
	}

	/**
	 * Index 2n-1 is the dynamic slot after the last of n fixed parts, so reaching it ends the
	 * pattern. With 2 parts, indexes 0, 1 and 2 are used and 3 terminates.
	 */
	private static boolean isTerminatedIndex(int idx, byte[][] components) {
		return (idx + 1) == (components.length << 1);
	}

	/**
	 * An odd index gives the dynamic value and an even index 2k gives fixed part k, so index 4
	 * maps to components[2].
	 */
	private static byte[] getArray(byte[][] components, byte[] sandwiched, int index) {
		return ((index & 1) == 1) ? sandwiched : components[index >>> 1];
	}

	@Override
	public boolean requiresContent() {
		return true;
	}

	@Override
	public String getVariableName() {
		return _variable_name;
	}

	@Override
	public String getDependantVariable() {
		return _dynamic_name_component;
	}

	@Override
	public int getPriority() {
		return 1000;
	}

	@Override
	public CharSequence getDescription() {
		final String insert = TextFactory.getText("DynamicDelimiterExtractor.replacement_insert");
		return TextFactory.getText("DynamicDelimiterExtractor.description",
				new Object[] { _match_on_index, toDisplayForm(_prefix_components, insert),
						toDisplayForm(_suffix_components, insert), _variable_name, insert, _dynamic_name_component });
	}

	/**
	 * Joins the fixed parts with the insert marker placed where the dynamic value goes. components
	 * is never empty, because the constructor rejects empty arrays.
	 */
	private static CharSequence toDisplayForm(byte[][] components, final String separator) {
		int idx = 0;
		StringBuilder builder = new StringBuilder();
		builder.append(new String(components[idx++]));
		while (idx < components.length) {
			builder.append(separator);
			builder.append(new String(components[idx++]));
		}
		return builder;
	}

	@Override
	public synchronized IVariableDecoder getDecoder() {
		if (_decoder == null) {
			// legacy support
			if (_encoding_required)
				_decoder = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
			else
				_decoder = IVariableDecoder.NULL_DECODER;
		}
		return _decoder;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this;
	}

	private final byte[][] _prefix_components;
	private final byte[][] _suffix_components;
	private final String _dynamic_name_component;
	private final String _variable_name;
	private final int _match_on_index;

	private IVariableDecoder _decoder;
	@Deprecated
	private final boolean _encoding_required;

	private static final long serialVersionUID = 6826031489978971157L;
}
