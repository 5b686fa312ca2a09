/*
 * Assignment for a value found between a fixed byte prefix and suffix in the response content,
 * with the match count and encoding kept by the base class. It builds a StringDelimitedExtractor
 * over the content and extends equality and hashing with the prefix and suffix bytes.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;

import java.util.Arrays;

public class StringDelimitedAssignment extends DelimitedAssignment
   {
   StringDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, String detector_name, byte[] prefix, byte[] suffix, int prefix_match_count, EncodableDetectorBase.EncodingMatch encoding_spec)
      {
      super(source, valueadapter, prefix_match_count, encoding_spec);

      _detector_name = detector_name;
      _prefix = prefix;
      _suffix = suffix;
      }

   @Override
   protected HttpExtractor createExtractor(String varname)
      {
      return new StringDelimitedExtractor(_prefix, _suffix, _match_count, _encoding_spec._decoder, varname, HttpMessageFilters.CONTENT);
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
      
      StringDelimitedAssignment that = (StringDelimitedAssignment)obj;

      // Compares byte content rather than array identity; _detector_name does not affect equality.
      boolean result = Arrays.equals(_prefix, that._prefix)
                       && Arrays.equals(_suffix, that._suffix);
      
      return result;
      }

   @Override
   public int hashCode()
      {
      // Rotating the prefix hash keeps a swapped prefix and suffix from producing the same hash.
      return super.hashCode()
             ^ Integer.rotateLeft(Arrays.hashCode(_prefix), 16)
             ^ Arrays.hashCode(_suffix);
      }

   protected final byte[] _prefix;
   protected final byte[] _suffix;

   public final String _detector_name;
   }
