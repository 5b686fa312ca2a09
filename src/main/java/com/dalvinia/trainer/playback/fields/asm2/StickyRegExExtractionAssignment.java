/*
 * Records one chosen regex match and capture group of a response, plus the fixed sources of the
 * group's sticky sibling groups, and later turns them into a RegExExtractor. The detector passes
 * in the match index, the target group and the per-group sticky sources. createExtractor binds the
 * variable name to the target group, binds each sticky source to its own group, and places this
 * parameter set at the recorded match. equals and the cached hash compare every recorded value
 * except the custom name.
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
    public StickyRegExExtractionAssignment(AssignmentSource source, Pattern search_pattern, int matches, int group,
            EncodableDetectorBase.EncodingMatch decoder, DataSource[] stickies_data_sources, FieldFacade[] sticky_fields,
            HttpMessageFilter source_filter, TranslatableText custom_name)
      {
        super(source);
        this._search_pattern = search_pattern;
        this._match_index = matches;
        this._group_index = group;
        this._decoder = decoder;
        // Both arrays are cloned, a shallow array copy, so later writes by the caller into its
        // arrays do not change this assignment's equality or hash.
        this._sticky_fields = sticky_fields.clone();
        this._sticky_data_sources = stickies_data_sources.clone();
        this._source_filter = source_filter;
        this._custom_name = custom_name;
        // This must stay the last step: the hash is computed once from the fields set above and
        // returned by hashCode from then on.
        this._hash_code = calculateHashCode();
      }
    
    public Set<FieldFacade> getDependancies()
      {
        LinkedHashSet<FieldFacade> result = new LinkedHashSet<FieldFacade>();
        // The superclass dependencies come first, and each sticky field follows in group order;
        // the LinkedHashSet keeps that order and drops duplicates.
        result.addAll(super.getDependancies());
        for (FieldFacade ff : this._sticky_fields)
          result.add(ff);
        return result;
      }
    
    @Override
    protected HttpExtractor createExtractor(String varname)
      {
        // Create the data sources
        
        RegExExtractor.CaptureParameter[] parameters = new RegExExtractor.CaptureParameter[Math.max(this._group_index, //
                this._sticky_data_sources.length) + 1];
        parameters[this._group_index] = new RegExExtractor.CaptureParameter(varname);
        // Sticky parameters are written after the target one, so a sticky source at the target's
        // index would replace it. Indexes with neither stay null.
        for (int i = 0; i < this._sticky_data_sources.length; i++)
          if (this._sticky_data_sources[i] != null)
            parameters[i] = new RegExExtractor.CaptureParameter("*ignored", this._sticky_data_sources[i]);
        
        // Build the list of match parameters
        
        List<List<RegExExtractor.CaptureParameter>> match_list = new SparseArrayList<List<RegExExtractor.CaptureParameter>>(this._match_index);
        // The match index is 1-based here: match 2 goes to list position 1, and earlier matches
        // get no parameters.
        match_list.set(this._match_index - 1, Arrays.asList(parameters));
        return new RegExExtractor(this._search_pattern, match_list, this._decoder._decoder, this._source_filter,
                this._custom_name);
      }
    
    @Override
    protected boolean isValuePreEncoded()
      {
        return this._decoder._override_field_encoding;
      }
    
    @Override
    public boolean equals(Object obj)
      {
        if (this == obj)
          return true;
        // The cast below is reached only after super.equals has accepted obj.
        if (!super.equals(obj))
          return false;
        StickyRegExExtractionAssignment that = (StickyRegExExtractionAssignment) obj;
        boolean result = this._search_pattern.equals(that._search_pattern)
                && this._match_index == that._match_index
                && this._group_index == that._group_index
                && this._decoder.equals(that._decoder)
                && Arrays.deepEquals(this._sticky_fields, that._sticky_fields)
                && Arrays.deepEquals(this._sticky_data_sources, that._sticky_data_sources)
                && this._source_filter.equals(that._source_filter);
        return result;
      }
    
    @Override
    public int hashCode()
      {
        return this._hash_code;
      }
    
    public int calculateHashCode()
      {
        return (super.hashCode() ^ this._search_pattern.hashCode() ^ this._decoder.hashCode())
                + Integer.rotateLeft(this._match_index, 8) + this._group_index + Arrays.deepHashCode(this._sticky_data_sources)
                + Arrays.deepHashCode(this._sticky_fields);
      }
    
    private final int _hash_code;
    private final Pattern _search_pattern;
    private final int _match_index, _group_index;
    private final FieldFacade[] _sticky_fields;
    private final DataSource[] _sticky_data_sources;
    private final EncodableDetectorBase.EncodingMatch _decoder;
    private final HttpMessageFilter _source_filter;
    private final TranslatableText _custom_name;
  }
