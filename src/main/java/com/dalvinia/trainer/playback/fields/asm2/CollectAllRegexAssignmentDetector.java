package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects multi-part field values where each part can be extracted from the
 * server response via a regex capture group. Builds a ConcatenatingDataSource
 * that calls all matching regex extractors at runtime.
 *
 * Detection algorithm:
 * 1. Split the field value by value.separator -> parts[]
 * 2. If parts.length < 2, return (let other detectors handle single values)
 * 3. Run search_pattern regex on the server response text
 * 4. Extract capture group from all matches as ordered list
 * 5. For each part: find which unused match index (1-based) equals it
 * 6. If ALL parts found: build concatenating datasource with one EmbeddedExtractorDataSource per part
 */
public class CollectAllRegexAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector
{
	/**
	 * This flag is mutable and global, and CollectAllRegexAssignment reads it too.
	 */
	public static boolean DEBUG = false;

	private final Pattern _search_pattern;
	private String _value_separator;
	private int _capture_group;
	private final String _content_type_must_match;

	public static boolean isDetectorType(String detector)
	{
		// Accepts the exact class name, or "collect-all" in any case.
		if (!"CollectAllRegexAssignmentDetector".equals(detector) && !"collect-all".equalsIgnoreCase(detector))
			return false;
		return true;
	}

	public CollectAllRegexAssignmentDetector(Properties props)
	{
		super(props);
		String search = props.getProperty("search.pattern");
		if (search == null)
			throw new IllegalArgumentException("The parameter search.pattern is required");
		_search_pattern = Pattern.compile(search);

		String separator = props.getProperty("value.separator");
		if (separator == null)
			throw new IllegalArgumentException("The parameter value.separator is required");
		_value_separator = separator;

		// A negative result falls back to group 1. Group 0, the whole match, is kept as given.
		_capture_group = optionalInteger(props, "capture.group");
		if (_capture_group < 0)
			_capture_group = 1;

		_content_type_must_match = props.getProperty("content_type.pattern");
	}

	@Override
	protected AssignmentConfidence getDefaultConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldSource fieldsource,
			AssignmentSource source, AssignmentCollector collector)
	{
		// Returns before any regex work if nothing at this confidence would be kept.
		if (!collector.willAcceptAssignments(getMaximumConfidence()))
			return;

		// Optional restriction: responses must be of a specific content-type
		if (_content_type_must_match != null
				&& !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source))
			return;

		FieldFacade field = fieldsource.getField();
		String value = field.getStringValue();
		if (value == null || value.isEmpty())
			return;

		// Split field value by separator
		String[] expectedParts = value.split(java.util.regex.Pattern.quote(_value_separator), -1);
		// A value that contains no separator yields one part and is left to other detectors.
		if (expectedParts.length < 2)
			return; // Single value - let other detectors handle

		if (DEBUG)
		{
			// Identify the field by its name (NAME_OF_VALUE fields have parent NameValueFieldFacade with real name)
			String fieldIdentity = field.getDisplayName();
			FieldFacade parent = field.getParent();
			if (parent instanceof NameValueFieldFacade)
				fieldIdentity = ((NameValueFieldFacade)parent).getName().getDisplayValue();
			Debug.log.out("CollectAllRegex - field '" + fieldIdentity + "' has " + expectedParts.length
					+ " parts separated by '" + _value_separator + "' (first part: " + expectedParts[0] + ")");
			if (expectedParts.length > 300)
			{
				// Log a snippet of the field's raw value
				String rawSnippet = value.length() > 6000
						? value.substring(5500, Math.min(6200, value.length()))
						: value.substring(Math.max(0, value.length() - 200));
				Debug.log.out("CollectAllRegex - raw field value near part ~340: ..." + rawSnippet + "...");
			}
		}

		// Run the search pattern on the server response
		String responseText = source.getTransaction().getResponse().getTextContent();
		if (responseText == null)
		{
			if (DEBUG)
				Debug.log.out("CollectAllRegex - response text is NULL for " + source.getTransaction().getRequest().getRequestLine().getUrl());
			return;
		}

		if (DEBUG && responseText.contains("FOR"))
		{
			int forIdx = responseText.indexOf("FOR");
			String snippet = responseText.substring(Math.max(0, forIdx - 20), Math.min(responseText.length(), forIdx + 40));
			Debug.log.out("CollectAllRegex - response from " + source.getTransaction().getRequest().getRequestLine().getUrl()
					+ " contains 'FOR' near: ..." + snippet + "...");
		}

		List<String> allMatches = new ArrayList<String>();
		Matcher m = _search_pattern.matcher(responseText);
		while (m.find())
		{
			// groupCount is fixed by the pattern, so a group beyond it collects no matches at all
			// and the method returns below.
			if (_capture_group <= m.groupCount())
				allMatches.add(m.group(_capture_group));
		}

		if (DEBUG)
			Debug.log.out("CollectAllRegex - found " + allMatches.size() + " regex matches in response for pattern " + _search_pattern);

		if (allMatches.isEmpty())
			return;

		// Map each expected part to its match number (1-based)
		// Track used indices to avoid double-mapping when parts share values
		int[] matchMapping = new int[expectedParts.length];
		// Mapping is greedy and takes the first unused equal match. Parts "a,a" against matches
		// [a,b,a] map to [1,3]. Parts need not map in ascending order: "b,a" against [a,b] gives
		// [2,1].
		BitSet used = new BitSet(allMatches.size());
		for (int i = 0; i < expectedParts.length; i++)
		{
			String part = expectedParts[i];
			boolean found = false;
			for (int j = 0; j < allMatches.size(); j++)
			{
				// a capture group that did not participate in the match yields null
				if (!used.get(j) && part.equals(allMatches.get(j)))
				{
					used.set(j);
					matchMapping[i] = j + 1; // 1-based
					found = true;
					break;
				}
			}
			if (!found)
			{
				if (DEBUG)
					Debug.log.out("CollectAllRegex - fragment[" + i + "] '" + part + "' NOT FOUND in response matches - aborting");
				// One missing part drops the whole field; no partial assignment is made.
				return; // At least one part cannot be found - cannot reconstruct
			}
		}

		if (DEBUG)
			Debug.log.out("CollectAllRegex - ALL " + expectedParts.length + " fragments matched! Creating assignment with confidence " + getMaximumConfidence());

		// Only the first configured decoder is passed to every part's extractor.
		IVariableDecoder decoder = _decoders.get(0);
		collector.addAssignment(
				new CollectAllRegexAssignment(source, _search_pattern,
						_capture_group, matchMapping, _value_separator, decoder),
				getMaximumConfidence());
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
}
