/*
 * Describes one regex extraction found by StickyRegExAssignmentDetector: which match of the search
 * pattern and which capture group hold the field value, plus the data sources that sticky groups
 * must equal. createExtractor turns this into a RegExExtractor that writes that group into the
 * playback variable. Equality and a hash fixed at construction let duplicate findings be
 * recognised.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.SparseArrayList;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class StickyRegExExtractionAssignment extends SingleExtractorAssignment
   {
   public StickyRegExExtractionAssignment(AssignmentSource source, Pattern search_pattern, int matches, int group, EncodableDetectorBase.EncodingMatch decoder, DataSource[] stickies_data_sources, FieldFacade[] sticky_fields, HttpMessageFilter source_filter, TranslatableText custom_name)
      {
      super(source);
      
      _search_pattern = search_pattern;
      _match_index    = matches;
      _group_index    = group;
      _decoder        = decoder;
      // Copies the arrays so that later writes by the caller cannot change this assignment or its
      // cached hash.
      _sticky_fields  = sticky_fields.clone();
      _sticky_data_sources  = stickies_data_sources.clone();
      _source_filter  =  source_filter;
      _custom_name    =  custom_name;
      
      
      // The hash is computed once from fields that are all final.
      _hash_code   =  calculateHashCode();
      }

   
   /**
    * Adds the sticky fields to the inherited dependencies; the LinkedHashSet drops duplicates and
    * keeps insertion order.
    */
   @Override
   public Set<FieldFacade> getDependancies()
      {
      LinkedHashSet<FieldFacade> result = new LinkedHashSet<FieldFacade>();
      
      result.addAll(super.getDependancies());
      
      for(FieldFacade ff : _sticky_fields) {
         result.add(ff);
         }
      
      return result;
      }


   @Override
   protected HttpExtractor createExtractor(String varname)
      {
      
      // Sized to hold both the value group and every sticky slot: with group 2 and three sticky
      // slots the array has 4 entries, and unused slots stay null.
      RegExExtractor.CaptureParameter parameters[]  =  new RegExExtractor.CaptureParameter[Math.max(_group_index, _sticky_data_sources.length) + 1];
      
      parameters[_group_index] = new RegExExtractor.CaptureParameter(varname);
      
      for(int i = 0; i < _sticky_data_sources.length; i++)
         {
         if(_sticky_data_sources[i] == null) {
            continue;
            }
         
         // Sticky groups are bound to their data source under the name *ignored instead of being
         // written to the variable. The value group is never sticky in the detector, so its slot
         // is not overwritten.
         parameters[i] = new RegExExtractor.CaptureParameter("*ignored", _sticky_data_sources[i]);
         }
      
      // Only the target match gets parameters, with _match_index treated as 1-based: index 3 gives
      // a list of size 3 with entry 2 filled.
      List<List<RegExExtractor.CaptureParameter>> match_list  =  new SparseArrayList<List<RegExExtractor.CaptureParameter>>(_match_index);
      match_list.set(_match_index - 1, Arrays.asList(parameters));
      
      return new RegExExtractor(_search_pattern, match_list, _decoder._decoder, _source_filter, _custom_name);
      }

   @Override
   protected boolean isValuePreEncoded()
      {
      // Reports whether the chosen encoding replaces the field's own encoding.
      return _decoder._override_field_encoding;
      }

   
   @Override
   public boolean equals(Object obj)
      {
      if(this == obj) {
         return true;
         }
      
      if(!super.equals(obj)) {
         return false;
         }

      StickyRegExExtractionAssignment that = (StickyRegExExtractionAssignment)obj;
      
      // _custom_name is not part of equality.
      boolean result = _search_pattern.equals(that._search_pattern)
                       && _match_index == that._match_index
                       && _group_index == that._group_index
                       && _decoder.equals(that._decoder)
                       && Arrays.deepEquals(_sticky_fields, that._sticky_fields)
                       && Arrays.deepEquals(_sticky_data_sources, that._sticky_data_sources)
                       && _source_filter.equals(that._source_filter);
      return result;
      }

   private final int _hash_code;
   
   @Override
   public int hashCode()
      {
      return _hash_code;
      }

   public int calculateHashCode()
      {
      
      return (super.hashCode()
              ^ _search_pattern.hashCode()
              ^ _decoder.hashCode())
             + Integer.rotateLeft(_match_index, 8)
             + _group_index
             + Arrays.deepHashCode(_sticky_data_sources) + Arrays.deepHashCode(_sticky_fields);
      }

   private final Pattern _search_pattern;
   private final int _match_index;
   private final int _group_index;
   private final FieldFacade[] _sticky_fields;
   private final DataSource[] _sticky_data_sources;
   private final EncodableDetectorBase.EncodingMatch _decoder;
   private final HttpMessageFilter _source_filter;
   private final TranslatableText _custom_name;
   }
