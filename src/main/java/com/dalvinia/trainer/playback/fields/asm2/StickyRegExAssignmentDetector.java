package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableText;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Detects assignments by running one regex over response text chosen by the source filter. Sticky
 * capture groups act only as constraints: each must be present in a match, and it is pinned to a
 * fixed or field source instead of becoming an assignment target.
 */
public class StickyRegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector
  {
    /**
     * The full class name must match exactly, while the short alias is compared ignoring case.
     */
    public static boolean isDetectorType(String text)
      {
        if (!"StickyRegExAssignmentDetector".equals(text) && !"sread".equalsIgnoreCase(text)) // $NON-NLS-1$
          return false;
        return true;
      }
    
    public StickyRegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context)
      {
        super(props);
        
        // Read all of the basic parameters
        
        MetaPattern meta_pattern = assembleMetapattern(props);
        // A metapattern, when it can be assembled, takes precedence over search.pattern.
        String search = null;
        if (meta_pattern != null)
          search = meta_pattern._pattern;
        if (search == null)
          search = props.getProperty("search.pattern"); // $NON-NLS-1$
        if (search == null)
          throw new IllegalArgumentException("The parameter search.pattern is required"); // $NON-NLS-1$
        this._search_pattern = Pattern.compile(search);
        // This changes the caller's Properties. The resolved pattern, from either source, is
        // stored under search.pattern.test.
        props.setProperty("search.pattern.test", search);
        
        // Extract the custom name for this instance, if any
        
        if (props.getProperty("custom-name") != null)
          this._custom_name = TranslatableText.parse(props.getProperty("custom-name"));
        else
          this._custom_name = null;
        
        // Extract the number of capture groups, which does not include the name / value capture groups. The complete
        // set of capture groups includes a fixed value 0 group as the first element (see content below), and so we will
        // need to add 1 to the size. If metapattern support is in effect, then the capture group count is
        // determined by examining the metadata of the metapattern template that defines the tokens and capture group
        // counts.
        
        String groupcount = props.getProperty("groups.count"); // $NON-NLS-1$
        // Without groups.count or a metapattern, one capture group is assumed. groups.count wins
        // over the metapattern's count. A non-numeric value throws NumberFormatException out of
        // the constructor.
        int groups = 1;
        if (groupcount != null)
          groups = Integer.parseInt(groupcount);
        else if (meta_pattern != null)
          groups = meta_pattern._capture_groups;
        
        // Gather the content type qualifier which places a constraint on the response content type in order for this
        // detector to fire as a potential match. Content types should be provided as a regex pattern representing
        // eligible content types that might match. If this parameter is missing then the content type check will be
        // skipped.
        
        this._content_type_must_match = props.getProperty("content_type.pattern"); // $NON-NLS-1$
        
        // Find all of the capture groups' name and value pattern extraction restrictions. Each capture group has
        // independent name and value extraction patterns, which define the conditions under which the capture group is
        // qualified. 
        //
        // A capture group is qualified if its name pattern is null, or if its name pattern is not null and matches the
        // field's name, as well as its value pattern is null or the field's value matches the capture group's
        // designated value pattern.
        //
        // Index 0 is reserved to hold the full match pattern, which is only qualified if it has a name or value pattern.
        
        this._field_must_match = new Pattern[groups + 1][2];
        // Both arrays have groups + 1 slots so that capture group numbers can be used directly as
        // indexes, with slot 0 for the whole match.
        this._sticky_capture_groups = new boolean[groups + 1];
        for (int group = 0; group <= groups; group++)
          {
            this._field_must_match[group][0] = optionalPattern(props, "group" + group + ".name.pattern"); // $NON-NLS-1$ $NON-NLS-2$
            this._field_must_match[group][1] = optionalPattern(props, "group" + group + ".value.pattern"); // $NON-NLS-1$ $NON-NLS-2$
            
            // Gather an array of booleans representing the sticky status of each capture group
            
            String stickyValue = props.getProperty("group" + group + ".sticky"); // $NON-NLS-1$ $NON-NLS-2$
            this._sticky_capture_groups[group] = "true".equalsIgnoreCase(stickyValue); // $NON-NLS-1$
            // A group is sticky if either its property or the metapattern template marks it so.
            this._sticky_capture_groups[group] |= meta_pattern != null && group < meta_pattern._sticky_capture_groups.length && meta_pattern._sticky_capture_groups[group];
          }
        
        // Identify the field name and value location of the match in order to qualify the request name and value
        // field text
        
        this._name_qualifier = optionalInteger(props, "name-must-match"); // $NON-NLS-1$
        this._value_qualifier = optionalInteger(props, "value-must-match"); // $NON-NLS-1$
        // A negative qualifier means none is configured. A qualifier group is always forced
        // sticky, so it constrains matches and is never assigned. A value above groups.count
        // throws ArrayIndexOutOfBoundsException.
        if (this._name_qualifier >= 0)
          this._sticky_capture_groups[this._name_qualifier] |= true;
        if (this._value_qualifier >= 0)
          this._sticky_capture_groups[this._value_qualifier] |= true;
        
        // Load other parameters and dependencies
        
        this._equivalency_family_name = props.getProperty("equivalency.name.family"); // $NON-NLS-1$
        this._equivalency_family = context.getEquivalencyContext(this._equivalency_family_name);;
        
        // Load the source filter, and provide backwards compatibility with the legacy 'source.filter' key
        // for ASM rules that were created before the introduction of 'source-filter'.
        String source_filter_value = props.getProperty("source-filter"); //$NON-NLS-1$
        
        // When both keys are present, the newer source-filter key wins and the legacy key is
        // ignored silently.
        if (source_filter_value == null)
          {
            // Check for the legacy 'source.filter' key for backwards compatibility
            String legacy_source_filter = props.getProperty("source.filter"); //$NON-NLS-1$
            if (legacy_source_filter != null)
              {
                // Log a warning to alert developers about the deprecated key usage
                Debug.log.out("ASM: detection rule '" + getName() + "' uses the legacy 'source.filter' key; please migrate to 'source-filter'. " + "Value: " + legacy_source_filter); //$NON-NLS-1$
                source_filter_value = legacy_source_filter;
              }
          }
        
        // Without any filter key, the response content is searched.
        if (source_filter_value == null)
          this._source_filter = HttpMessageFilters.CONTENT;
        else
          this._source_filter = HttpMessageFilters.findFilter(source_filter_value);
        
        // Cache the list of decoders
        
        this._decodings = new HashSet<IVariableDecoder>(this._decoders);
      }
    
    /**
     * A regex assembled from a one-character-per-token metapattern, with its total capture count
     * and per-group sticky flags indexed like capture group numbers.
     */
    private static class MetaPattern
      {
        private String _pattern;
        private int _capture_groups;
        private boolean[] _sticky_capture_groups;
        
        /**
         * For example, pattern "(a)(b)" with group 2 sticky prints "(a)(b) -- 2 capture groups:
         * 001". The leading digit is slot 0, which is never set here.
         */
        public String toString()
          {
            String result = this._pattern;
            result += " -- " + _capture_groups + " capture groups: "; // $NON-NLS-1$ $NON-NLS-2$
            for (int i = 0; i < this._sticky_capture_groups.length; i++)
              result += _sticky_capture_groups[i] ? "1" : "0"; // $NON-NLS-1$ $NON-NLS-2$
            return result;
          }
      }

    private static final String TEMPLATES_FOLDER = "dfc_templates";
    
    private static void loadTemplate(Properties template, InputStream in) throws IOException
      {
        try
          {
            template.load(in);
          }
        finally
          {
            in.close();
          }
      }
    
    /**
     * Returns null when either property is missing or the template cannot be read. The constructor
     * then falls back to search.pattern. Each character of the metapattern is a token. In the
     * template, "capture.X" gives its group count, "sticky.X" marks it sticky, and "X" gives its
     * regex text.
     */
    private static MetaPattern assembleMetapattern(Properties props)
      {
        // Acqire the metapattern
        
        String metapattern = props.getProperty("search.metapattern"); // $NON-NLS-1$
        String template_location = props.getProperty("metapattern.template"); // $NON-NLS-1$
        if (metapattern == null || template_location == null)
          return null;
        
        // Acquire the template and set up the metapattern builder
        
        Properties template = new Properties();
        try
          {
            loadTemplate(template, new PreferenceFolder(TEMPLATES_FOLDER).getPreferenceFile(template_location).openSource());
          }
        catch (IOException e)
          {
            // A missing or unreadable template is treated like an absent metapattern, not as an
            // error.
            return null;
          }
        MetaPattern result = new MetaPattern();
        result._pattern = "";
        result._capture_groups = 0;
        
        // Acquire the number of capture groups
        
        for (int i = 0; i < metapattern.length(); i++)
          {
            String element = metapattern.substring(i, i + 1);
            String captures = template.getProperty("capture." + element); // $NON-NLS-1$
            if (captures != null)
              {
                // A non-numeric capture count throws NumberFormatException out of the constructor.
                result._capture_groups += Integer.parseInt(captures);
              }
          }
        
        // Acquire the sticky attributes of the capture groups
        
        result._sticky_capture_groups = new boolean[result._capture_groups + 1];
        // Numbering starts at 1 because group 0 is the whole match. For example, with "a_b",
        // capture.a=1, capture.b=1 and sticky.b set, the flags are [false, false, true].
        int capture_group = 1;
        for (int i = 0; i < metapattern.length(); i++)
          {
            String element = metapattern.substring(i, i + 1);
            
            // If this token is a capture group, then record its sticky attribute
            
            if (template.getProperty("capture." + element) != null) // $NON-NLS-1$
              {
                // This is a capture group. Determine whether the capture group is sticky
                
                if (template.getProperty("sticky." + element) != null) // $NON-NLS-1$
                  result._sticky_capture_groups[capture_group] = true;
                capture_group++;
              }
          }
        
        // Assemble the metapattern
        
        for (int i = 0; i < metapattern.length(); i++)
          {
            String element = metapattern.substring(i, i + 1);
            String template_value = template.getProperty(element);
            if (template_value == null)
              template_value = element;
            result._pattern += template_value;
          }
        return result;
      }
    
    /**
     * A null qualifier never disqualifies. The value field of a name/value pair is judged by the
     * pair's name. Any other child of a pair, and the pair itself, is always disqualified once a
     * name pattern is set.
     */
    private static boolean disqualifyByName(Pattern qualifier, FieldFacade field)
      {
        // Acquire the field's name and perform the disqualification
        
        if (qualifier == null)
          return false;
        String name = field.getDisplayName();
        FieldFacade parent = field.getParent();
        
        // A field that has a NameValueFieldFacade parent is disqualified unless it is the value field, in which case
        // it is qualified based on its parent's name. A NameValueFieldFacade itself is always disqualified.
        
        if (parent instanceof NameValueFieldFacade)
          {
            if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name))
              return true;
            name = ((NameValueFieldFacade) parent).getName().getStringValue();
          }
        else if (field instanceof NameValueFieldFacade)
          return true;
        return isDisqualified(qualifier, name);
      }
    
    /**
     * A null qualifier never disqualifies.
     */
    private static boolean disqualify(Pattern qualifier, String value)
      {
        // Apply the disqualifier if it is not null
        
        if (qualifier != null)
          if (isDisqualified(qualifier, value))
            return true;
        return false;
      }
    
    private static boolean isDisqualified(Pattern qualfier, String value)
      {
        // matches() requires the whole string to match the pattern, not just a substring.
        return !qualfier.matcher(value).matches();
      }
    
    private static class FieldQualifierData
      {
        // Name and value fields
        
        FieldFacade _name, _value;
        
        // String values of the name and value fields
        
        String _name_string, _value_string;
      }
    
    /**
     * Returns null when this field must be skipped. When no name or value qualifier is configured,
     * it returns data with every member null.
     */
    private FieldQualifierData getQualifierData(FieldFacade field)
      {
        FieldQualifierData qualifier_data = new FieldQualifierData();
        
        // If there is a name qualifier or there is a value qualifier, then the field(s) must be
        // contained in a NameValueFieldFacade with a separate name and value.
        
        if (field.getParent() instanceof NameValueFieldFacade)
          if (this._name_qualifier >= 0 || this._value_qualifier >= 0)
            {
              qualifier_data._name = ((NameValueFieldFacade) field.getParent()).getName();
              qualifier_data._value = ((NameValueFieldFacade) field.getParent()).getValue();
              
              // If either field is null then stop on this arm of the detection
              
              if (qualifier_data._name == null || qualifier_data._value == null)
                {
                  // Both are cleared so that the required-qualifier checks below return null.
                  qualifier_data._name = null;
                  qualifier_data._value = null;
                }
              else
                {
                  qualifier_data._name_string = qualifier_data._name.getStringValue();
                  qualifier_data._value_string = qualifier_data._value.getStringValue();
                }
              
              // If either capture group has no qualification then forget about it
              
              if (this._name_qualifier < 0)
                qualifier_data._name = null;
              if (this._value_qualifier < 0)
                qualifier_data._value = null;
            }
        
        // If the name or value is null but was required to match then bail out now
        
        if (this._name_qualifier >= 0)
          if (qualifier_data._name == null)
            return null;
        if (this._value_qualifier >= 0)
          if (qualifier_data._value == null)
            return null;
        
        // Check for similarity of the name and value fields with the name and value fields being tested. Do not
        // allow eligible name or value fields to be used as replacement text substitutions.
        
        if (this._name_qualifier >= 0)
          if (field.equals(qualifier_data._name))
            return null;
        if (this._value_qualifier >= 0)
          if (field.equals(qualifier_data._value))
            return null;
        return qualifier_data;
      }
    
    @Override
    public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
      {
        // If the content type does not match then ignore this HTTP transaction
        
        if (this._content_type_must_match != null)
          if (!TextContentConfigurationUtils.doesContentTypeMatch(this._content_type_must_match, source))
            return;
        
        // Acquire the field and the string value of the field
        
        FieldFacade field = fieldsource.getField();
        String value = field.getStringValue();
        
        // Check all of the field-based disqualifications against this field
        
        FieldQualifierData qualifier_data = getQualifierData(field);
        if (qualifier_data == null)
          return;
        
        // Apply the field constraints. For each capture group in the metapattern, determine if the group is still
        // eligible to continue using the request name and request value of the field.
        
        BitSet testgroups = new BitSet(this._field_must_match.length);
        // Group 0 is eligible only when it has at least one constraint. Every other group is
        // eligible when it has none, or when all of its constraints pass.
        for (int group = 0; group < this._field_must_match.length; group++)
          {
            Pattern[] group_match_constraints = this._field_must_match[group];
            boolean disqualified = disqualifyByName(group_match_constraints[0], field)
                    || disqualify(group_match_constraints[1], value);
            if (group == 0)
              disqualified |= group_match_constraints[0] == null && group_match_constraints[1] == null;
            testgroups.set(group, !disqualified);
          }
        // No group survived, so no match could yield an assignment.
        if (testgroups.isEmpty())
          return;
        
        // Now apply the match pattern to all matched capture group values. In order for this to work, we will have
        // to locate all possible matches of this pattern in the source text, and produce an independent match result
        // for each capture group combination within the matched pattern. Build an array of matched patterns representing
        // this structure.
        //
        // First compute a match on the text captured from the HTTP response by the configured source filter.
        
        HttpTransaction txn = source.getTransaction();
        // Null captured text is checked before caching, so no null ever enters the cache.
        if (this._source_filter.captureText(txn.getResponse()) == null)
          return;
        StickyCachedMatchResult cached_matches = null;
        // Matches are cached per transaction, so all fields tested against the same response share
        // one scan of the text. The map is guarded because it is shared by every call on this
        // detector.
        synchronized (this._cached_matches)
          {
            cached_matches = this._cached_matches.get(txn);
            if (cached_matches == null)
              {
                cached_matches = new StickyCachedMatchResult(this._search_pattern, this._sticky_capture_groups,
                        this._source_filter.captureText(txn.getResponse()), null);
                this._cached_matches.put(txn, cached_matches);
              }
          }
        
        // Now create the assignments. Each match will represent zero or more assignments.
        
        StickyCachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher();
        next_match: while (matcher.find())
          {
            // Build an array to hold the sticky data sources, if any
            
            DataSource[] stickies = new DataSource[this._sticky_capture_groups.length];
            FieldFacade[] sticky_fields = new FieldFacade[this._sticky_capture_groups.length];
            
            // Check for disqualifying sticky values
            
            for (int i = 0; i < this._sticky_capture_groups.length; i++)
              {
                if (this._sticky_capture_groups[i])
                  {
                    // If the sticky group has no value, then skip ahead to the next match
                    
                    if (matcher.group(i) == null)
                      continue next_match;
                    
                    // Compare the name and value fields of the sticky and the name and value fields of the reply
                    // text. Disqualify the sticky data if the name and value fields do not properly correspond.
                    // Note that this should work irrespective of whether or not the name and value fields actually
                    // contain sticky field data.
                    
                    if (i == this._name_qualifier && field.getParent() instanceof NameValueFieldFacade)
                      {
                        // Check the equivalency of the name values. If the name if different then disqualify, if the
                        // name is an exact match then transfer the source field's source directly, and if the name
                        // is only equivalent then use the match search result as a sticky source for the name.
                        
                        RegExExtractor.EquivalencyResult name_equivalency_result = RegExExtractor.equivalentIgnoreEncoding(
                                this._equivalency_family, matcher.group(this._name_qualifier), qualifier_data._name_string);
                        if (name_equivalency_result == RegExExtractor.EquivalencyResult.DIFFERENT)
                          continue next_match;
                        // EQUIVALENT names are pinned to the text found in the response. EQUAL
                        // names reuse the field's own current source.
                        if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUIVALENT)
                          stickies[this._name_qualifier] = new FixedValueSource(
                                  DataSourceInitializer.createAutomaticContext(), matcher.group(this._name_qualifier),
                                  source.getResponse().getSpecifiedTextCharsetName());
                        if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUAL)
                          stickies[this._name_qualifier] = qualifier_data._name.getCurrentSource(false);
                      }
                    else if (i == this._value_qualifier && field.getParent() instanceof NameValueFieldFacade)
                      {
                        // Check if the value fields have equivalent encodings. Determine the name-value equivalency
                        // and disqualify if the value fields are different.
                        
                        boolean value_equivalency_result = RegExExtractor.equalsIgnoreEncoding(
                                matcher.group(this._value_qualifier), qualifier_data._value_string);
                        if (!value_equivalency_result)
                          continue next_match;
                        
                        // The value group is bound to the value field's current source. A value qualifier at
                        // group 0 leaves its slot empty.
                        
                        if (this._value_qualifier > 0 && value_equivalency_result)
                          stickies[this._value_qualifier] = qualifier_data._value.getCurrentSource(false);
                      }
                    else
                      stickies[i] = new FixedValueSource(
                              DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), matcher.group(i),
                              source.getResponse().getSpecifiedTextCharsetName());
                  }
              }
            
            // Now create the assignments. Iterate over all sources whose full capture group set is qualified.
            
            int i = -1;
            // This walks the set bits of testgroups in ascending order, ending when nextSetBit
            // returns -1.
            while ((i = testgroups.nextSetBit(i + 1)) >= 0)
              {
                // If the capture has a quantified sticky relationship, then ignore it
                
                if (i < this._sticky_capture_groups.length && this._sticky_capture_groups[i])
                  continue;
                
                // Pick up the capture group data-source and check ahead to see if we will get an assignment
                
                String found = matcher.group(i);
                if (found == null)
                  continue;
                if (isHttpsUpgradeOnly(txn.getRequest().getFullURL(txn.isSecure()), found))
                  continue;
                Collection<EncodingMatch> encoding_options = getMatchOptions(found, field, source);
                if (encoding_options.isEmpty())
                  continue;
                AssignmentConfidence maxconf = getMaximumConfidence();
                
                // Build the assignment
                
                Assignment assignment;
                // For an Authorization Bearer value, only the token is compared, and a dedicated
                // assignment type is built.
                if (isBearerTokenAuthorizationHeader(field, value)) {
                    // Handle Bearer token special case.
                    assignment = new BearerTokenExtractionAssignment(source, this._search_pattern,
                            matcher.getIndex(), i, CollectionUtils.first(encoding_options), stickies, sticky_fields,
                            this._source_filter, this._custom_name);
                }
                else {
                    // Handle all other cases 
                    assignment = new StickyRegExExtractionAssignment(source, this._search_pattern,
                            matcher.getIndex(), i, CollectionUtils.first(encoding_options), stickies, sticky_fields,
                            this._source_filter, this._custom_name);
                }
                
                // Add the assignment to the collector
                
                collector.addAssignment(assignment, maxconf);
                // This return ends the search over all remaining matches, not just this one.
                if (!collector.willAcceptAssignments(maxconf))
                  return;
              }
          }
      }
    
    @Override
    public Set<String> getFieldEquivalencyFamilies()
      {
        if (this._equivalency_family_name == null)
          return Collections.emptySet();
        return Collections.singleton(this._equivalency_family_name);
      }
    
    private final Pattern _search_pattern;
    private final String _content_type_must_match;
    private final String _equivalency_family_name;
    private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
    private final int _name_qualifier, _value_qualifier;
    private final Pattern[][] _field_must_match;
    private final boolean[] _sticky_capture_groups;
    private final HttpMessageFilter _source_filter;
    private final TranslatableText _custom_name;
    private final Set<IVariableDecoder> _decodings;
    private final Map<HttpTransaction, StickyCachedMatchResult> _cached_matches = new HashMap<HttpTransaction, StickyCachedMatchResult>();
    
    /**
     * Returns true for an Authorization header containing a Bearer token.
     * <p>
     * Since the stored value of Authorization header includes "Authorization:" the leading "Authorization" keyword is allowed,
     * while # numbers before the Authorization header name are not allowed.
     * 
     * <ul>
     *   <li>True:  <code>Authorization: Bearer &lt;token&gt;</code></li>
     *   <li>True:  <code>Authorization:   bearer &lt;token&gt;</code></li>
     *   <li>True:  <code>Bearer &lt;token&gt;</code></li>
     *   <li>False: <code>#Authorization: Bearer &lt;token&gt;</code></li>
     *   <li>False: <code>Authentication: Bearer &lt;token&gt;</code></li>
     * </ul>
     * 
     * @param field A name/value pair field
     * @param value The full header value represents "Authorization: Bearer <token>"
     * @return true if the field represents an Authorization header with a bearer token, false otherwise
     */
    private static boolean isBearerTokenAuthorizationHeader(FieldFacade field, String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
              
        // Only check values, not names
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) {
            return false;
        }
        
        // NameValueFieldFacade has the header name in the parent. 
        FieldFacade parent = field.getParent();
        if (!(parent instanceof NameValueFieldFacade)) {
            return false;
        }
        
        NameValueFieldFacade nameValueParent = (NameValueFieldFacade)parent;
        FieldFacade nameField = nameValueParent.getName();
        if (nameField == null) {
            return false;
        }
        
        String headerName = nameField.getStringValue();
        if (!"Authorization".equalsIgnoreCase(headerName)) {
            return false;
        }
        
        // Check value in detail
        String normalizedValue = value.trim().toLowerCase();
        
        // Check for direct "bearer " prefix
        if (normalizedValue.startsWith("bearer ")) {
            return true;
        }
        
        // Check for "authorization: bearer " prefix
        if (normalizedValue.startsWith("authorization:")) {
            String headerContent = normalizedValue.substring(14).trim(); // 14 = "authorization:".length()
            if (headerContent.startsWith("bearer ")) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override 
    protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, FieldFacade field, AssignmentSource assignmentsrc)
    {
        String fieldValue = field.getStringValue();
        
        // Check for bearer token special case
        if (isBearerTokenAuthorizationHeader(field, fieldValue)) {
            // isBearerTokenAuthorizationHeader guarantees a "bearer " prefix after this trimming,
            // so substring(7) cannot fail. For example, "Authorization: Bearer abc" leaves "abc".
            String normalizedValue = fieldValue.trim();
            if (normalizedValue.toLowerCase().startsWith("authorization:"))
                normalizedValue = normalizedValue.substring(14).trim();  // Remove "Authorization:"
            normalizedValue = normalizedValue.substring(7).trim();  // Remove "Bearer "
            // The token must equal the capture exactly. It is offered with the null decoder and
            // without overriding field encoding.
            if (normalizedValue.equals(captured.toString())) {
                return Collections.singletonList(new EncodingMatch(IVariableDecoder.NULL_DECODER, false));
            }
            else {
                return Collections.emptyList();
            }
        }
        else {
            return super.getMatchOptions(captured, field, assignmentsrc);
        }
    }

    /**
     * Returns true if {@code locationUrl} is only an HTTP→HTTPS upgrade (same host/path/query) of {@code requestUrl}.
     */
    private static boolean isHttpsUpgradeOnly(String requestUrl, String locationUrl) {
        if (requestUrl == null || locationUrl == null) return false;
        try {
            URI req = new URI(requestUrl);
            URI loc = new URI(locationUrl);
        
            // 1) HTTP -> HTTPS
            if (!"http".equalsIgnoreCase(req.getScheme())) return false;
            if (!"https".equalsIgnoreCase(loc.getScheme())) return false;
        
            // 2) handle default + explicit ports safely
            boolean reqPort80 = (req.getPort() == -1 || req.getPort() == HttpConstants.DEFAULT_PORT);
            boolean locPort443 = (loc.getPort() == -1 || loc.getPort() == HttpConstants.DEFAULT_SSL_PORT);
            if (!reqPort80 || !locPort443) return false;
        
            // 3) host must match case-insensitively without NPE
            String reqHost = req.getHost() != null ? req.getHost() : "";
            String locHost = loc.getHost() != null ? loc.getHost() : "";
            if (!reqHost.equalsIgnoreCase(locHost)) return false;
        
            // 4) path: compare decoded path, treat null/empty as "/"
            String reqPath = (req.getPath() == null || req.getPath().isEmpty()) ? "/" : req.getPath();
            String locPath = (loc.getPath() == null || loc.getPath().isEmpty()) ? "/" : loc.getPath();
            if (!reqPath.equals(locPath)) return false;
        
            // 5) query must match exactly
            return Objects.equals(req.getQuery(), loc.getQuery());
        }
        catch (Exception e) {
            return false;
        }
    }
  }
