/*
 * Pulls user variables out of a response's text by applying one regular expression repeatedly.
 * Entry k of the parameter table belongs to the k-th accepted match, and inside that entry the
 * index of each CaptureParameter is the regex group number, with 0 for the whole match.
 * extractData asks the Matcher for one match per entry. A parameter that carries a must-match
 * DataSource makes a match count only when its group equals the assembler's current value;
 * otherwise the same entry tries the next match. Captured groups reach UserState through a
 * CharBuffer window and the response charset's encoder, and clone and replaceReferences copy every
 * CaptureParameter so rewriting qualifiers leaves the source instance unchanged.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.net.encoding.NullDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext;
import com.dalvinia.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locate text in the HTTP response and parse for content match.
 *
 */
public class RegExExtractor extends BaseExtractor implements EditableHttpExtractor
{
	/**
	 * The list may contain null entries, each meaning a match to consume without capturing. It is
	 * flattened to arrays before the private constructor validates it.
	 */
	public RegExExtractor(Pattern pattern, List<? extends List<CaptureParameter>> parameters, IVariableDecoder decoder)
	{
		this(pattern, toArray(parameters), decoder);
	}

	/**
	 * Get two-dimensional array from list.  Most significant dimension is the capture groups, least
	 * significant contains the set of any variable names that make up that capture group.
	 */
	private static CaptureParameter[][] toArray(List<? extends List<CaptureParameter>> parameters)
	{
		// Slots for null inner lists stay null, and extractData reads them as matches to skip.
		CaptureParameter[][] ret = new CaptureParameter[parameters.size()][];
		for (ListIterator<? extends List<CaptureParameter>> iterator = parameters.listIterator(); iterator.hasNext();)
		{
			List<CaptureParameter> capture = iterator.next();
			if (capture != null)
			{
				// previousIndex gives the position of the element just returned by next, so each
				// array lands at the same index as its list.
				ret[iterator.previousIndex()] = capture.toArray(new CaptureParameter[capture.size()]);
			}
		}
		return ret;
	}

