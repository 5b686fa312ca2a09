package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.StringUtils;

import java.nio.CharBuffer;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Searches the text content of a transaction for field which match the
 * {@link #_search_pattern}, using a Regular
 * Expression Pattern.
 */
public class RegExAssignmentDetector extends EncodableDetectorBase
		implements
			FieldAssignmentDetector {
			
	/**
	 * Accepts the class name exactly, or "read" in any case.
	 */
	public static boolean isDetectorType(final String name) {
		return "RegExAssignmentDetector".equals(name)
		    || "read".equalsIgnoreCase(name);
	}

	public RegExAssignmentDetector(Properties properties,
			FieldAssignmentDetectorContext context) {
		super(properties);
		
		final String search_spec = properties.getProperty("search.pattern");
		if(search_spec == null)
			throw new IllegalArgumentException("The parameter search.pattern is required");
		
		_search_pattern = Pattern.compile(search_spec);
		
		final String group_count_spec = properties.getProperty("groups.count");
		// Defaults to one capture group; a non-numeric value throws NumberFormatException.
		final int group_count = group_count_spec != null
			? Integer.parseInt(group_count_spec)
			: 1;
		
		_content_type_must_match = properties.getProperty("content_type.pattern");
		
		// match patterns for disqualifying groups as potential matches
		// for the field's value.  There is one additional { name, value } pair
		// to handle the entire pattern if it's not given a group name
		_must_match_patterns = new Pattern[group_count+1][2];
		
		for(int i=0;i<=group_count;++i) {
			
			_must_match_patterns[i][0] = optionalPattern(properties, "group" + i + ".name.pattern");
		
			_must_match_patterns[i][1] = optionalPattern(properties, "group" + i + ".value.pattern");
		}
		
		// the same indices qualify whether the potential name and/or value values
		// must be EQUIV to those of the field in question
		_name_qualifier = optionalInteger(properties, "name-must-match");

		_value_qualifier = optionalInteger(properties, "value-must-match");
		
		_equivalency_family_name = properties.getProperty("equivalency.name.family");
		_equivalency_family = context.getEquivalencyContext(_equivalency_family_name);
	}

	/**
	 * Returns true if the expression does not match the name of the component
	 * (where the name is well-defined for that type of component)
	 */
	private static boolean disqualifyByName(final Pattern p, final FieldFacade c) {
		if(p == null)
			return false;

		String name = c.getDisplayName();
		
		// consider if the field is the value attribute of Name=Value pair
		final FieldFacade parent = c.getParent();
		// For the value of a name=value pair the pattern is tested against the pair's name; the
		// name half itself, or a whole pair, is always disqualified.
		if(parent instanceof NameValueFieldFacade) {
			if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name))
				return true;

			name = ((NameValueFieldFacade)parent).getName().getStringValue();
			
		} else if (c instanceof NameValueFieldFacade)
			return true;

		return isDisqualified(p, name);
	}
	
	/**
	 * Returns true if the expression does not match the given string
	 */
	private static boolean disqualify(final Pattern p, String value) {
		if(p == null)
			return false;
		
		return isDisqualified(p, value);
	}
	
	/** shared by both disqualify methods */
	private static boolean isDisqualified(final Pattern p, String value) {
		return !p.matcher(value).matches();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void findAssignments(final FieldSource source,
			final AssignmentSource assignmentSource,
			final AssignmentCollector collector) {

		// abort if we aren't allowed to scan text content for the field in question
		if(_content_type_must_match != null
			&& !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, assignmentSource))
			return;
		
		final FieldFacade field_c = source.getField();
		final String field_value_s = field_c.getStringValue();
		
		// find out if bits of the name/value pair can match, and filter out any
		// group's which can't
		FieldFacade field_n_c = null;
		FieldFacade field_v_c = null;
		String field_n_s = null;
		String field_v_s = null;
		
		if(field_c.getParent() instanceof NameValueFieldFacade) { 
			field_n_c = ((NameValueFieldFacade)field_c.getParent()).getName();
			field_v_c = ((NameValueFieldFacade)field_c.getParent()).getValue();
			
			if(field_n_c != null && field_v_c != null) {
				field_n_s = field_n_c.getStringValue();
				field_v_s = field_v_c.getStringValue();
			} else
				field_n_c = field_v_c = null;
		}
		
		final BitSet match_these_groups = new BitSet(_must_match_patterns.length);
		for(int i=0;i<_must_match_patterns.length;++i) {
			
			final Pattern[] fields_patterns = _must_match_patterns[i];
			
			boolean no_match = disqualifyByName(fields_patterns[0], field_c)
			  || disqualify(fields_patterns[1], field_value_s);
			
			// The whole match (group 0) is searched only when at least one pattern is configured
			// for it; other groups with no patterns are always searched.
			if(i == 0)
				// then if the entire pattern is the match, check this too
				no_match |= fields_patterns[0] == null && fields_patterns[1] == null;
			
			match_these_groups.set(i, !no_match);
		}
		if(match_these_groups.isEmpty())
			return; // there are no patterns to match on this field
	
		// there is at least one potential match (really, that is just one more reason to search)
		// check if we have any cached transaction data
		final HttpTransaction txn = assignmentSource.getTransaction();
		if(txn.getResponse().getContent() == null)
			return; //no data or no text content
		
		
		CachedMatchResult cached_matches = null;
		// The scan of a transaction's text content is cached per transaction and shared by all
		// fields checked against it; the lock guards only this map.
		synchronized (_cached_matches) {
			cached_matches = _cached_matches.get(txn);
			if(cached_matches == null)
				_cached_matches.put(txn, cached_matches =
					new CachedMatchResult(_search_pattern, txn.getResponse().getTextContent()));
		}
		
		final CachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher();
		int match_index = 0;
		RegExExtractor.EquivalencyResult equiv_code;
		int group_index;
		String match_value_s;
		FixedValueSource equiv_name_ds = null;
		
		// scan each potential match for equivalence with the value in the
		// field we are trying to match.
		while(matcher.find()) {

			// With a qualifier set, only fields inside a name=value pair can match, and a match
			// whose qualifier group differs from the pair's name or value is skipped.
			if(_name_qualifier > 0 || _value_qualifier > 0) {
				if(!(field_c.getParent() instanceof NameValueFieldFacade))
					continue;
				
				equiv_code = _name_qualifier > 0 ? RegExExtractor.equivalentIgnoreEncoding(
						_equivalency_family, matcher.group(_name_qualifier), field_n_s) : null;
											
				if(_name_qualifier > 0)
					if(equiv_code == RegExExtractor.EquivalencyResult.EQUIVALENT)
						equiv_name_ds = new FixedValueSource(
							DataSourceInitializer.createAutomaticContext(), matcher.group(_name_qualifier));
				
				if(_name_qualifier > 0 && equiv_code == RegExExtractor.EquivalencyResult.DIFFERENT)
					continue;
				if(_value_qualifier > 0 &&
					!RegExExtractor.equalsIgnoreEncoding(
						matcher.group(_value_qualifier), field_v_s))
					continue;
			} // else no qualifiers
			
			// 1-based and counted only over matches that pass the qualifiers;
			// RegExExtractionAssignment uses it to pick the match.
			++match_index;
			
			// scan each selected group, other than the qualifiers, for the field's value
			group_index = -1;
			while((group_index = match_these_groups.nextSetBit(group_index + 1)) >= 0) {
				// Qualifier groups only filter matches and never supply the field's value.
				if(group_index == _name_qualifier || group_index == _value_qualifier)
					continue;
				if((match_value_s = matcher.group(group_index)) == null)
					continue;
				
				final Set<IVariableDecoder> decoders = new LinkedHashSet<IVariableDecoder>(_decoders.size()+2);

				// try each decoder, to locate the one that caused this string match to be equivalent
				// to the field's encoded value.
				for(final IVariableDecoder decoder : _decoders) {
					// Every decoder whose decoded form equals the field's value is kept, in the
					// order of _decoders.
					if(StringUtils.sequenceEquals(
						// attempt to decode using this decoder..
						decoder.toDecodedForm(CharBuffer.wrap(match_value_s)),
							// target field's value
						field_value_s))
						decoders.add(toExtractorDecoder(decoder));
					// ok, then try another decoder..
				}
				
				if(decoders.isEmpty())
					// this group did not have a compatible decoder, try another one
					continue;

				// intersect with the decoders already found for this transaction
				Set<IVariableDecoder> extracted_group_decoders;
				synchronized (_txn_decodings) {
				extracted_group_decoders = _txn_decodings.get(txn);
				if(extracted_group_decoders != null) {
					// The per-transaction set is narrowed in place, and earlier assignments hold
					// the same set, so they see the narrowing too.
					extracted_group_decoders.retainAll(decoders);
				} else {
					_txn_decodings.put(txn, extracted_group_decoders = new LinkedHashSet<IVariableDecoder>(decoders));
				}
				}

				final AssignmentConfidence confidence = getMaximumConfidence();
				collector.addAssignment(
					new RegExExtractionAssignment(assignmentSource, _search_pattern, match_index,
							group_index, decoders, extracted_group_decoders,
							equiv_name_ds, field_n_c, _name_qualifier, field_v_c, _value_qualifier), confidence);
					
				// abort if we can't accept assignments with this confidence level
				if(!collector.willAcceptAssignments(confidence))
					return;
			}
		}
		
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		if(_equivalency_family_name == null)
			return Collections.emptySet();
		
		return Collections.singleton(_equivalency_family_name);
	}
	
	private final Pattern _search_pattern;
	private final String _content_type_must_match;
	private final String _equivalency_family_name;
	private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
	private final int _name_qualifier;
	private final int _value_qualifier;
	private final Pattern[][] _must_match_patterns;
	private final Map<HttpTransaction, Set<IVariableDecoder>> _txn_decodings = new HashMap<HttpTransaction, Set<IVariableDecoder>>();
	private final Map<HttpTransaction, CachedMatchResult> _cached_matches = new HashMap<HttpTransaction, CachedMatchResult>();
}
