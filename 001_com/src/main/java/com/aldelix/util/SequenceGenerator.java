/*
 * Builds a list of decimal strings that runs from start by increment until a value passes end.
 * When fill is set, each number is left-padded with zeroes to the digit count of the longer of
 * start and end (fillZeroes), and then prefix and suffix are added (addPrefixSuffix). The loop
 * also stops as soon as emergency_break reads false, so clearing that flag from elsewhere ends
 * generation early.
 */
package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generator for String sequences that work between two points. Uses a starting
 * and ending integer constants to generate the strings.
 * 
 *
 */
public class SequenceGenerator {

  /**
   * Padding strings chosen by fillZeroes from the number of missing digits, covering 1 to 10.
   */
  private static final String ONE_ZERO = "0";
  private static final String TWO_ZEROES = "00";
  private static final String THREE_ZEROES = "000";
  private static final String FOUR_ZEROES = "0000";
  private static final String FIVE_ZEROES = "00000";
  private static final String SIX_ZEROES = "000000";
  private static final String SEVEN_ZEROES = "0000000";
  private static final String EIGHT_ZEROES = "00000000";
  private static final String NINE_ZEROES = "000000000";
  private static final String TEN_ZEROES = "0000000000";


  public List generate( long start, 
                        long end, 
                        long increment,
                        boolean fill, 
                        String prefix, 
                        String suffix, 
                        AtomicBoolean emergency_break ) {

    // Check to make sure the start and end make sense
    if(     ( start < end && increment < 0 ) 
         || ( start > end && increment > 0 ) ) {
      
      // Rejects an increment that points away from end, e.g. start 1, end 10, increment -1, which
      // would never reach end.
      throw new IllegalArgumentException( "start/end" );
    }

    // Equal start and end is rejected rather than yielding a single item.
    if( start == end ) {
      throw new IllegalArgumentException( "start and end" );
    }

    if( increment == 0 ) {
      throw new IllegalArgumentException( "increment can't be zero" );
    }

    // -1 is only a placeholder; the width is read only when fill is true.
    int max_digits = -1;
    if( fill ) {
      max_digits = calculateMaxDigits( start, end );
    }

    ArrayList list = new ArrayList();
    
    boolean done = false;
    long current_value = start;

    // The flag is checked before each item, so false on entry returns an empty list. Example:
    // start 8, end 12, increment 2, fill gives width 2 and "08", "10", "12"; then 14 > 12 stops.
    while( !done && emergency_break.get() ) {
      
      String item = Long.toString( current_value );
      if( fill ) {
        item = fillZeroes( item, max_digits );
      }

      item = addPrefixSuffix( item, prefix, suffix );
      list.add( item );
      current_value += increment;

      // Stop once we've gone past the end.
      if( increment > 0 && current_value > end ) {

        done = true;
      }
      else if( increment < 0 && current_value < end ) {

        done = true;
      }
    }
    return list;
  }

  /**
   * Calculates the maximum number of digits that will be used given a start and
   * end.
   * 
   * @return the maximum number of digits between the start and end.
   */
  private int calculateMaxDigits( long start, long end ) {

    // Widths are string lengths, so a minus sign counts as a digit.
    int start_digits = Long.toString( start ).length();
    int end_digits = Long.toString( end ).length();

    if( start_digits > end_digits ) {
      return start_digits;
    }
    else {
      return end_digits;
    }
  }

  private String fillZeroes( String item, int digits ) {

    int length = item.length();
    // Items already at or above the width are returned unchanged.
    if( length >= digits ) return item;
    
    // We have some digits to append.
    int add_digits = digits - length;
    switch( add_digits ) {

      case 1: return ONE_ZERO + item;
      case 2: return TWO_ZEROES + item;
      case 3: return THREE_ZEROES + item;
      case 4: return FOUR_ZEROES + item;
      case 5: return FIVE_ZEROES + item;
      case 6: return SIX_ZEROES + item;
      case 7: return SEVEN_ZEROES + item;
      case 8: return EIGHT_ZEROES + item;
      case 9: return NINE_ZEROES + item;
      case 10: return TEN_ZEROES + item;

      // Needing more than 10 zeroes throws.
      default:
        throw new IllegalArgumentException( "Need more constants." );
    }
  }

  private String addPrefixSuffix( String item, String prefix, String suffix ) {

    // A null prefix or suffix is simply left off.
    if( prefix == null && suffix == null ) {
      return item;
    }
    else if( prefix != null && suffix != null ) {
      return prefix + item + suffix;
    }
    else if( prefix != null ) {
      return prefix + item;
    }
    else {
      return item + suffix;
    }
  }
}
