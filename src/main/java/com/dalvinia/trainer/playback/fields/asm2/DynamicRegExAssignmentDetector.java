/*
 * Finds a name/value field's value in a textual response by building a regular expression around
 * the pair's name and checking which capture groups, once decoded, equal the value. Per-group name
 * and value patterns decide which groups are tried. Each qualifying group of each match yields a
 * DynamicRegExExtractionAssignment that carries the occurrence count, the group, and the decoders
 * that reproduce the value. It also carries a per-transaction decoder set, which each later match
 * in the same transaction narrows to the decoders common to all of them.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.StringUtils;

import java.nio.CharBuffer;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicRegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector
{
	/**
	 * {0} in search.pattern is replaced with the quoted name; as in any MessageFormat, single
	 * quotes in the template act as quoting characters.
	 */
	private final MessageFormat _search_pattern;
	private final String _content_type_must_match;
	private final Pattern[][] _must_match_patterns; //per group: [0] name pattern, [1] value pattern

	public static boolean isDetectorType(String detector)
	{
		return "DynamicRegExAssignmentDetector".equals(detector) || "dread".equalsIgnoreCase(detector);
	}

	public DynamicRegExAssignmentDetector(Properties props)
	{
		super(props);
		final String search = props.getProperty("search.pattern");
		if (search == null)
		{
			throw new IllegalArgumentException("The parameter search.pattern is required");
		}
		_search_pattern = new MessageFormat(search);
		final String groupcount = props.getProperty("groups.count");
		// Defaults to a single capture group, which gives rows for group 0 and group 1.
		int groups = 1;
		if (groupcount != null)
		{
			groups = Integer.parseInt(groupcount);
		}
		_content_type_must_match = props.getProperty("content_type.pattern");
		_must_match_patterns = new Pattern[groups + 1][2];
		for (int group = 0; group <= groups; group++)
		{
			_must_match_patterns[group][0] = optionalPattern(props, new StringBuilder("group").append(group).append(".name.pattern").toString());
			_must_match_patterns[group][1] = optionalPattern(props, new StringBuilder("group").append(group).append(".value.pattern").toString());
		}
	}

	/**
	 * An absent qualifier never disqualifies; a present one must match the whole string.
	 */
	private static boolean disqualify(Pattern qualifier, String value)
	{
		if ((qualifier != null) && isDisqualified(qualifier, value))
		{
			return true;
		}
		return false;
	}

	private static boolean isDisqualified(Pattern qualfier, String value)
	{
		return !qualfier.matcher(value).matches();
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		if ((_content_type_must_match != null) && !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source))
		{
			return;
		}

		final FieldFacade field = fieldsource.getField();
		final FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade))
		{
			return;
		}
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
		{
			return;
		}
		final FieldFacade namefield = ((NameValueFieldFacade) parent).getName();
		if (namefield == null)
		{
			return;
		}
		final String value = field.getStringValue();
		final String name = namefield.getStringValue();

		final BitSet testgroups = new BitSet(_must_match_patterns.length);

		for (int group = 0; group < _must_match_patterns.length; group++)
		{
			Pattern[] group_match_constraints = _must_match_patterns[group];
			boolean disqualified = disqualify(group_match_constraints[0], name) || disqualify(group_match_constraints[1], value);
			if (group == 0)
			{
				// Group 0 is the entire match, so it is tried only when at least one of its
				// patterns is configured, while other groups with no patterns pass this check.
				disqualified |= ((group_match_constraints[0] == null) && (group_match_constraints[1] == null));
			}
			testgroups.set(group, !disqualified);
		}

		if (testgroups.isEmpty()) //no group qualifies
		{
			return;
		}

		HttpTransaction txn = source.getTransaction();
		String content = txn.getResponse().getTextContent();
		if (txn.getResponse().getContent() == null)
		{
			return;
		}
		// Pattern.quote makes any regex metacharacters in the name match literally.
		final Pattern pat = Pattern.compile(_search_pattern.format(new String[] { Pattern.quote(name) }));
		final Matcher matcher = pat.matcher(content);
		int matches = 0;
		while (matcher.find())
		{
			// matches becomes the 1-based index of the current occurrence in the content.
			matches++;
			int group = -1;
			while ((group = testgroups.nextSetBit(group + 1)) >= 0)
			{
				// A group that did not take part in this match returns null and is skipped.
				String found = matcher.group(group);
				if (found == null)
				{
					continue;
				}
				// Insertion order keeps the decoders in the order they have in _decoders.
				Set<IVariableDecoder> decoders = new LinkedHashSet<IVariableDecoder>(_decoders.size() + 2);
				for (IVariableDecoder vd : _decoders)
				{
					final CharSequence extracted = vd.toDecodedForm(CharBuffer.wrap(found));
					if (StringUtils.sequenceEquals(extracted, value))
					{
						decoders.add(vd);
					}
				}
				if (!decoders.isEmpty())
				{
					Set<IVariableDecoder> txndecoders = _txn_decodings.get(txn);
					if (txndecoders != null)
					{
						// If the first match is reproduced by decoders A and B and the second only
						// by A, the stored set becomes {A}; the same set instance is passed to
						// every assignment made for this transaction, including earlier ones.
						txndecoders.retainAll(decoders);
					}
					else
					{
						txndecoders = new LinkedHashSet<IVariableDecoder>(decoders);
						_txn_decodings.put(txn, txndecoders);
					}
					final AssignmentConfidence maxconf = getMaximumConfidence();
					collector.addAssignment(new DynamicRegExExtractionAssignment(source, pat, matches, group, decoders, txndecoders), maxconf);
					if (!collector.willAcceptAssignments(maxconf))
					{
						// Ends the whole search, not just this group loop, once the collector is
						// full.
						return;
					}
				}
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}

	/**
	 * Keyed by transaction and kept between calls, so the narrowing continues across separate
	 * findAssignments calls on the same transaction.
	 */
	private final Map<HttpTransaction, Set<IVariableDecoder>> _txn_decodings = new HashMap<HttpTransaction, Set<IVariableDecoder>>();
}
