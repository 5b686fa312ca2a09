package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Extractor that uses DataSource objects to determine the bounds for the
 * extracted value; the extracted value is located between the end of the 
 * prefixMatchIndex'th occurrence of the prefix and the beginning of the suffix.
 */
public class DatasourceDelimitedExtractor
	extends BaseExtractor
{
	/**
	 * 
	 * @param prefix DataSource that converts to anchor prior to data to extract
	 * @param prefixMatchIndex the Nth occurrence of the prefix
	 * @param suffix DataSource that converts to an anchor for text after the extracted data
	 * @param userVariableName name of user variable that receives the extracted data.
	 * @param decoder IVariableDecoder used to decode the extracted text before storing into the variable.
	 */
	public DatasourceDelimitedExtractor(DataSource prefix, int prefixMatchIndex, DataSource suffix, String userVariableName, IVariableDecoder decoder)
	{
		// Every argument is validated here, so extractData can use the fields without null checks.
		if (prefix == null)
		{
			throw new NullPointerException("prefix");
		}
		_prefix = prefix;
		// The match index is 1-based, so 1 selects the first prefix occurrence. Zero and negative
		// values are rejected.
		if (prefixMatchIndex <= 0)
		{
			throw new IllegalArgumentException("Invalid prefix match index " + prefixMatchIndex);
		}
		_prefix_match_count = prefixMatchIndex;
		if (suffix == null)
		{
			throw new NullPointerException("suffix");
		}
		_suffix = suffix;
		if (userVariableName == null)
		{
			throw new NullPointerException("user variable name");
		}
		_variable_name = userVariableName;
		if (decoder == null)
		{
			throw new NullPointerException("decoder");
		}
		_decoder = decoder;
	}
	
	@Override
	public boolean requiresContent()
	{
		return true;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler dsAssembler)
			throws ExtractorSourceNotFoundException, OutOfDataError
	{
		// basic anchor-content-anchor algorithm used in many extractors
		
		ByteArrayBuffer response_buff = response.getContent();
		if (response_buff == null)
		{
			throw new ExtractorSourceNotFoundException("Response does not contain a body");
		}
		
		byte[] raw_data = response_buff.peekByteArray();
		if (raw_data == null)
		{
			// no content to search...
			throw new ExtractorSourceNotFoundException("Response body contains no content");
		}
		// The wrap is limited to the data length so bytes past the body in the backing array are
		// never searched.
		ByteBuffer content = ByteBuffer.wrap(raw_data, 0, response_buff.getDataLength());
		
		// set up and search for the anchor
		if (dsAssembler == null)
		{
			// Without a shared assembler, a new one built from the user state resolves the
			// anchors.
			dsAssembler = new DataSourceAssembler(state);
		}
		// Both anchors are resolved before searching, so their lengths are known for the position
		// arithmetic below.
		ByteBuffer[] anchor_before = dsAssembler.getValue(_prefix);
		int anchor_before_length = BufferUtils.measureRemainingSize(anchor_before);
		
		// set up for the extraction-ending anchor ahead of time
		ByteBuffer[] anchor_after = dsAssembler.getValue(_suffix);
		int anchor_after_length = BufferUtils.measureRemainingSize(anchor_after);

		// accommodate multiple matches of the prefix; each further search resumes one byte past the start of the previous match
		int remaining_iterations = _prefix_match_count;
		while (remaining_iterations > 0)
		{
			if (remaining_iterations != _prefix_match_count)
			{
				// A found prefix leaves the position just after it. With a 3-byte prefix at 10,
				// the position is 13, and 13 + 1 - 3 = 11 restarts the search one byte past the
				// match start.
				content.position(content.position() + 1 - anchor_before_length);
			}
			if (!ByteBufferUtils.findInContent(anchor_before, content))
			{
				// If fewer prefix occurrences exist than requested, this throws; the earlier
				// matches are not used.
				throw new ExtractorSourceNotFoundException("Prefix anchor could not be located: " + dsAssembler.getValueAsString(_prefix));
			}
			remaining_iterations--;
		}
		
		// first anchor found; start of extracted data has been located
		int best_start = content.position();
		// The suffix is searched only from best_start onward, so the nearest suffix after the
		// prefix ends the value.
		if (!ByteBufferUtils.findInContent(anchor_after, content))
		{
			throw new ExtractorSourceNotFoundException("Suffix anchor could not be located: " + dsAssembler.getValueAsString(_suffix));
		}

		// A found suffix leaves the position after it. With a 2-byte suffix and a position of 30,
		// the value ends at 28.
		int best_end = content.position() - anchor_after_length;
		// The captured span excludes both anchors. Adjacent anchors give a zero-length value.
		state.captureVariable(_variable_name, raw_data, best_start, best_end - best_start, _decoder);
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}
	
	@Override
	@Deprecated
	public int getPriority()
	{
		// This extractor always reports priority 1000.
		return 1000;
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("DatasourceDelimitedExtractor.description",
				_prefix_match_count, _prefix, _suffix, _variable_name);
	}


	@Override
	public Set<DataSource> getDependencies()
	{
		// Only the two anchors are reported as dependencies; the user variable is the output, not
		// an input.
		HashSet<DataSource> deps = new HashSet<DataSource>(3);
		deps.add(_prefix);
		deps.add(_suffix);
		return deps;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext replContext)
	{
		// if this extractor has a reference that is not replaceable, the object must be removed from the trainer
		DataSource repl_prefix = _prefix.replaceReferences(replContext), repl_suffix = _suffix.replaceReferences(replContext);
		// The identity comparison shows that neither anchor changed, so this instance can be
		// reused.
		if ( (repl_prefix == _prefix) && (repl_suffix == _suffix) )
		{
			// we can do a straight copy of this object
			return this;
		}
		else if ( (repl_prefix == null) || (repl_suffix == null) )
		{
			// suffix or prefix not replaceable
			return null;
		}
		else
		{
			// one or both DataSources replaced
			DatasourceDelimitedExtractor replObj = (DatasourceDelimitedExtractor) clone();
			// The clone keeps the match count, variable and decoder; only the anchors are swapped.
			replObj._prefix = repl_prefix;
			replObj._suffix = repl_suffix;
			return replObj;
		}
	}

	/** DataSource that resolves to a byte[] used to mark the beginning of data to extract */
	private DataSource _prefix;
	/** The Nth occurrence of prefix to match */
	private final int _prefix_match_count;
	/** DataSource that resolves to a byte[] used to mark the end of data to extract */
	private DataSource _suffix;
	/** User variable receiving the extracted & decoded text */
	private final String _variable_name;
	/** Decoder used to transform the extracted text prior to storing into the user variable */
	private final IVariableDecoder _decoder;
	
	private static final long serialVersionUID = -5208869011917077607L;
}
