/*
 * Stands for a value found between a fixed byte prefix and suffix in a response, and builds a
 * StringDelimitedExtractor from those delimiters plus the match count and decoder kept by the
 * DelimitedAssignment base. equals and hashCode add the delimiters to the base comparison;
 * _detector_name is stored but not compared.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;

import java.util.Arrays;

/**
 * Adapter to {@link com.dalvinia.net.http.extractor.StringDelimitedExtractor}
 */
public class StringDelimitedAssignment extends DelimitedAssignment {

    StringDelimitedAssignment(AssignmentSource txn,
                              DataSourceValueAdapter stringValue,
                              String detector_name,
                              byte[] prefix,
                              byte[] suffix,
                              int match_count,
                              IVariableDecoder decoder) {
      super(txn, stringValue, match_count, decoder);
      _detector_name = detector_name;
      _prefix = prefix;
      _suffix = suffix;
    }

  @Override
  protected HttpExtractor createExtractor(String value) {

    return new StringDelimitedExtractor(_prefix, _suffix, _match_count, _decoder, value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!super.equals(o)) return false;

    StringDelimitedAssignment that = (StringDelimitedAssignment) o;

    // Delimiters are compared by content, so separate arrays holding the same bytes count as
    // equal.
    return Arrays.equals(_prefix, that._prefix) &&
            Arrays.equals(_suffix, that._suffix);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Rotating the prefix hash by 16 bits usually makes swapped prefix and suffix arrays hash
    // differently.
    result = result ^ Integer.rotateLeft(Arrays.hashCode(_prefix), 16) ^ Arrays.hashCode(_suffix);
    return result;
  }

  protected final byte[] _prefix, _suffix;

  public final String _detector_name;
}
