/*
 * Runs a configurable regular expression over a response's text and reports each capture group for
 * which getMatchOptions finds at least one encoding match as a RegExExtractionAssignment. The
 * constructor reads the pattern, group count, per-group name and value constraints, optional name
 * and value group numbers, and an equivalency family from properties. findAssignments first
 * decides which groups may apply to the field, then walks the cached matches, filters them by the
 * name and value groups when those are configured, and stops once the collector refuses more.
 * Match results and the decoder set shared across a transaction are cached per transaction under
 * synchronization.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class RegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector
{
    /**
     * Accepts this class's own name, or "read" in any case, as the detector type string.
     */
    public static boolean isDetectorType (String detector)
    {
        if ( !"RegExAssignmentDetector".equals (detector) && !"read".equalsIgnoreCase (detector) )
            return false;
        return true;
    }

    /**
     * search.pattern is required and groups.count defaults to 1. For each group from 0 to the
     * count, groupN.name.pattern and groupN.value.pattern are read, so groups.count=2 gives three
     * rows, each holding [name pattern, value pattern] with null where a property is absent. A
     * non-numeric count throws NumberFormatException and a bad pattern throws
     * PatternSyntaxException.
     */
    public RegExAssignmentDetector (Properties props, FieldAssignmentDetectorContext context)
    {
        super (props);
        String search = props.getProperty ("search.pattern");
        if (search == null)
            throw new IllegalArgumentException ("The parameter search.pattern is required");
        _search_pattern = Pattern.compile (search);
        String groupcount = props.getProperty ("groups.count");
        int groups = 1;
        if (groupcount != null)
            groups = Integer.parseInt (groupcount);
        _content_type_must_match = props.getProperty ("content_type.pattern");
        _must_match_patterns = new Pattern[groups + 1][2];
        for (int group = 0; group <= groups; group++)
        {
            _must_match_patterns[group][0] = optionalPattern (props, "group" + group + ".name.pattern");
            _must_match_patterns[group][1] = optionalPattern (props, "group" + group + ".value.pattern");
        }
        _name_qualifier = optionalInteger (props, "name-must-match");
        _value_qualifier = optionalInteger (props, "value-must-match");
        _equivalency_family_name = props.getProperty ("equivalency.name.family");
        _equivalency_family = context.getEquivalencyContext (_equivalency_family_name);
    }

    /**
     * With no pattern nothing is disqualified. For the value half of a name-value pair the pattern
     * is tested against the pair's name string, so name constraints apply to parameter names; any
     * other part of a pair, or a whole name-value facade, is always disqualified. Other fields are
     * tested by their display name.
     */
    private static boolean disqualifyByName (Pattern qualifier, FieldFacade field)
    {
        if (qualifier == null)
            return false;
        String name = field.getDisplayName ();
        FieldFacade parent = field.getParent ();
        if (parent instanceof NameValueFieldFacade)
        {
            if ( !NameValueFieldFacade.NAME_OF_VALUE.equals (name) )
                return true;
            name = ((NameValueFieldFacade) parent).getName ().getStringValue ();
        }
        else if (field instanceof NameValueFieldFacade)
            return true;
        return isDisqualified (qualifier, name);
    }

    private static boolean disqualify (Pattern qualifier, String value)
    {
        if (qualifier == null)
            return false;
        else if (isDisqualified (qualifier, value))
            return true;
        return false;
    }

    private static boolean isDisqualified (Pattern qualfier, String value)
    {
        // matches() requires the whole string to match, so a pattern abc rejects xabc.
        return !qualfier.matcher (value).matches ();
    }

    @Override
    public void findAssignments (FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
    {
        // Responses whose content type does not match the configured pattern are ignored before
        // any other work.
        if (_content_type_must_match != null && !TextContentConfigurationUtils.doesContentTypeMatch (_content_type_must_match, source))
            return;
        FieldFacade field = fieldsource.getField ();
        String value = field.getStringValue ();
        FieldFacade name_component = null;
        FieldFacade value_component = null;
        String name_representation = null;
        String value_representation = null;
        // Name and value context is gathered only for fields inside a name-value pair, and only
        // when a name or value group number is configured.
        if (field.getParent () instanceof NameValueFieldFacade && (_name_qualifier >= 0 || _value_qualifier >= 0))
        {
            name_component = ((NameValueFieldFacade) field.getParent ()).getName ();
            value_component = ((NameValueFieldFacade) field.getParent ()).getValue ();
            // If either half is missing, both are dropped and the representation strings stay
            // null.
            if (name_component == null || value_component == null)
                name_component = value_component = null;
            else
            {
                name_representation = name_component.getStringValue ();
                value_representation = value_component.getStringValue ();
            }
            // When a value group is configured, the value half only confirms matches and is not
            // itself a target; the name half is treated the same way when a name group is
            // configured.
            if (_value_qualifier >= 0 && field.equals (value_component))
                return;
            if (_name_qualifier >= 0 && field.equals (name_component))
                return;
            // if we have only one, then we reset the other so the extractor does
            // not get right context
            if (_name_qualifier < 0)
                name_component = null;
            if (_value_qualifier < 0)
                value_component = null;
        }
        // Group 0, the whole match, is eligible only when at least one of its constraints is
        // configured and none fails; other groups are eligible unless a configured constraint
        // fails. For example, with no constraint properties set, group 0 is off and group 1 is on.
        BitSet testgroups = new BitSet (_must_match_patterns.length);
        for (int group = 0; group < _must_match_patterns.length; group++)
        {
            Pattern[] group_match_constraints = _must_match_patterns[group];
            boolean disqualified = disqualifyByName (group_match_constraints[0], field) || disqualify (group_match_constraints[1], value);
            if (group == 0)
                disqualified |= (group_match_constraints[0] == null && group_match_constraints[1] == null);
            testgroups.set (group, !disqualified);
        }
        // No eligible group means nothing in this response can be reported.
        if (testgroups.isEmpty ())
            return;
        HttpTransaction txn = source.getTransaction ();
        if (txn.getResponse ().getContent () == null)
            return;
        CachedMatchResult cached_matches = null;
        // The pattern's matches over a transaction's text are computed once and reused for every
        // field checked against that transaction.
        synchronized (_cached_matches)
        {
            cached_matches = _cached_matches.get (txn);
            if (cached_matches == null)
            {
                cached_matches = new CachedMatchResult (_search_pattern, txn.getResponse ().getTextContent ());
                _cached_matches.put (txn, cached_matches);
            }
        }
        CachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher ();
        int matches = 0;
        DataSource equivalent_name_datasource = null;
        while (matcher.find ())
        {
            // if this is a name-value field and we are supposed to use the
            // value, then ensure this is the proper value for this name
            if (_name_qualifier <= 0 && _value_qualifier <= 0)
                ;
            else
            {
                if ( !(field.getParent () instanceof NameValueFieldFacade) )
                    continue;
                // The name group is compared with the field's name, allowing for the equivalency
                // family and encodings. An EQUIVALENT result keeps the matched name as a
                // fixed-value data source, which is passed with this and every later assignment
                // from this call; a DIFFERENT result rejects the match.
                RegExExtractor.EquivalencyResult name_equivalency_result = _name_qualifier > 0 ? RegExExtractor.equivalentIgnoreEncoding (_equivalency_family, matcher.group (_name_qualifier),
                                                                                                                    name_representation) : null;
                if (_name_qualifier > 0 && name_equivalency_result == RegExExtractor.EquivalencyResult.EQUIVALENT)
                    equivalent_name_datasource = new FixedValueSource (DataSourceInitializer.createAutomaticContext (), matcher.group (_name_qualifier));
                // A match is skipped if its name group is DIFFERENT from the field's name, or if
                // its value group differs from the field's value ignoring encoding.
                if ( (_name_qualifier > 0 && name_equivalency_result == RegExExtractor.EquivalencyResult.DIFFERENT)
                        || (_value_qualifier > 0 && !RegExExtractor.equalsIgnoreEncoding (matcher.group (_value_qualifier), value_representation)) )
                    continue;
            }
            // Counts only the matches that passed filtering; this 1-based ordinal is stored in
            // each assignment.
            matches++;
            int group = -1;
            // Visits each eligible group in increasing order, starting from group 0.
            while ( (group = testgroups.nextSetBit (group + 1)) >= 0)
            {
                // Groups used as name or value qualifiers only confirm a match and are never
                // reported as the source.
                if (group == _name_qualifier || group == _value_qualifier)
                    continue;
                String found = matcher.group (group);
                // A group that took no part in this match yields null and is skipped.
                if (found == null)
                    continue;
                Collection<EncodingMatch> encodingmatches = getMatchOptions (found, field, source);
                if (encodingmatches.isEmpty ())
                    continue;
                Set<IVariableDecoder> valid_decoders = new HashSet<IVariableDecoder> ();
                for (EncodingMatch em : encodingmatches)
                    valid_decoders.add (em._decoder);
                Set<IVariableDecoder> txndecoders;
                // For one transaction, the decoder set is narrowed to the decoders that worked for
                // every group reported so far; for example, if one group matched under {entity,
                // null} and a later group under {null}, the set becomes {null}.
                synchronized (_txn_decodings)
                {
                txndecoders = _txn_decodings.get (txn);
                if (txndecoders != null)
                    txndecoders.retainAll (valid_decoders);
                else
                {
                    txndecoders = new HashSet<IVariableDecoder> (valid_decoders);
                    _txn_decodings.put (txn, txndecoders);
                }
                }
                AssignmentConfidence maxconf = getMaximumConfidence ();
                collector.addAssignment (new RegExExtractionAssignment (source, _search_pattern, matches, group, encodingmatches, txndecoders, equivalent_name_datasource,
                                                                        name_component, _name_qualifier, value_component, _value_qualifier),
                                         maxconf);
                // Stops the whole search once the collector no longer accepts assignments at this
                // detector's maximum confidence.
                if ( !collector.willAcceptAssignments (maxconf) )
                    return;
            }
        }
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies ()
    {
        // Reports the configured family name, or none when equivalency.name.family is unset.
        if (_equivalency_family_name == null)
            return Collections.emptySet ();
        return Collections.singleton (_equivalency_family_name);
    }

    private final Pattern _search_pattern;
    private final String _content_type_must_match;
    private final String _equivalency_family_name;
    private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
    /**
     * Group numbers of the name and value qualifiers, read from name-must-match and
     * value-must-match; positive values turn on match filtering.
     */
    private final int _name_qualifier;
    private final int _value_qualifier;
    /**
     * Rows are groups 0 through groups.count; column 0 holds the name pattern and column 1 the
     * value pattern.
     */
    private final Pattern[][] _must_match_patterns;
    /**
     * Per-transaction decoder sets and cached match results; both maps are read and written only
     * inside blocks synchronized on the map itself.
     */
    private final Map<HttpTransaction, Set<IVariableDecoder>> _txn_decodings = new HashMap<HttpTransaction, Set<IVariableDecoder>> ();
    private final Map<HttpTransaction, CachedMatchResult> _cached_matches = new HashMap<HttpTransaction, CachedMatchResult> ();
}
