/*
 * Builds a delimited assignment whose extractor finds the value between a byte prefix and a byte
 * suffix in the message content. The search is always on the content filter, and match count and
 * decoder come from the superclass. Equality and hash add the two delimiters to the superclass's
 * checks, while the detector name is kept for callers but compared nowhere.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;

import java.util.Arrays;

public class StringDelimitedAssignment extends DelimitedAssignment
  {
    StringDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, String detector_name,
            byte[] prefix, byte[] suffix, int prefix_match_count, EncodableDetectorBase.EncodingMatch encoding_spec)
      {
        super(source, valueadapter, prefix_match_count, encoding_spec);
        this._detector_name = detector_name;
        this._prefix = prefix;
        this._suffix = suffix;
      }
    
    @Override
    protected HttpExtractor createExtractor(String varname)
      {
        return new StringDelimitedExtractor(this._prefix, this._suffix, this._match_count, this._encoding_spec._decoder,
                varname, HttpMessageFilters.CONTENT);
      }
    
    @Override
    public boolean equals(Object obj)
      {
        if (this == obj)
          return true;
        if (!super.equals(obj))
          return false;
        StringDelimitedAssignment that = (StringDelimitedAssignment) obj;
        // Arrays.equals compares the delimiter bytes by content, not by array identity.
        if (!Arrays.equals(this._prefix, that._prefix) || !Arrays.equals(this._suffix, that._suffix))
          return false;
        return true;
      }
    
    @Override
    public int hashCode()
      {
        // Rotating the prefix hash stops equal prefix and suffix hashes from cancelling each other
        // out in the XOR.
        return super.hashCode() ^ Integer.rotateLeft(Arrays.hashCode(this._prefix), 16) ^ Arrays.hashCode(this._suffix);
      }
    
    protected final byte[] _prefix, _suffix;
    public final String _detector_name;
  }
