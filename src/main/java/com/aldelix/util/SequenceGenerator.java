/*
 * Produces lists of decimal strings that step from start toward end by a fixed increment. Each
 * string can be left-padded with zeros to a common width and wrapped with a prefix and suffix. The
 * main generate method validates its arguments and computes the pad width once through
 * calculateMaxDigits. It then formats each value, pads it through fillZeroes and decorates it
 * through addPrefixSuffix. The only fields are the constant zero strings.
 */
package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe generator to output list of string items containing forward or reverse numeric
 * sequences.
 */
public class SequenceGenerator {
   /**
    * fillZeroes picks one of these by how many zeros it must prepend, so padding is capped at ten
    * zeros.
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

   public SequenceGenerator() {
   }

   public List generate( int start, int end, int increment, boolean fill_zeroes ) {
      return generate( start, end, increment, fill_zeroes, null, null );
   }

   /**
    * Generate contiguous sequence of numbers as string of chars.
    */
   public List generate( int start,
                         int end,
                         int increment,
                         boolean fill_zeroes,
                         String prefix,
                         String suffix )
   {
      // Rejects a step that points away from end. For example, start 5, end 1 and increment 2 fail
      // because 5 > 1 while the step is positive.
      if( start < end && increment < 0  || start > end && increment > 0 ) {
         throw new IllegalArgumentException( "start/end and increment are in conflict." );
      }
      if( start == end ) {
         throw new IllegalArgumentException( "duh...start and end cannot be the same!" );
      }
      if( increment == 0 ) {
         throw new IllegalArgumentException( "increment can't be zero, ya moron!" );
      }

      // -1 means no padding and is read only when fill_zeroes is true.
      int max_width = -1;
      if( fill_zeroes ) {
         max_width = calculateMaxDigits( start, end );
      }

      ArrayList list = new ArrayList();

      int current;
      current = start;
      boolean is_all_done = false;
      // start is always emitted, because the end check runs after each add.
      while( !is_all_done ) {
         String seq_str = Integer.toString( current );
         if( fill_zeroes ) {
            seq_str = fillZeroes( seq_str, max_width );
         }
         list.add( addPrefixSuffix( seq_str, prefix, suffix ));

         // Prepare for next round
         long next = (long) current + increment;
         // next is a long, so a step near Integer.MAX_VALUE cannot wrap. end is included only if
         // it is hit exactly. For example, start 1, end 10 and increment 4 yield 1, 5, 9.
         if( increment > 0 && next > end ) {
            is_all_done = true;
         } else if( increment < 0 && next < end ) {
            is_all_done = true;
         }
         current = (int) next;
      }

      return list;
   }

   private int calculateMaxDigits( int start, int end ) {
      int start_width = Integer.toString( start ).length();
      int end_width = Integer.toString( end ).length();
      // The width counts a minus sign, so start -5 and end 10 both have width 2.
      if( start_width > end_width ) return start_width;
      else return end_width;
   }

   private String fillZeroes( String seq_string, int max_width ) {
      int dif;
      int current_width = seq_string.length();
      if( current_width >= max_width ) return seq_string;
      else {
         // The sign stays in front and counts toward the width, so -5 padded to width 3 becomes
         // -05.
         if( seq_string.startsWith( "-" ) ) {
            return "-" + fillZeroes( seq_string.substring( 1 ), max_width - 1 );
         }
         dif = max_width - current_width;
         switch( dif ) {
            case 1: return ONE_ZERO + seq_string;
            case 2: return TWO_ZEROES + seq_string;
            case 3: return THREE_ZEROES + seq_string;
            case 4: return FOUR_ZEROES + seq_string;
            case 5: return FIVE_ZEROES + seq_string;
            case 6: return SIX_ZEROES + seq_string;
            case 7: return SEVEN_ZEROES + seq_string;
            case 8: return EIGHT_ZEROES + seq_string;
            case 9: return NINE_ZEROES + seq_string;
            case 10: return TEN_ZEROES + seq_string;
            // A gap of more than ten has no constant and throws.
            default: throw new IllegalArgumentException( "Need more constants." );
         }
      }
   }

   private String addPrefixSuffix( String seq, String prefix, String suffix ) {
      // A null prefix or suffix is left out instead of being concatenated as text.
      if( prefix == null && suffix == null ) {
         return seq;
      } else if( prefix != null && suffix != null ) {
         return prefix + seq + suffix;
      } else if( prefix != null ) {
         return prefix + seq;
      } else { // suffix != null
         return seq + suffix;
      }
   }
}
