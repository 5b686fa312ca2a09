package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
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
 * Runs one regex over a message and stores capture groups in user variables. Each element of the
 * parameters array is one repetition, meaning one more successful find(), and may be gated by
 * qualifiers that a group's text has to equal.
 */
public class RegExExtractor extends BaseExtractor implements EditableHttpExtractor, DecodingExtractor
{
	/** An extractor over the response content, named after its pattern. */
	public RegExExtractor(Pattern pattern, List<? extends List<CaptureParameter>> parameters, IVariableDecoder decoder)
	{
		this(pattern, parameters, decoder, HttpMessageFilters.CONTENT, null);
	}

	public RegExExtractor(Pattern pattern, List<? extends List<CaptureParameter>> parameters, IVariableDecoder decoder,
			HttpMessageFilter extraction_source, TranslatableText custom_name)
	{
		// The list form keeps its positions: a null inner list stays a null row, so row n still
		// belongs to repetition n.
		this(pattern, toArray(parameters), decoder, extraction_source, custom_name);
	}

	/**
	 * Creates a new instance of this class.
	 * Each element of the parameters array describes one repetition of the match; within an element,
	 * the index of a capture parameter is the number of the capture group it reads (null entries are skipped).
	 */
	private RegExExtractor(Pattern pattern, CaptureParameter [][] parameters, IVariableDecoder decoder,
			HttpMessageFilter extraction_source, TranslatableText custom_name)
	{
		if (pattern == null)
			throw new NullPointerException("pattern");
		_pattern = pattern;
		if (parameters == null)
			throw new NullPointerException("parameters");
		_parameters = parameters;
		if (decoder == null)
			throw new NullPointerException("decoder");
		_decoder = decoder;

		/*
		 * Subtle point:
		 * Note that parameters is a SPARSE array - it may contain null objects.
		 * However, the call to getUserVariableNames() only collects the populated,
		 * non-null entries in the parameters array. This means that the user doesn't
		 * have to ensure that the list of parameters corresponds exactly with their
		 * regex - they can add as many empty parameters to the list as they want.
		 */
		Set<String> vars = getUserVariableNames();
		// Duplicate variable names collapse in the TreeSet, so an array with only null entries is
		// rejected here even if it is long.
		if (vars.isEmpty())
		{
			throw new IllegalArgumentException("Must specify at least one variable to capture");
		}
		// This counts distinct names, not capture parameters: two groups writing the same variable
		// count once.
		_variable_count = vars.size();

		_extraction_source = extraction_source;

		_custom_name = custom_name;
	}

	public HttpMessageFilter getHttpMessageFilter()
	{
		// The extraction_source field may be null for deserialized instances.
		if (_extraction_source == null)
			_extraction_source = HttpMessageFilters.CONTENT;
		return _extraction_source;
	}

	private static CaptureParameter[][] toArray(List<? extends List<CaptureParameter>> params)
	{
		CaptureParameter [][] result = new CaptureParameter[params.size()][];
		for (ListIterator<? extends List<CaptureParameter>> li = params.listIterator(); li.hasNext();)
		{
			List<CaptureParameter> lparams = li.next();
			if (lparams != null)
			{
				// previousIndex() is the index of the list that next() just returned, so results
				// stay aligned with the input rows.
				result[li.previousIndex()] = lparams.toArray(new CaptureParameter [lparams.size()]);
			}
		}
		return result;
	}
	
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		// Apparently these regex expressions don't handle the case of a NULL body.  Since they also NPE on sending
		// getCharacters() a null character buffer, we'll just pass an empty string.
		String content = getHttpMessageFilter().captureText(response);
		if (content == null)
			content = "";

