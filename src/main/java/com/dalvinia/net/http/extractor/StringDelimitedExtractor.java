package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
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

import java.nio.ByteBuffer;

/**
 * An HTTP data extractor that stores user variables based on 
 * configurable anchor points.
 */
public class StringDelimitedExtractor
extends BaseExtractor
implements EditableHttpExtractor, DecodingExtractor
{
	/** Serialization */
	private static final long serialVersionUID = -1434016739830216998L;
	
	/**
	 * Create an string-based extractor
	 * @param prefix the anchor preceding the capture. Specify null to begin capture at the first byte.
	 * @param suffix the anchor following the capture (not included in it). Specify null to terminate capture at the end-of-line.
	 * @param prefix_match the nth time the prefix is found (Example: 2 for the second instance of the prefix)
	 * @param decoder how to decode the extracted value (for reference: the most popular default decoder is URLEncoder.FORM_URL_ENCODER)
	 * @param user_variable_name name of the user variable in which the value is stored
	 * @param source subset of the HTTP response to search for the prefix and suffix
	 */
	/** An extractor over the response content. */
	public StringDelimitedExtractor(byte [] prefix, byte [] suffix, int prefix_match, IVariableDecoder decoder, String user_variable_name) {
		this(prefix, suffix, prefix_match, decoder, user_variable_name, HttpMessageFilters.CONTENT);
	}

	public StringDelimitedExtractor(byte [] prefix, byte [] suffix, int prefix_match, IVariableDecoder decoder, String user_variable_name, HttpMessageFilter source) {
		_prefix = prefix;
		_suffix = suffix;
		_prefix_match_count = prefix_match;
		_user_variable_name = user_variable_name;
		_decoder = decoder;
		// This is taken from the decoder given at construction, so getDecoder can still pick a
		// matching default if that decoder is null.
		_encoding_required = URLEncoder.isUrlEncoding(_decoder);
		_extraction_source = source;
	}
	
	@Override
	public HttpMessageFilter getHttpMessageFilter() {
		// A null source falls back to the response content. The field is overwritten on first use.
		if (_extraction_source == null) {
			_extraction_source = HttpMessageFilters.CONTENT;
		}
		return _extraction_source;
	}

	@Override
	public boolean requiresContent() {
		return true;
	}
	
	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler assembler) 
	throws ExtractorSourceNotFoundException
	{
		ByteArrayBuffer body = getHttpMessageFilter().capture(response);
		if (body == null) {
			throw new ExtractorSourceNotFoundException("Response does not contain a body");
		}
		// create a local variable to hold the raw [undecoded] content 
		byte [] content = body.peekByteArray();
		if (content == null) {
			throw new ExtractorSourceNotFoundException("Response body contains no content");
		}
		// find the prefix
		int content_length = body.getDataLength();
		// Start begins at -1 so the first search begins at offset 0 (start + 1).
		int start = -1;
		int matches_remaining = _prefix_match_count;
		// This finds the nth prefix. Each search begins one byte past the previous match, so
		// overlapping matches count: "aa" in "aaa" matches at 0 and then 1. A count of 0 or less
		// still runs once and takes the first match. A null prefix always starts at 0, whatever
		// the count.
		do {
			if (_prefix == null) {
				start = 0;
				break;
			}
			start = ByteArrayUtils.findSubarray(
				content,
				start + 1,
				content_length - (start + 1),
				_prefix);
			if (start < 0) {
				throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
			}
		} while(--matches_remaining > 0);
		// The value begins right after the prefix. For example, prefix "id=" found at 10 gives
		// prefix_end 13.
		int prefix_end = start + (_prefix != null ? _prefix.length : 0);
		int suffix_start;
		// The suffix is searched for only from prefix_end on, so an earlier occurrence is ignored.
		// With no suffix, the value ends at the line end.
		if (_suffix != null) {
			suffix_start = ByteArrayUtils.findSubarray(
				content,
				prefix_end,
				content_length - prefix_end,
				_suffix);
		} else {
			suffix_start = ByteArrayUtils.findLineEnd(
					content,
					prefix_end,
					content_length - prefix_end);
		}
		// A negative index from either search means there is no end anchor. Otherwise the value
		// runs from prefix_end to suffix_start: 13 and 20 give 7 bytes, and an empty value is
		// possible.
		if (suffix_start < 0) {
			throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");
		}

		// slice out the value, perform conversions on it and store it in the user's state
		state.captureVariable(
				_user_variable_name,
				content,
				prefix_end,
				suffix_start - prefix_end,
				getDecoder());
	}
	
	public int getMatchCount() {
		return _prefix_match_count;
	}
	
	@Override
	public synchronized IVariableDecoder getDecoder() {
		// This is a synchronized lazy default. A decoder given at construction is returned
		// unchanged. Otherwise the form URL decoder is used if the original was a URL encoding,
		// and the null decoder if not.
		if (_decoder == null) {
			if (_encoding_required) {
				_decoder = URLEncoder.FORM_URL_ENCODER;
			} else {
				_decoder = IVariableDecoder.NULL_DECODER;
			}
		}
		return _decoder;
	}

	/**
	 * Returns the prefix marker that precedes the first byte of the extracted variable
	 */
	public ByteBuffer getPrefixAnchor() {
		if (_prefix == null) {
			return null;
		}
		return anchorToBuffer(_prefix);
	}

	/**
	 * Returns the suffix marker used to indicate the first byte of the data NOT included in the extracted variable
	 */
	public ByteBuffer getSuffixAnchor() {
		if (_suffix == null) {
			return null;
		}
		return anchorToBuffer(_suffix);
	}

	private static ByteBuffer anchorToBuffer(byte [] anchor) {
		ByteBuffer result;
		// The buffer is a read-only view that wraps the same array without copying. Callers cannot
		// write through it, but changes to the array show through.
		result = ByteBuffer.wrap(anchor);
		result = result.asReadOnlyBuffer();
		return result;
	}

	@Override
	public String getVariableName() {
		return _user_variable_name;
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText(
				"StringDelimitedExtractor.description",
				new Object[] {
				Integer.valueOf(_prefix_match_count),
				describeMatchString(_prefix, TextFactory.getText("ExtractorConfigurationPanel.start_of_line")),
				describeMatchString(_suffix, TextFactory.getText("ExtractorConfigurationPanel.end_of_line")),
				_user_variable_name});
	}

	private static String describeMatchString(byte [] prefix_or_suffix, String default_description) {
		if (prefix_or_suffix != null) {
			// Displayed with the platform default charset.
			return new String(prefix_or_suffix);
		}
		return default_description;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// no references to worry about in this one
		return this;
	}
	
	/**
	 * The prefix, or null if the capture begins at the first byte.
	 */
	protected final byte [] _prefix;
	
	/**
	 * The suffix, or null if the capture terminates at the end-of-line.
	 */
	protected final byte [] _suffix;
	
	/**
	 * The nth time this prefix must be found. (1 = first instance of the prefix, 2 = second, etc.)
	 */
	protected final int _prefix_match_count;
	
	/**
	 * User variable where this value will be saved.
	 */
	public final String _user_variable_name;
	
	/**
	 * True if the decoder given at construction is a URL decoder (deprecated)
	 */
	@Deprecated
	protected final boolean _encoding_required;

	/** @return true when the extracted value is URL decoded. */
	public boolean isUrlEncodingRequired()
	{
		return _encoding_required;
	}
	
	/**
	 * Where to capture the data (headers, body, etc.)
	 */
	private HttpMessageFilter _extraction_source;

	/**
	 * Decoder for the post-match captured data
	 */
	private IVariableDecoder _decoder = null;
}
