/*
 * Proposes assignments that pull a field's value out of an HTTP response with one regular
 * expression whose capture groups are either "sticky" or candidates. A sticky group must hold
 * fixed or field-linked text for a match to count, and every other group is a possible source of
 * the field's value. The constructor reads the pattern, per-group name and value constraints and
 * sticky flags from properties, and can first expand a one-character-per-element metapattern
 * through a template file. findAssignments picks which groups a field may fill, scans the response
 * text once per transaction through a shared cache, and binds sticky groups to data sources for
 * each match. It then reports one StickyRegExExtractionAssignment per candidate group whose text
 * encodes the field's value.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableText;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.encoding.IVariableDecoder;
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
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class StickyRegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector
   {
   private static final String TEMPLATES_FOLDER = "dfc_templates";

   /**
    * Accepts the full class name exactly, or the short alias in any letter case.
    */
   public static boolean isDetectorType(String detector)
      {
      return "StickyRegExAssignmentDetector".equals(detector)
             || "sread".equalsIgnoreCase(detector);

      }

   public StickyRegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context)
      {
      super(props);
      // A metapattern supplies both the pattern and the default group count, but only when both of
      // its properties are set and its template loads; otherwise search.pattern is used.
      MetaPattern meta_pattern = assembleMetapattern(props);

      String search = null;
      if(meta_pattern != null) {
         search = meta_pattern._pattern;
         }

      if(search == null) {
         search = props.getProperty("search.pattern");
         }

      if(search == null) {
         throw new IllegalArgumentException("The parameter search.pattern is required");
         }

      _search_pattern = Pattern.compile(search);
      
      // Records the effective pattern, which may have been expanded from the metapattern, back
      // into the caller's properties under search.pattern.test.
      props.setProperty("search.pattern.test", search);

      if(props.getProperty("custom-name") != null) {
         _custom_name = TranslatableText.parse(props.getProperty("custom-name"));
         }
      else {
         _custom_name = null;
         }

      String groupcount = props.getProperty("groups.count");

      // The group count comes from groups.count if set, else from the metapattern, else defaults
      // to 1; a non-numeric groups.count throws NumberFormatException.
      int groups = 1;
      
      if(groupcount != null) {
         groups = Integer.parseInt(groupcount);
         }
      
      else if(meta_pattern != null)
         {
         groups = meta_pattern._capture_groups;
         }
      
      _content_type_must_match = props.getProperty("content_type.pattern");
      
      // Arrays get one slot more than the group count because index 0 is the whole match. With
      // groups.count=2, indices 0, 1 and 2 each get a name pattern in slot [0], a value pattern in
      // slot [1] and a sticky flag.
      _field_must_match = new Pattern[groups + 1][2];
      
      _sticky_capture_groups  =  new boolean[groups + 1];
      
      for(int group = 0; group <= groups; group++)
         {
         _field_must_match[group][0] = optionalPattern(props, "group" + group + ".name.pattern");
         _field_must_match[group][1] = optionalPattern(props, "group" + group + ".value.pattern");
         
         _sticky_capture_groups[group]  =  props.getProperty("group" + group + ".sticky") != null;
         
         // A group is sticky if its groupN.sticky property is present with any value, or if the
         // metapattern marked it; the length check covers metapatterns with fewer groups than
         // groups.count.
         _sticky_capture_groups[group] |= meta_pattern != null && group < meta_pattern._sticky_capture_groups.length && meta_pattern._sticky_capture_groups[group];
         }

      _name_qualifier                    = optionalInteger(props, "name-must-match");
      _value_qualifier                   = optionalInteger(props, "value-must-match");

      // Groups named by name-must-match and value-must-match are forced sticky, so they act as
      // qualifiers against the field's name-value pair instead of as value candidates. A negative
      // qualifier means none, as every use tests for >= 0.
      if(_name_qualifier >= 0) {
         _sticky_capture_groups[_name_qualifier] |= true;
         }

      if(_value_qualifier >= 0) {
         _sticky_capture_groups[_value_qualifier] |= true;
         }

      _equivalency_family_name           = props.getProperty("equivalency.name.family");

      _equivalency_family = context.getEquivalencyContext(_equivalency_family_name);
      
      // Without source-filter, the response content is searched.
      if(props.getProperty("source-filter") == null) {
         _source_filter = HttpMessageFilters.CONTENT;
         }
      else
         {
         _source_filter = HttpMessageFilters.findFilter(props.getProperty("source-filter"));
         }

      _decodings  =  new HashSet<IVariableDecoder>(_decoders);
      }

   /**
    * Result of expanding a metapattern: the final regex, the total number of capture groups, and
    * sticky flags indexed from 1, with slot 0 standing for the whole match.
    */
   private static class MetaPattern
      {
      private String _pattern;
      
      private int _capture_groups;
      
      private boolean[] _sticky_capture_groups;

      @Override
      public String toString()
         {
         String result = _pattern;
         
         result += " -- " + _capture_groups + " capture groups: ";
         
         for(int index = 0; index < _sticky_capture_groups.length; index++) {
            result += _sticky_capture_groups[index] ? "1" : "0";
            }
         
         return result;
         }
      }
   
   /**
    * Returns null when either property is missing or the template cannot be read, and the
    * constructor then falls back to search.pattern. Each character of the metapattern is one
    * element looked up in the template: capture.X gives how many groups X adds, sticky.X marks it
    * sticky, and X itself maps to its regex text.
    */
   private static MetaPattern assembleMetapattern(Properties props)
      {
      String metapattern = props.getProperty("search.metapattern");
      String template_location = props.getProperty("metapattern.template");

      if(metapattern == null || template_location == null) {
         return null;
         }

      Properties template = new Properties();
      
      try {
         InputStream in = new PreferenceFolder(TEMPLATES_FOLDER).getPreferenceFile(template_location).openSource();
         try {
            template.load(in);
            }
         finally {
            in.close();
            }
         }
      catch(IOException e) {
         return null;
         }

      MetaPattern result = new MetaPattern();
      
      result._pattern = "";
      result._capture_groups = 0;
      
      // The first pass totals the group counts; for metapattern "ab" with capture.a=1 and
      // capture.b=2 the total is 3, so the sticky array gets 4 slots.
      for(int index = 0; index < metapattern.length(); index++) {
         
         String element = metapattern.substring(index, index + 1);
         
         String captures = template.getProperty("capture." + element);
         
         if(captures == null) {
            continue;
            }
         
         int group_count = Integer.parseInt(captures);
         
         result._capture_groups += group_count;
         }

      result._sticky_capture_groups = new boolean[result._capture_groups + 1];
      
      // The second pass advances the sticky index by one for each capturing element and flags that
      // index when sticky.X is present; in the example above, setting sticky.b marks index 2.
      int capture_group = 1;
      
      for(int index = 0; index < metapattern.length(); index++) {
         
         String element = metapattern.substring(index, index + 1);
         
         if(template.getProperty("capture." + element) == null) {
            continue;
            }
         
         if(template.getProperty("sticky." + element) != null) {
            result._sticky_capture_groups[capture_group] = true;
            }
         
         ++capture_group;
         }
      
      // The third pass builds the regex: each element is replaced by its template text, and an
      // element with no entry is kept as a literal character.
      for(int index = 0; index < metapattern.length(); index++) {
         
         String element = metapattern.substring(index, index + 1);
         
         String template_value = template.getProperty(element);
         
         if(template_value == null) {
            template_value = element;
            }
         
         result._pattern += template_value;
         }

      Debug.log.out("Metapattern built: " + result.toString());
      
      return result;
      }
   
   /**
    * Returns true when the field fails the name constraint; a null pattern never disqualifies. For
    * the value child of a name-value pair, the pair's name is tested, while any other child, or
    * the pair itself, is rejected whenever a constraint exists.
    */
   private static boolean disqualifyByName(Pattern qualifier, FieldFacade field)
      {
      if(qualifier == null) {
         return false;
         }
      
      String name = field.getDisplayName();
      
      FieldFacade parent = field.getParent();
      
      if(parent instanceof NameValueFieldFacade)
         {
         if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
            return true;
            }
         
         name   =  ((NameValueFieldFacade) parent).getName().getStringValue();
         }
      else if(field instanceof NameValueFieldFacade) {
         return true;
         }
      
      return isDisqualified(qualifier, name);
      }
   
   private static boolean disqualify(Pattern qualifier, String value)
      {
      return qualifier != null && isDisqualified(qualifier, value);
      }
   
   /**
    * Uses a full-string match, so a pattern that only matches part of the value still disqualifies
    * it.
    */
   private static boolean isDisqualified(Pattern qualfier, String value)
      {
      return !qualfier.matcher(value).matches();
      }
   
   private static class FieldQualifierData
      {
      FieldFacade _name;
      FieldFacade _value;
      
      String _name_string;
      String _value_string;
      }
   
   /**
    * Collects the name and value fields of the field's enclosing name-value pair when a qualifier
    * is configured. Returns null to skip the field when a configured qualifier has no counterpart,
    * or when the field is itself that name or value field, so a field is never qualified by
    * itself. With no qualifiers configured, it returns an empty, non-null object.
    */
   private FieldQualifierData getQualifierData(FieldFacade field)
      {
      FieldQualifierData qualifier_data = new FieldQualifierData();
      
      if(field.getParent() instanceof NameValueFieldFacade && (_name_qualifier >= 0 || _value_qualifier >= 0))
         {
         qualifier_data._name = ((NameValueFieldFacade) field.getParent()).getName();
         qualifier_data._value = ((NameValueFieldFacade) field.getParent()).getValue();
         
         if(qualifier_data._name == null || qualifier_data._value == null) {
            // A pair missing either half is treated as having neither, which triggers the null
            // returns below for any configured qualifier.
            qualifier_data._name = qualifier_data._value = null;
            }
         else
            {
            qualifier_data._name_string  =  qualifier_data._name.getStringValue();
            qualifier_data._value_string =  qualifier_data._value.getStringValue();
            }

         // Unconfigured qualifiers are cleared so the later checks apply only to configured ones;
         // the captured strings stay for comparison.
         if(_name_qualifier < 0) {
            qualifier_data._name = null;
            }

         if(_value_qualifier < 0) {
            qualifier_data._value = null;
            }
         }
      
      
      if(_name_qualifier >= 0 && qualifier_data._name == null) {
         return null;
         }
      
      if(_value_qualifier >= 0 && qualifier_data._value == null) {
         return null;
         }

      if(_name_qualifier >= 0 &&  field.equals(qualifier_data._name)) {
         return null;
         }
      
      if(_value_qualifier >= 0 &&  field.equals(qualifier_data._value))  {
         return null;
         }
      
      return qualifier_data;
      }
   
   @Override
   public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
      {
      // The content-type gate and the qualifier check run before any regex work.
      if(_content_type_must_match != null && !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source)) {
         return;
         }
      
      FieldFacade  field   =  fieldsource.getField();
      String       value   =  field.getStringValue();
      
      FieldQualifierData qualifier_data = getQualifierData(field);
      
      if(qualifier_data == null) {
         return;
         }
      
      // Bit N set means group N may hold this field's value, and a group is ruled out when its
      // name or value pattern fails. For example, with groups.count=2 and no patterns, bits 1 and
      // 2 are set.
      BitSet testgroups = new BitSet(_field_must_match.length);

      for(int group = 0; group < _field_must_match.length; group++)
         {
         Pattern group_match_constraints[]  =  _field_must_match[group];

         boolean disqualified = disqualifyByName(group_match_constraints[0], field) || disqualify(group_match_constraints[1], value);
         
         // Group 0, the whole match, is tested only when at least one constraint is configured for
         // it.
         if(group == 0) 
            {
            disqualified |= group_match_constraints[0] == null && group_match_constraints[1] == null;
            }
         
         testgroups.set(group, !disqualified);
         }
      
      if(testgroups.isEmpty()) {
         return;
         }
      
      HttpTransaction txn = source.getTransaction();
      
      if(_source_filter.captureText(txn.getResponse()) == null) {
         return;
         }
      
      StickyCachedMatchResult cached_matches = null;
      
      // Matches are computed once per transaction and shared by every field checked against it.
      // The lock covers both lookup and insert, so concurrent callers share one entry, and entries
      // stay for the detector's lifetime.
      synchronized(_cached_matches)
         {
         cached_matches = _cached_matches.get(txn); 
         
         if(cached_matches == null)
            {
            
            cached_matches = new StickyCachedMatchResult(_search_pattern, _sticky_capture_groups, _source_filter.captureText(txn.getResponse()), null);
            _cached_matches.put(txn, cached_matches);
            
            }
         }
         
      StickyCachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher();
         
       While_loop :
       while(matcher.find())
         {
         // For all the sticky capture groups, see if we can find
         // the matching sticky groups from this field.
         // If we can not, continue.
         
         DataSource[] stickies = new DataSource[_sticky_capture_groups.length];
         FieldFacade[] sticky_fields = new FieldFacade[_sticky_capture_groups.length];
         
         // Every sticky group must have captured text, or the whole match is skipped. Each one is
         // bound to a data source that the assignment uses to require that text during playback.
         for(int i = 0; i < _sticky_capture_groups.length; i++)
            {
            if(_sticky_capture_groups[i])
               {
               if(matcher.group(i) == null) {
                  continue While_loop;
                  }
               
               // For the name qualifier, DIFFERENT rejects the match, EQUIVALENT binds the
               // captured text as a fixed value, and EQUAL links to the name field's own current
               // source.
               if(i == _name_qualifier && field.getParent() instanceof NameValueFieldFacade)
                  {
                  RegExExtractor.EquivalencyResult name_equivalency_result = RegExExtractor.equivalentIgnoreEncoding(_equivalency_family, matcher.group(_name_qualifier), qualifier_data._name_string);
                  
                  if(name_equivalency_result == RegExExtractor.EquivalencyResult.DIFFERENT) {
                     continue While_loop;
                     }
                  else if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUIVALENT) {
                     stickies[_name_qualifier] = new FixedValueSource<String>(DataSourceInitializer.createAutomaticContext(), matcher.group(_name_qualifier), source.getResponse().getSpecifiedTextCharsetName());
                     }

                  if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUAL) {
                     stickies[_name_qualifier] = qualifier_data._name.getCurrentSource(false);
                     }
                  }
               else if(i == _value_qualifier && field.getParent() instanceof NameValueFieldFacade)
                  {
                  // The value qualifier must equal the pair's value ignoring encoding; a matching
                  // value links to the value field's current source, except at group 0, which
                  // stays unbound.
                  boolean value_equivalency_result = RegExExtractor.equalsIgnoreEncoding(matcher.group(_value_qualifier), qualifier_data._value_string);
                  
                  if(!value_equivalency_result) {
                     continue While_loop;
                     }

                  if(_value_qualifier > 0 && value_equivalency_result) {
                     stickies[_value_qualifier] = qualifier_data._value.getCurrentSource(false);
                     }

                  }
               else
                  {
                  // Other sticky groups, and qualifier groups when the field is not inside a
                  // name-value pair, are fixed to the text captured now, in the response's
                  // declared charset.
                  stickies[i] = new FixedValueSource<String>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), matcher.group(i), source.getResponse().getSpecifiedTextCharsetName());
                  }
               }
            }
         
         int group = -1;

 // Walks set bits in ascending order; starting group at -1 makes the first call scan from 0.
 Inner_loop:
         while((group = testgroups.nextSetBit(group + 1)) >= 0)
            {
            // Sticky groups are skipped because their captures are qualifiers, not value
            // candidates.
            if(_sticky_capture_groups.length < group || !_sticky_capture_groups[group])
               {
                  
               String found = matcher.group(group);
               
               if(found == null) {
                  continue Inner_loop;
                  }
               
               // An empty option list means the captured text is no known encoding of the field's
               // value; only the first option is used.
               Collection<EncodingMatch> encoding_options = getMatchOptions(found, field, source);
               
               if(encoding_options.isEmpty()) {
                  continue Inner_loop;
                  }
               
               AssignmentConfidence maxconf = getMaximumConfidence();
               collector.addAssignment(new StickyRegExExtractionAssignment(source, _search_pattern, matcher.getIndex(), group, CollectionUtils.first(encoding_options), stickies, sticky_fields, _source_filter, _custom_name), maxconf);
                  
               // Stops the whole search once the collector refuses further assignments at this
               // confidence.
               if(!collector.willAcceptAssignments(maxconf))
                  {
                  return;
                  }
               }
            }
         }
      }

   /**
    * Reports the configured equivalency family, or an empty set when none is configured.
    */
   @Override
   public Set<String> getFieldEquivalencyFamilies()
      {
      if(_equivalency_family_name == null) {
         return Collections.emptySet();
         }

      return Collections.singleton(_equivalency_family_name);
      }
   
   private final Pattern              _search_pattern;
   private final String               _content_type_must_match;
   private final Pattern              _field_must_match[][];
   private final String               _equivalency_family_name;
   private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
   private final int                  _name_qualifier;
   private final int                  _value_qualifier;
   private final boolean[]            _sticky_capture_groups;
   private final HttpMessageFilter    _source_filter;
   private final TranslatableText     _custom_name;

   private final Map<HttpTransaction, StickyCachedMatchResult> _cached_matches  =  new HashMap<HttpTransaction, StickyCachedMatchResult>();
   private final Set<IVariableDecoder> _decodings;
   }
