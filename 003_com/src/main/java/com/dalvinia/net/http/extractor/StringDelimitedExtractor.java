/*
 * Captures the bytes between the N-th occurrence of a prefix anchor and the first suffix anchor
 * after it in the raw response body, and stores them as one user variable through the decoder. The
 * decoder may be null at construction. In that case getDecoder picks the form URL encoder or the
 * null decoder, using the flag computed from that same argument, once and under the instance lock.
 */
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

public class StringDelimitedExtractor extends BaseExtractor implements EditableHttpExtractor
{
	public StringDelimitedExtractor(byte[] prefix, byte[] suffix, int matchCount, IVariableDecoder variableDecoder, String variableName)
	{
		_prefix = prefix;
		_suffix = suffix;
		_prefix_match_count = matchCount;
		_user_variable_name = variableName;
		_decoder = variableDecoder;
		_encoding_required = URLEncoder.isUrlEncoding(variableDecoder);
	}

	public boolean requiresContent()
	{
		return true;
	}

	public void extractData(HttpRequest request, HttpResponse response,
			UserState user_state, DataSourceAssembler dataSourceAssembler)
			throws ExtractorSourceNotFoundException
	{
		ByteArrayBuffer body = response.getContent();
		if (body == null)
		{
			throw new ExtractorSourceNotFoundException("Response does not contain a body");
		}

		byte[] bytes = body.peekByteArray();
		if (bytes == null)
		{
			throw new ExtractorSourceNotFoundException("Response body contains no content");
		}
		// Searches are bounded by the data length reported by the buffer, not by the array length.
		int max = body.getDataLength();
		int index = -1;
		// Each pass resumes one byte after the previous hit, so overlapping prefixes are counted.
		// Example: count 2, body "a=1;a=2;", prefix "a=", suffix ";" finds hits at 0 then 4; the
		// value starts at 6, the suffix is at 7, and "2" is captured. A count of 0 or 1 still runs
		// the loop once and takes the first hit.
		int countdown = _prefix_match_count;
		do {
			index = ByteArrayUtils.findSubarray(bytes, index + 1, max-(index+1), _prefix);
			if (index < 0)
			{
				throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
			}
		} while (--countdown > 0);

		// The suffix search begins after the prefix, so a suffix inside the prefix is ignored. An
		// empty value results when the suffix follows immediately.
		int suffix_start = index + _prefix.length;
		int suffix_index = ByteArrayUtils.findSubarray(bytes, suffix_start, max-suffix_start, _suffix);
		if (suffix_index < 0)
		{
			throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");
		}

		user_state.captureVariable(_user_variable_name, bytes, suffix_start, suffix_index-suffix_start, getDecoder());

	}

	public int getMatchCount()
	{
		return _prefix_match_count;
	}

	public boolean isUrlEncodingRequired()
	{
		return _encoding_required;
	}

	/**
	 * Synchronized so that concurrent first calls settle on one decoder; the choice follows the
	 * URL-encoding flag derived at construction.
	 */
	public synchronized IVariableDecoder getDecoder()
	{
		if (_decoder == null)
		{
			_decoder = _encoding_required ? URLEncoder.FORM_URL_ENCODER : IVariableDecoder.NULL_DECODER;
		}
		return _decoder;
	}

	/**
	 * The read-only views share the anchor arrays, so callers can read them but not write through
	 * them.
	 */
	public ByteBuffer getPrefixAnchor()
	{
		return anchorToBuffer(_prefix);
	}

	public ByteBuffer getSuffixAnchor()
	{
		return anchorToBuffer(_suffix);
	}

	private static ByteBuffer anchorToBuffer(byte[] bytes)
	{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			return buffer.asReadOnlyBuffer();
	}

	public String getVariableName()
	{
		return _user_variable_name;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText("StringDelimitedExtractor.description", _prefix_match_count, new String(_prefix), new String(_suffix), _user_variable_name);
	}

	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this;
	}

	protected final byte[] _prefix;

	protected final byte[] _suffix;

	protected final int _prefix_match_count;

	public final String _user_variable_name;

	protected final boolean _encoding_required;

	private IVariableDecoder _decoder = null;

	private static final long serialVersionUID = -1434016739830216998L;
}
