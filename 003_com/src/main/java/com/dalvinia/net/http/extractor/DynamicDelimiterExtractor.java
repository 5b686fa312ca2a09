/*
 * Captures the bytes between a prefix and a suffix in a response body, where each anchor is a run
 * of static byte pieces with the current value of another user variable placed between each pair
 * of consecutive pieces. extractData reads that dynamic value from the user state and finds the
 * Nth prefix occurrence with findSubarrayOffset. It then steps past that prefix, finds the next
 * suffix and stores the slice through the decoder that getDecoder picks lazily.
 * findSubarrayOffset, isMatch, isTerminatedIndex and getArray treat the pieces as one interleaved
 * sequence, with static pieces at even positions and the dynamic value at odd positions.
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

public class DynamicDelimiterExtractor extends BaseExtractor
{
	/**
	 * Both component arrays must be non-empty, since the offset arithmetic counts the gaps between
	 * pieces and getDescription reads element 0. matchOnIndex counts occurrences from 1.
	 */
	public DynamicDelimiterExtractor( byte[][] prefixComponents, byte[][] suffixComponents, String dynamicNameComponent, String variableName, int matchOnIndex, IVariableDecoder decoder )
	{
		if ( prefixComponents.length == 0 ) throw new IllegalArgumentException("Minimum one static component required for prefix");
		_prefix_components     = prefixComponents;
		if ( suffixComponents.length == 0 ) throw new IllegalArgumentException("Minimum one static component required for suffix");
		_suffix_components     = suffixComponents;
		if ( matchOnIndex <= 0 ) throw new IllegalArgumentException("Invalid pattern index identifier: "+matchOnIndex);
		_match_on_index        = matchOnIndex;
		if ( dynamicNameComponent == null ) throw new NullPointerException("Dynamic name component required");
		_dynamic_name_component = dynamicNameComponent;
		if ( variableName == null ) throw new NullPointerException("Name required to store result in user state");
		_variable_name         = variableName;
		_decoder               = decoder;
		// The flag comes from the decoder as given, possibly null, and getDecoder consults it only
		// while _decoder is still null.
		_encoding_required     = URLEncoder.isUrlEncoding(decoder);
	}

	@SuppressWarnings("boxing")
	public void extractData( HttpRequest req, HttpResponse resp, UserState state, DataSourceAssembler dataSourceAssembler ) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		ByteArrayBuffer buff = resp.getContent();
		if ( buff == null ) throw new ExtractorSourceNotFoundException("Response has no body");
		byte[] input = buff.peekByteArray();
		int    input_len = buff.getDataLength();
		if ( input == null ) throw new ExtractorSourceNotFoundException("Response body has no content");

		byte[] dynamicValue = state.getVariable(_dynamic_name_component);

		// Each pass restarts one byte after the previous match, so the loop ends on the
		// matchOnIndex-th occurrence and occurrences may overlap; starting at -1 makes the first
		// search begin at offset 0.
		int index = -1;
		for( int i = _match_on_index; i > 0; i-- )
		{
			index = findSubarrayOffset(input, index+1, input_len, _prefix_components, dynamicValue);
			if ( index < 0 ) throw new ExtractorSourceNotFoundException("Prefix anchor could not be located");
		}

		// skip past the prefix
		for( int i = _prefix_components.length-1; i >= 0; i-- ) index += _prefix_components[i].length;
		// The prefix spans every static piece plus one copy of the dynamic value per gap: pieces
		// "id=" and "&" around dynamic "abc" match "id=abc&", so index moves forward by 3+1+3 = 7.
		index += (_prefix_components.length-1) * dynamicValue.length;

		// The suffix search begins at the value start, so the captured value may be
		// empty.
		int right_index = findSubarrayOffset(input, index, input_len, _suffix_components, dynamicValue);

		if ( right_index < 0 ) throw new ExtractorSourceNotFoundException("Suffix anchor could not be located");

		// The value runs from the end of the prefix up to, but not including, the start of the
		// suffix.
		state.captureVariable( _variable_name, input, index, right_index-index, getDecoder() );

		if ( _debug_show_extraction )
			Debug.log.out("DynamicDelimiterExtractor.extractData() - extracted into variable "+_variable_name+" value=" + new String(state.getVariable(_variable_name)) );
	}

	/**
	 * Returns the start of the first full match at or after offset, or a negative value if none
	 * fits before max_len. Leading empty pieces are skipped because they occupy no bytes, and if
	 * every piece is empty the pattern matches at offset itself. Each hit of the first non-empty
	 * piece is checked against the remaining pieces by isMatch, and a mismatch resumes the search
	 * one byte later.
	 */
	public static final int findSubarrayOffset( byte[] bytes, int offset, int max_len, byte[][] subarrays, byte[] dynamic_data )
	{
		int subindex = 0;
		byte[] subarray = getArray(subarrays,dynamic_data,subindex++);
		while( subarray.length == 0 )
		{
			if ( isTerminatedIndex(subindex,subarrays) ) return offset; // degenerate case
			subarray = getArray(subarrays,dynamic_data,subindex++);
		}
		int pos = offset-1;
		do
		{
			pos++;
			pos = ByteArrayUtils.findSubarray( bytes, pos, max_len-pos, subarray );
		}
		while( pos >= 0 && !isMatch( bytes, pos+subarray.length, max_len, subarrays, dynamic_data, subindex ) );
		return pos;
	}

	/**
	 * Checks the pieces from subindex onward back to back from offset, failing as soon as one
	 * would run past max_len or differs.
	 */
	private static boolean isMatch( byte[] bytes, int offset, int max_len, byte[][] subarrays, byte[] dynamic_data, int subindex )
	{
		while( !isTerminatedIndex(subindex,subarrays) )
		{
			byte[] subarray = getArray(subarrays,dynamic_data,subindex++);
			if ( subarray.length > max_len-offset ) return false;
			if ( !ByteArrayUtils.equalsSubarray( bytes, offset, subarray.length, subarray ) ) return false;
			offset += subarray.length;
		}
		return true;
	}

	private static boolean isTerminatedIndex(int subindex, byte[][] subarrays)
	{
		// n static pieces interleave with n-1 dynamic copies, giving 2n-1 positions; for n = 2 the
		// sequence is static 0, dynamic, static 1, and index 3 marks the end.
		return subindex+1 == subarrays.length<<1;
	}

	private static byte[] getArray(byte[][] subarrays,byte[] dynamic_data,int subindex)
	{
		// Odd position k yields the dynamic value; even position k yields static piece k/2.
		return ((subindex&1)==1)? dynamic_data : subarrays[subindex>>>1];
	}

	public boolean requiresContent()	{ return true; }

	public String  getVariableName()  { return _variable_name;  }

	public String getDependantVariable()	{ return _dynamic_name_component; }

	/**
	 * Dependent priority makes HttpExtractorList append this extractor after the non-dependent
	 * ones.
	 */
	@Override
	public int getPriority()	{ return PRIORITY_DEPENDENT; }

	private final byte[][]                   _prefix_components;
	private final byte[][]                   _suffix_components;
	private final String                     _dynamic_name_component;
	private final String                     _variable_name;
	private final int                        _match_on_index;
	private       IVariableDecoder           _decoder;
	private final boolean                    _encoding_required;
	private static final long                serialVersionUID = 6826031489978971157L;

	/**
	 * @see com.dalvinia.net.http.extractor.HttpExtractor#getDescription()
	 */
	public CharSequence getDescription()
	{
		final String dynamic_resub = TextFactory.getText("DynamicDelimiterExtractor.replacement_insert");
		return TextFactory.getText("DynamicDelimiterExtractor.description", _match_on_index, toDisplayForm(_prefix_components, dynamic_resub), toDisplayForm(_suffix_components,dynamic_resub), _variable_name, dynamic_resub, _dynamic_name_component );
	}

	/**
	 * Joins the static pieces with the replacement text shown where the dynamic value goes; the
	 * constructor guarantees at least one piece.
	 */
	private static CharSequence toDisplayForm(byte[][] array,String replace)
	{
		int i = 0;
		StringBuilder sb = new StringBuilder();
		sb.append( new String(array[i++]) );
		while( i < array.length )
		{
			sb.append(replace);
			sb.append( new String(array[i++]) );
		}
		return sb;
	}

	/**
	 * When no decoder was supplied, this picks the URL encoder on first use if the flag is set,
	 * else the null decoder. It is synchronized, so concurrent extractions see a single
	 * assignment.
	 */
	private synchronized IVariableDecoder getDecoder()
	{
		if ( _decoder == null )
		{
			if ( _encoding_required )
				_decoder = URLEncoder.URL_ENCODER;
			else
				_decoder = IVariableDecoder.NULL_DECODER;
		}
		return _decoder;
	}

	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this;
	}
}