	private RegExExtractor(Pattern pattern, CaptureParameter[][] parameters, IVariableDecoder decoder)
	{
		if (pattern == null)
		{
			throw new NullPointerException("pattern");
		}
		_pattern = pattern;
		if (parameters == null)
		{
			throw new NullPointerException("parameters");
		}
		_parameters = parameters;
		if (decoder == null)
		{
			throw new NullPointerException("decoder");
		}
		_decoder = decoder;
		// Null parameters are skipped when collecting names, so a table made only of null entries
		// also fails here. The count is of distinct names: two groups that both name "id" count
		// once.
		Set<String> names = getUserVariableNames();
		if (names.isEmpty())
		{
			throw new IllegalArgumentException("Must specify at least one variable to capture");
		}
		_variable_count = names.size();
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response,
			UserState user_state, DataSourceAssembler dataSourceAssembler) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		// A missing text body becomes an empty string, so the matcher still runs and a failure
		// surfaces as the not-found exception.
		String text = response.getTextContent();
		if (text == null)
		{
			text = "";
		}
		extractData(response, user_state, dataSourceAssembler, null, _decoder, text);
	}

	/**
	 * When matchesFound is not null it receives the position, length and variable name of every
	 * group captured. The four-argument overload passes the stored decoder and a null collection.
	 */
	public void extractData(HttpResponse response, UserState user_state, DataSourceAssembler dataSourceAssembler,
					Collection<? super RegExExtractorMatch> matchesFound, IVariableDecoder decoder, CharSequence text) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		Matcher m = _pattern.matcher(text);
		// REPORT makes unmappable or malformed characters raise CharacterCodingException instead
		// of being replaced; that exception is rethrown below as not found.
		CharsetEncoder encoder = response.getContentTextCharset().newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT).onMalformedInput(CodingErrorAction.REPORT);
		ByteBuffer encodeTarget = null; //do not allocate here, possibly not necessary
		CharBuffer charBuffer = CharBuffer.wrap(text);
		// This is null when no parameter has a qualifier. Otherwise it is a table parallel to
		// _parameters holding the string each qualified group must equal.
		String[][] required = buildRequiredMatches(user_state, dataSourceAssembler);
		// The loop counts accepted matches, not groups: each pass calls find once, and a rejected
		// match decrements the counter so the same entry is retried on the next find. Example: one
		// qualified entry and three matches where only the third qualifies means find runs three
		// times and the loop ends after the third.
		for (int rx_group_number = 0; rx_group_number < _parameters.length; rx_group_number++)
		{
			// Running out of matches before every entry is filled, including while retrying a
			// qualified entry, ends extraction with a not-found exception.
			if (!m.find())
			{
				throw new ExtractorSourceNotFoundException("Unable to find match for " + getDescription());
			}
			CaptureParameter[] parameters = _parameters[rx_group_number];
			// A null entry has still consumed the match found above, which lets a table skip
			// earlier occurrences.
			if (parameters != null)
			{
				// Every qualifier of this match is checked before any capture, so a rejected match
				// writes no variables.
				if (required != null && !matchesRequired(m, required[rx_group_number]))
				{
					//currently not found but let's keep trying
					rx_group_number--;
					continue;
				}
				// The buffer is sized once, from the first accepted match, and reused for later
				// matches; with two or fewer variables it stays null. The cast truncates
				// averageBytesPerChar before the multiplication: at 1.0 a 20-char match gives 1 +
				// 1 * 20 = 21 bytes, while at 0.5 the product is 0.
				if (encodeTarget == null && _variable_count > 2) //only allocate a byte buffer when more than 2 variables are captured
				{
					//allocation of 1 byte for the capture variable is simply to keep the number
					//from going to zero with an empty capture group and causing a
					//buffer index outside of array bounds error.
					encodeTarget = ByteBuffer.allocate(1 + (int) encoder.averageBytesPerChar() * (m.end(0) - m.start(0)));
				}
				for (int var_index = 0; var_index < parameters.length; var_index++)
				{
					CaptureParameter parameter = parameters[var_index];
					if (parameter != null)
					{
						int index;
						int offset;
						try
						{
							// A group that did not take part in the match returns -1 and is
							// skipped. An index beyond the pattern's group count throws, and that
							// is reported as not found.
							index = m.start(var_index);
							offset = m.end(var_index);
							if (index < 0 | offset < 0)
							{
								continue;
							}
						}
						catch (IndexOutOfBoundsException e)
						{
							throw new ExtractorSourceNotFoundException("Unable to find group " + var_index + " for expression " + _pattern);
						}
						// This re-checks the qualifier per group. On a mismatch the break leaves
						// this match and the decrement retries the same entry with the next find.
						if (required != null && required[rx_group_number][var_index] != null &&
							!equalsIgnoreEncoding(required[rx_group_number][var_index], m.group(var_index)))
						{
							//currently not found but let's keep trying
							rx_group_number--;
							break;
						}

						if (matchesFound != null)
						{
							matchesFound.add(new RegExExtractorMatch(index, offset - index, parameter.getUserVariableName()));
						}

						// The limit is set before the position because a position may not exceed
						// the limit left by an earlier window. The offset never exceeds the text
						// length, so both calls stay within capacity.
						charBuffer.limit(offset).position(index);

						try
						{
							parameter.capture(user_state, charBuffer, encoder, encodeTarget, decoder);
						}
						catch (CharacterCodingException e)
						{
							throw new ExtractorSourceNotFoundException("Unable to re-encode decoded result", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks every qualified group of the current match before anything is captured; a group that
	 * did not take part in the match is skipped.
	 */
	private boolean matchesRequired(Matcher m, String[] required) throws ExtractorSourceNotFoundException
	{
		if (required == null)
		{
			return true;
		}
		for (int i = 0; i < required.length; i++)
		{
			if (required[i] != null)
			{
				try
				{
					if (m.start(i) < 0)
					{
						continue;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					throw new ExtractorSourceNotFoundException("Unable to find group " + i + " for expression " + _pattern);
				}
				// The comparison tolerates JavaScript escaping on either side, as decided by
				// equivalentIgnoreEncoding.
				if (!equalsIgnoreEncoding(required[i], m.group(i)))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Qualifier values are resolved once per extraction, before any match is examined, so each
	 * DataSource is read a single time however many matches are retried.
	 */
	private String[][] buildRequiredMatches(UserState user_state, DataSourceAssembler dataSourceAssembler) throws OutOfDataError, ExtractorSourceNotFoundException
	{
		// The first pass only detects whether any qualifier exists, so unqualified extractors
		// never need an assembler.
		boolean qualified = false;
		for (int i=0; i<_parameters.length; i++)
		{
			if (_parameters[i] != null)
			{
				for (int j=0; j<_parameters[i].length; j++)
				{
					if (_parameters[i][j] != null)
					{
						qualified |= _parameters[i][j]._must_match != null;
					}
				}
			}
		}
		if (!qualified)
		{
			return null;
		}

		// Qualifiers can only be resolved through the assembler, so without one extraction stops
		// with a not-found exception.
		if (dataSourceAssembler == null)
		{
			throw new ExtractorSourceNotFoundException("Tried to use a qualified RegExExtractor without a DataSourceAssembler.");
		}

		String[][] qualifications = new String[_parameters.length][];
		for (int i=0; i<_parameters.length; i++)
		{
			if (_parameters[i] != null)
			{
				qualifications[i] = new String[_parameters[i].length];
				for (int j=0; j<_parameters[i].length; j++)
				{
					if (_parameters[i][j] != null && _parameters[i][j]._must_match != null)
					{
						qualifications[i][j] = dataSourceAssembler.getValueAsString(_parameters[i][j]._must_match);
					}
				}
			}
		}
		return qualifications;
	}

	/**
	 * Match numbers are shown 1-based (i) while group numbers stay 0-based (j). Qualified
	 * parameters are described by their DataSource rather than by their variable name.
	 */
	public CharSequence getDescription()
	{
		List<String> descriptions = new ArrayList<String>(_parameters.length);
		for (int i=1; i<=_parameters.length; i++)
		{
			CaptureParameter[] vars = _parameters[i-1];
			if (vars != null)
			{
				for (int j=0; j < vars.length; j++)
				{
					CaptureParameter var = vars[j];
					if (var != null)
					{
						if (var._must_match == null)
						{
							descriptions.add(TextFactory.getText("RegExExtractor.parameterdescription", i, j, var.getUserVariableName()));
						}
						else
						{
							descriptions.add(TextFactory.getText("RegExExtractor.qualifieddescription", i, j, var._must_match.toString()));
						}
					}
				}
			}
		}
		return TextFactory.getText("RegExExtractor.description", _pattern, StringUtils.formatForHumans(descriptions));
	}

	public boolean requiresContent()
	{
		return true;
	}

	public boolean isRequired()
	{
		return false;
	}

	/**
	 * Returns the first non-null parameter's name; the constructor's non-empty check guarantees
	 * that such a parameter exists.
	 */
	public String getVariableName()
	{
		//short circuit when the parameter is identified to avoid parsing
		//all of the parameters unless necessary.
		return getFirstParameter().getUserVariableName();
	}

	/**
	 * The TreeSet keeps the names sorted and drops duplicates, and the constructor relies on that
	 * for its distinct count.
	 */
	public Set<String> getUserVariableNames()
	{
		Set<String> variable_names = new TreeSet<String>();
		for (CaptureParameter[] parameter_group: _parameters)
		{
			if (parameter_group != null)
			{
				for (CaptureParameter parameter: parameter_group)
				{
					if (parameter != null)
					{
						variable_names.add(parameter.getUserVariableName());
					}
				}
			}
		}
		return variable_names;
	}

	private CaptureParameter getFirstParameter()
	{
		for (CaptureParameter[] parameter_group: _parameters)
		{
			if (parameter_group != null)
			{
				for (CaptureParameter parameter: parameter_group)
				{
					if (parameter != null)
					{
						return parameter;
					}
				}
			}
		}
		return null;
	}

	public Pattern getPattern()
	{
		return _pattern;
	}

	/**
	 * Each inner list wraps the live array through Arrays.asList inside an unmodifiable view. Null
	 * entries are kept so list positions still match match numbers.
	 */
	public List<List<CaptureParameter>> getParameters()
	{
		ArrayList<List<CaptureParameter>> capture_groups = new ArrayList<List<CaptureParameter>>(_parameters.length);
		for (CaptureParameter[] var_capture_list: _parameters)
		{
			if (var_capture_list != null)
			{
				List<CaptureParameter> list = Collections.unmodifiableList(Arrays.asList(var_capture_list));
				capture_groups.add(list);
			}
			else
			{
				capture_groups.add(null);
			}
		}
		return capture_groups;
	}

	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	/**
	 * Runs after deserialization. An instance stored without a decoder is rebuilt through the
	 * constructor, which also re-checks the table and recomputes _variable_count.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (_decoder == null)
		{
			//deserialized instances without a decoder get the null decoder
			NullDecoder decoder = IVariableDecoder.NULL_DECODER;
			return new RegExExtractor(_pattern, _parameters, decoder);

		}
		else
		{
			return this;
		}
	}

	/**
	 * Works on a clone so this instance keeps its qualifiers. Only qualified parameters are
	 * rewritten; the rest stay as copied.
	 */
	@Override
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		RegExExtractor clone = (RegExExtractor) this.clone();
		for (int i=0; i<_parameters.length; i++)
		{
			if (_parameters[i] != null)
			{
				for (int j=0; j<_parameters[i].length; j++)
				{
					if (_parameters[i][j] != null && _parameters[i][j]._must_match != null)
					{
						clone._parameters[i][j]._must_match = _parameters[i][j]._must_match.replaceReferences(context);
					}
				}
			}
		}
		return clone;
	}

	/**
	 * Copies both array levels and every CaptureParameter, so the copy's _must_match can be
	 * reassigned independently. The Pattern, decoder and DataSource objects are shared.
	 */
	public Object clone()
	{
		CaptureParameter[][] parameters = new CaptureParameter[_parameters.length][];
		for (int i=0; i<_parameters.length; i++)
		{
			if (_parameters[i] != null)
			{
				parameters[i] = new CaptureParameter[_parameters[i].length];
				for (int j=0; j<_parameters[i].length; j++)
				{
					if (_parameters[i][j] != null)
					{
						parameters[i][j] = new CaptureParameter(_parameters[i][j]._user_variable_name, _parameters[i][j]._must_match);
					}
				}
			}
		}
		return new RegExExtractor(_pattern, parameters, getDecoder());
	}

	@Override
	public Set<DataSource> getDependencies()
	{
		Set<DataSource> ret = new HashSet<DataSource>();
		ret.addAll(super.getDependencies());
		ret.addAll(getMatchQualifiers());
		return ret;
	}

	/**
	 * Collects the distinct qualifier DataSources; getDependencies adds them because extraction
	 * reads them through the assembler.
	 */
	public Set<DataSource> getMatchQualifiers()
	{
		Set<DataSource> ret = new HashSet<DataSource>();
		for (CaptureParameter[] parameters: _parameters)
		{
			if (parameters != null)
			{
				for (CaptureParameter parameter: parameters)
				{
					if (parameter != null && parameter._must_match != null)
					{
						ret.add(parameter._must_match);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Only an exact match or one that is equal after decoding counts. With no equivalency rule,
	 * EQUIVALENT cannot occur.
	 */
	public static boolean equalsIgnoreEncoding(String expected, String actual)
	{
		return equivalentIgnoreEncoding(null, expected, actual) == EquivalencyResult.EQUAL;
	}

	public static enum EquivalencyResult
	{
		EQUAL,
		EQUIVALENT,
		DIFFERENT;
	}

	/**
	 * Strings become bytes in the platform default charset, then each side is JavaScript-decoded
	 * and compared raw against the other side's decoded form, in both directions. EQUAL means
	 * identical, or identical after decoding one side. EQUIVALENT means the supplied rule accepts
	 * one of those same pairs. A null argument, a failed decode or no agreement gives DIFFERENT.
	 */
	public static EquivalencyResult equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency equivalency, String expected, String actual)
	{
		if (expected == null || actual == null)
		{
			return EquivalencyResult.DIFFERENT;
		}
		else if (expected.equals(actual))
		{
			return EquivalencyResult.EQUAL;
		}

		try
		{
			ByteBuffer expectedBuffer = ByteBuffer.wrap(expected.getBytes());
			ByteBuffer actualBuffer = ByteBuffer.wrap(actual.getBytes());

			// The transform reads read-only duplicates with their own position, so the original
			// buffers keep their full content for the equals checks below; ByteBuffer.equals
			// compares remaining bytes.
			ByteBuffer expectedDecodedBuffer = JavascriptEncodingTransform.DECODE.transform(expectedBuffer.asReadOnlyBuffer());
			ByteBuffer actualDecodedBuffer = JavascriptEncodingTransform.DECODE.transform(actualBuffer.asReadOnlyBuffer());

			if (expectedBuffer.equals(actualDecodedBuffer))
			{
				return EquivalencyResult.EQUAL;
			}
			if (actualBuffer.equals(expectedDecodedBuffer))
			{
				return EquivalencyResult.EQUAL;
			}
			if (equivalency != null)
			{
				if (equivalency.equivalent(byteBufferToString(expectedBuffer), byteBufferToString(actualDecodedBuffer)))
				{
					return EquivalencyResult.EQUIVALENT;
				}
				if (equivalency.equivalent(byteBufferToString(expectedDecodedBuffer), byteBufferToString(actualBuffer)))
				{
					return EquivalencyResult.EQUIVALENT;
				}
			}
		}
		catch (TransformationException e)
		{
			//ignore
		}

		return EquivalencyResult.DIFFERENT;
	}

	/**
	 * Reads through a read-only duplicate so the caller's buffer position is unchanged. The bytes
	 * are decoded with the platform default charset.
	 */
	private static String byteBufferToString(ByteBuffer b)
	{
		b = b.asReadOnlyBuffer();
		byte[] contents = new byte[b.remaining()];
		b.get(contents);
		return new String(contents);
	}

	/**
	 * Represents one variable bound to a regex group, optionally qualified by a DataSource whose
	 * value the group must equal for its match to be accepted.
	 */
	public static class CaptureParameter implements Serializable
	{
		public CaptureParameter(String userVariableName)
		{
			if (userVariableName == null)
			{
				throw new NullPointerException();
			}
			_user_variable_name = userVariableName;
		}

		public CaptureParameter(String userVariableName, DataSource must_match)
		{
			this(userVariableName);
			_must_match = must_match;
		}

		public String getUserVariableName()
		{
			return _user_variable_name;
		}

		public DataSource getDataSourceMatch()
		{
			return _must_match;
		}

		/**
		 * Hands the current CharBuffer window to UserState, which stores it under this name using
		 * the given encoder, scratch buffer and decoder.
		 */
		ByteBuffer capture(UserState user_state, CharBuffer charBuffer, CharsetEncoder encoder, ByteBuffer encodeTarget, IVariableDecoder decoder) throws CharacterCodingException
		{
			return user_state.captureVariable(_user_variable_name, charBuffer, encoder, encodeTarget, decoder);
		}

		public String toString()
		{
			return _user_variable_name;
		}

		private final String _user_variable_name;

		@Deprecated
		private final boolean _require_url_encoding = false;

		/**
		 * Not final so that replaceReferences can swap the qualifier on a cloned parameter.
		 */
		private DataSource _must_match = null;

		private static final long serialVersionUID = -6822007607364864028L;
	}

	private final Pattern _pattern;

	/** Separate parameters into their respective capture sets.  Most significant dimension
	 * is the capture groups, least significant contains the set of any variable names that make up
	 * that capture group.
	 */
	private final CaptureParameter[][] _parameters;

	private final IVariableDecoder _decoder;

	/**
	 * Holds the number of distinct variable names, fixed at construction; extractData allocates a
	 * shared encode buffer only when this exceeds 2.
	 */
	private final int _variable_count;

	private static final long serialVersionUID = -5606319891110703053L;
}