		extractData(response, user, assembler, null, _decoder, content);
	}

	/**
	 * @param match_list Collection that will be populated with the extracted matches.
	 */
	public void extractData(HttpResponse response, UserState user, DataSourceAssembler assembler, Collection<? super RegExExtractorMatch> match_list, IVariableDecoder decoder, CharSequence content) throws ExtractorSourceNotFoundException, OutOfDataError
	{
		Matcher match = _pattern.matcher(content);

		CharsetEncoder encoder = response.getContentTextCharset().newEncoder()
				.onUnmappableCharacter(CodingErrorAction.REPORT).onMalformedInput(CodingErrorAction.REPORT);

		// Lazily allocate this if it is needed
		ByteBuffer bb = null;
		CharBuffer content_wrapper = CharBuffer.wrap(content);

		// First we have to build a multidimensional array corresponding to each regex parameter object.
		String [][] required_matches = buildRequiredMatches(user, assembler);

		// Each pass consumes the next find(). A failed qualifier decrements rep, so the same
		// repetition is retried against the following match. This goes on until a match qualifies
		// or find() fails and the method throws.
		for (int rep = 0; rep < getNormalizedRepetitions(); ++rep)
		{
			// We have to allow users to overwrite the last pattern with a new extraction.
			if (match_list != null)
				match_list.clear();

			// Attempt to compute the regex match
			if (!match.find())
			{
				throw new ExtractorSourceNotFoundException("Unable to find match for " + getDescription());
			}

			// A null row falls back to the last row. The result is only null when that last row is
			// also null.
			CaptureParameter [] match_params = getNormalizedCaptureParameters(rep);
			// ALWAYS remember how sparse arrays work :~)
			if (match_params == null)
			{
				// Nothing to scan for
				continue;
			}

			// This also covers the scenario where we have a qualifer, so no biggie.
			if ((bb == null) && (_variable_count > 2))
			{
				// The buffer is allocated once, sized from the first match that reaches here, and
				// handed to every later capture. The byte rate is truncated to an int: at 1.5
				// bytes per char it becomes 1, so a 20-char match gives 21 bytes.
				bb = ByteBuffer.allocate(1 + ((int) encoder.averageBytesPerChar()) * (match.end() - match.start()));
			}

			// Every qualified group is checked before anything is captured, so a rejected match
			// leaves no values behind; the same repetition is retried against the next match.
			if ((required_matches != null) && !matchesRequired(match, required_matches[rep]))
			{
				rep--;
				continue;
			}

			// we have something to scan for
			for (int group = 0; group < getNormalizedCaptureParameters(rep).length; ++group)
			{
				CaptureParameter cp = match_params[group];
				// ALWAYS remember how sparse arrays work :~)
				if (cp == null)
				{
					// we move on to the next group
					continue;
				}

				int start, end;
				try
				{
					start = match.start(group);
					end = match.end(group);
					// If nothing was found, look forward in hopes that we can
					// correlate this sysop with another
					if ((start | end) < 0)
					{
						// If this group is qualified, and we haven't found what
						// we're looking for, we don't want to scan forward -
						// we need to restart the current repetition
						if ((required_matches != null) && (required_matches[rep][group] != null))
						{
							// Try again by forcing the outer loop to scan
							// again...
							rep--;
							// ...and move outside of this repetition
							break;
						}
						else
						{
							// Is the group unmatched?  Just skip it...
							continue;
						}
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					// A capture parameter may refer to a group the pattern doesn't have,
					// e.g. group 5 for the regex ((((a)))).
					throw new ExtractorSourceNotFoundException("Unable to find group " + group + " for expression " + _pattern);
				}

				// The qualifier value and the group text are compared raw, and also with
				// JavaScript escapes removed from one side.
				if ((required_matches != null) && (required_matches[rep][group] != null) &&
						!equalsIgnoreEncoding(required_matches[rep][group], match.group(group)))
				{
					// The match you were looking for did not match.  Start over.
					rep--;
					break;
				}

				if (match_list != null)
					match_list.add(new RegExExtractorMatch(start, end - start, cp.getUserVariableName()));

				// Restrict the wrapper to the captured group.
				content_wrapper.limit(end).position(start);
				try
				{
					cp.capture(user, content_wrapper, encoder, bb, decoder);
				}
				catch (CharacterCodingException cce)
				{
					// This should only be caused by a DecodingExtractor...that wasn't decoding correctly....
					throw new ExtractorSourceNotFoundException("Unable to re-encode decoded result", cce);
				}
			}
		}
	}

	/**
	 * True when every qualified group of the match took part in it and equals its qualifier.
	 */
	private boolean matchesRequired(Matcher match, String [] required) throws ExtractorSourceNotFoundException
	{
		for (int group = 0; group < required.length; ++group)
		{
			if (required[group] == null)
				continue;
			try
			{
				if ((match.start(group) | match.end(group)) < 0)
					return false;
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ExtractorSourceNotFoundException("Unable to find group " + group + " for expression " + _pattern);
			}
			if (!equalsIgnoreEncoding(required[group], match.group(group)))
				return false;
		}
		return true;
	}

	/**
	 * A helper method that encapsulates the logic of reading the values required
	 * to populate the qualifiers for this extractor.
	 *
	 * @return <code>null</code> if no qualifiers were found (in other words, no qualifying is necessary), or
	 * 	a string array of the same size as <code>_parameters</code> ready to be fetched with <code>_parameters[rep][group]</code>.
	 */
	private String [][] buildRequiredMatches(UserState user, DataSourceAssembler assembler) throws OutOfDataError, ExtractorSourceNotFoundException
	{
		// A qualifier is null if it wasn't defined - the array will be sparse.
		// If none is defined, skip and return.
		boolean found_required_match = false;
		for (int rep = 0; rep < _parameters.length; ++rep)
		{
			if (getNormalizedCaptureParameters(rep) == null)
				continue;
			// Rows are read through the same null-row fallback as extraction, so qualifiers on the
			// last row also apply to null rows.
			for (int group = 0; group < getNormalizedCaptureParameters(rep).length; ++group)
			{
				// if param is null then this group isn't interesting.
				if (getNormalizedCaptureParameters(rep)[group] != null)
				{
					found_required_match |= (getNormalizedCaptureParameters(rep)[group]._must_match != null);
				}
			}
		}
		if (!found_required_match)
		{
			// Null tells extractData to skip every qualifier check. Without qualifiers no
			// assembler is needed.
			return null;
		}

		// Qualifier values can only be read from an assembler, so a qualified extractor cannot run
		// without one.
		if (assembler == null)
		{
			// This just fires the assertion that something is misconfigured.
			throw new ExtractorSourceNotFoundException("Tried to use a qualified RegExExtractor without a DataSourceAssembler.");
		}

		// we MIGHT actually require a qualifer - better find out...
		String [][] result = new String [_parameters.length][];
		for (int rep = 0; rep < _parameters.length; ++rep)
		{
			if (getNormalizedCaptureParameters(rep) == null)
				continue;
			// Rows are sized like their normalized parameter rows, so result[rep][group] lines up
			// with the indexes used in extractData.
			result[rep] = new String [getNormalizedCaptureParameters(rep).length];
			for (int group = 0; group < getNormalizedCaptureParameters(rep).length; ++group)
			{
				if (getNormalizedCaptureParameters(rep)[group] == null)
				{
					continue;
				}
				else if (getNormalizedCaptureParameters(rep)[group]._must_match == null)
				{
					continue;
				}

				// We have a qualifier, so retrieve its current value from the assembler.
				result[rep][group] = DataSourceAssembler.getValueAsString(assembler,
						getNormalizedCaptureParameters(rep)[group]._must_match);
			}
		}

		return result;
	}

	public CharSequence getDescription()
	{
		// If there are qualifiers, then that needs to be made known in the description.
		List<String> groupdescriptions = new ArrayList<String>(_parameters.length);
		List<Serializable> custom_name_parameter = new ArrayList<Serializable>();
		// We need to create a list so that we can use the nice master MD formatting method.
		for (int rep = 1; rep <= _parameters.length; ++rep)
		{
			CaptureParameter [] match_parameters = _parameters[rep - 1];
			// note the next two lines get very long in the case where we have a bunch of qualifiers (qualifier can be large)
			if (match_parameters != null)
			{
				// For each non-null row the custom name receives the pattern and the 1-based
				// repetition, followed by one entry per group. That entry is the variable name, or
				// the qualifier for a qualified group.
				custom_name_parameter.add(_pattern.pattern());
				custom_name_parameter.add(Integer.valueOf(rep));
				for (int grp = 0; grp < match_parameters.length; ++grp)
				{
					CaptureParameter cp = match_parameters[grp];
					if (cp == null)
					{
						continue;
					}

					if (cp._must_match == null)
					{
						groupdescriptions.add(
								TextFactory.getText("RegExExtractor.parameterdescription",
										new Object [] {rep, grp, cp.getUserVariableName()})
						);
						custom_name_parameter.add(cp.getUserVariableName());
					}
					else
					{
						groupdescriptions.add(
								TextFactory.getText("RegExExtractor.qualifieddescription",
										new Object [] {rep, grp, cp._must_match.toString()})
						);

						// For better descriptions, give the fixed values and not the actual content.
						if (cp._must_match instanceof FixedValueSource)
						{
							custom_name_parameter.add(((FixedValueSource) cp._must_match).getContent());
						}
						else
						{
							custom_name_parameter.add(cp._must_match.toString());
						}
					}
				}
			}
		}

		if (_custom_name != null)
		{
			// Note that we're deferring the translation of the parameters until the last step.
			return _custom_name.params(custom_name_parameter).toString();
		}
		else
		{
			return TextFactory.getText("RegExExtractor.description",
					new Object [] {_pattern, StringUtils.formatForHumans(groupdescriptions)});
		}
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
	 * @return the variable name of the first capture parameter
	 */
	public String getVariableName()
	{
		return getFirstParameter().getUserVariableName();
	}

	public Set<String> getUserVariableNames()
	{
		// A sorted set, so names come out in alphabetical order with no duplicates.
		Set<String> vars = new TreeSet<String>();

		for (CaptureParameter [] cps : _parameters)
		{
			if (cps == null)
				continue;

			for (CaptureParameter cp : cps)
			{
				if (cp != null)
					vars.add(cp.getUserVariableName());
			}
		}

		return vars;
	}

	/**
	 * @return A set of objects representing the possible match components of this RegEx.
	 * A given object may either be a String corresponding to a user-defined user variable, or a DataSource
	 * that will be used to qualify whether this RegEx occurs during recording playback.
	 */
	public Set<Object> getMatchComponents()
	{
		// Unqualified parameters contribute their variable name and qualified ones their
		// DataSource, so the set holds both types.
		Set<Object> vars = new HashSet<Object>();
		for (CaptureParameter [] cps : _parameters)
		{
			if (cps == null)
				continue;

			for (CaptureParameter cp : cps)
			{
				// A qualified parameter contributes only its DataSource, never its variable name.
				if ((cp != null) && (cp._must_match == null))
					vars.add(cp.getUserVariableName());
				else if ((cp != null) && (cp._must_match != null))
					vars.add(cp.getDataSourceMatch());
			}
		}

		return vars;
	}

	private CaptureParameter getFirstParameter()
	{
		for (CaptureParameter [] cps : _parameters)
		{
			if (cps == null)
				continue;

			for (CaptureParameter cp : cps)
			{
				if (cp != null)
					return cp;
			}
		}

		// default case - you shouldn't get to this point...
		return null;
	}

	/**
	 * @return The regular expression.
	 */
	public Pattern getPattern()
	{
		return _pattern;
	}

	/**
	 * @return Copy of the parameters, with unmodifiable inner lists, that can be used in various configuration dialogs.
	 */
	public List<List<CaptureParameter>> getParameters()
	{
		ArrayList<List<CaptureParameter>> params = new ArrayList<List<CaptureParameter>>(_parameters.length);
		for (CaptureParameter [] cps : _parameters)
		{
			if (cps != null)
			{
				// Rows are wrapped, not copied: the inner lists are backed by the live parameter
				// arrays.
				params.add(Collections.unmodifiableList(Arrays.asList(cps)));
			}
			else
			{
				params.add(null);
			}
		}

		return params;
	}

	/**
	 * @return the decoder
	 */
	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	/**************************************************************************************
	 * Standard methods required to serialize this type.                                  *
	 **************************************************************************************/

	/**
	 * Just consistency checking, we could have an older version of this class on disk that
	 * requires upgrading.  Instances deserialized without a decoder get the null decoder.
	 *
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Building the replacement through the constructor re-runs its null and variable checks
		// and recomputes _variable_count.
		if (_decoder == null)
			return new RegExExtractor(_pattern, _parameters, IVariableDecoder.NULL_DECODER,
					getHttpMessageFilter(), _custom_name);
		else
			return this;
	}

	public com.dalvinia.net.http.actors.Actor replaceReferences(DataSourceReplacementContext references)
	{
		// The clone has its own CaptureParameter objects, so assigning _must_match on it leaves
		// this instance unchanged.
		RegExExtractor result = (RegExExtractor) clone();
		for (int i = 0; i < _parameters.length; ++i)
		{
			if (_parameters[i] != null)
			{
				for (int j = 0; j < _parameters[i].length; ++j)
				{
					if ((_parameters[i][j] != null) && (_parameters[i][j]._must_match != null))
					{
						// The actual DataSource comparison values can consist of variable
						// references and must be replaced since internal representations
						// can (will) change.
						result._parameters[i][j]._must_match = _parameters[i][j]._must_match.replaceReferences(references);
					}
				}
			}
		}

		return result;
	}

	public Object clone()
	{
		// We need to overwrite the cloning method because the parameters can contain named
		// sources of data that can be changed when someone drops us into a test recorder.
		// Scoping issues abound, the original definition for this object can't be trusted...
		CaptureParameter [][] new_params = new CaptureParameter[_parameters.length][];
		for (int i = 0; i < _parameters.length; ++i)
		{
			if (_parameters[i] != null)
			{
				new_params[i] = new CaptureParameter[_parameters[i].length];
				for (int j = 0; j < _parameters[i].length; ++j)
				{
					if (_parameters[i][j] != null)
					{
						// Only the name and qualifier are carried over. The qualifier object
						// itself is shared until replaceReferences swaps it.
						new_params[i][j] = new CaptureParameter(_parameters[i][j]._user_variable_name,
								_parameters[i][j]._must_match);
					}
				}
			}
		}

		return new RegExExtractor(_pattern, new_params, getDecoder(), getHttpMessageFilter(), _custom_name);

	}

	public Set<DataSource<Http>> getDependencies()
	{
		Set<DataSource<Http>> result = new HashSet<DataSource<Http>>();
		// What is our generic data dependencies
		result.addAll(super.getDependencies());

		// We do need to return the match qualifiers so an extractor/processor
		// tree can be created, otherwise we get variable scoping issues.
		result.addAll(getMatchQualifiers());

		return result;
	}

	public Set<DataSource<Http>> getMatchQualifiers()
	{
		Set<DataSource<Http>> result = new HashSet<DataSource<Http>>();
		for (CaptureParameter [] cps : _parameters)
		{
			if (cps == null)
				continue;

			for (CaptureParameter cp : cps)
			{
				if ((cp != null) && (cp._must_match != null))
					result.add(cp._must_match);
			}
		}

		return result;
	}

	/**
	 * Note that this method does some ugly copying to derive the material to compare.  This can be improved later.
	 *
	 * @return <code>true</code> if two strings are equivalent, allowing any escaping or character encoding in one or
	 * both objects.
	 */
	public static boolean equalsIgnoreEncoding(String x, String y)
	{
		// No equivalency context is passed, so only exact matches or matches after removing
		// escapes count as equal.
		if (equivalentIgnoreEncoding(null, x, y) == EquivalencyResult.EQUAL)
			return true;

		return false;
	}

	/**
	 * Brute force attack to guess if two strings represent the same (diff decoding issues).
	 * JavaScript escaping is removed from either string before comparing.
	 */
	public static EquivalencyResult equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency equiv, String x, String y)
	{
		// Do some threshold testing before we decide to do anything funny
		if ((x == null) || (y == null))
			return EquivalencyResult.DIFFERENT;
		if (x.equals(y))
			return EquivalencyResult.EQUAL;

		// Decode JavaScript escapes in both strings
		CharSequence x_js = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(x));
		CharSequence y_js = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(y));

		// Each raw string is compared with the other one decoded, not decoded with decoded. The
		// match succeeds when only one side carries escapes.
		if (StringUtils.sequenceEquals(x, y_js))
			return EquivalencyResult.EQUAL;
		if (StringUtils.sequenceEquals(y, x_js))
			return EquivalencyResult.EQUAL;

		// EQUIVALENT is only possible when a context is given. Without one the answer is EQUAL or
		// DIFFERENT.
		if (equiv != null)
		{
			if (equiv.equivalent(x, y_js.toString()))
				return EquivalencyResult.EQUIVALENT;
			if (equiv.equivalent(x_js.toString(), y))
				return EquivalencyResult.EQUIVALENT;
		}

		// We can add more sophisticated equivalence algorithims here - this could be where we distinguish
		// between equivalence and equality.
		return EquivalencyResult.DIFFERENT;
	}

	/**
	 * Indicates the results of trying to determine if two strings are different because of encoding
	 * differences or because they are not equivalent.
	 */
	public enum EquivalencyResult
	{
		EQUAL,
		EQUIVALENT,
		DIFFERENT;
	}

	/**
	 * @return The number of times the regex will be repeated.  The rule is - for whatever arrays are defined,
	 * use that size.  There should always be at least one parameter spec on disk
	 */
	private int getNormalizedRepetitions()
	{
		return _parameters.length;
	}

	/**
	 * Returns the correct parameter array corresponding to the nth repetition.
	 */
	private CaptureParameter [] getNormalizedCaptureParameters(int i)
	{
		// A null row reuses the last row, so trailing repetitions can share one parameter
		// definition.
		if (_parameters[i] != null)
			return _parameters[i];

		// If something is null, then assume that the equivalent value
		// has been defined in the last capture group's parameter array.
		return _parameters[_parameters.length - 1];
	}

	/**
	 * A simple class that does capture group extraction to a user-defined variable, either always or
	 * if and only if another DataSource matches.
	 */
   public static class CaptureParameter implements Serializable
	{
		public CaptureParameter(String variable_name)
		{
			if (variable_name == null)
				throw new NullPointerException();

			_user_variable_name = variable_name;
		}

		/**
		 * A null must_match gives an ordinary, unqualified capture.
		 */
		public CaptureParameter(String variable_name, DataSource must_match)
		{
			this(variable_name);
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
		 * Captures the characters from <code>content</code> and
		 * stores them in the variable named in this object.
		 */
		ByteBuffer capture(UserState state, CharBuffer content, CharsetEncoder encoder, ByteBuffer cache, IVariableDecoder decoder) throws CharacterCodingException
		{
			// The buffer is passed through, and the content is read between its current position
			// and limit.
			return state.captureVariable(_user_variable_name, content, encoder, cache, decoder);
		}

		public String toString()
		{
			return _user_variable_name;
		}

		// Serializable fields
		private final String _user_variable_name;
		/** Kept in the serialized form; no longer used. */
		@Deprecated
		private final boolean _require_url_encoding = false;
		private DataSource _must_match = null;

		private static final long serialVersionUID = -6822007607364864028L;
	}

	//--------------------------SERIALIZABLE OBJECTS
	private final Pattern _pattern;
	/** Sparse array: entries may be null. */
	private final CaptureParameter [][] _parameters;
	private final IVariableDecoder _decoder;

	private HttpMessageFilter _extraction_source;
	/** The text that will be displayed in the description when this extractor is printed out. */
	private final TranslatableText _custom_name;

	/** Number of distinct variables captured by this extractor. */
	private final int _variable_count;
	//--------------------------END SERIALIZABLE OBJECTS

	private static final long serialVersionUID = -5606319891110703053L;

}
