package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class RandomGenerator {

  /** Mode that makes the generator pick alphabetic characters */
  public static final int ALPHA = 0;

  /** Mode that makes the generator pick numeric characters */
  public static final int NUMERIC = 1;


  /**
   * Sets the mode of the generator. Mode determines which characters are
   * used in the random strings.
   */
  public void setMode( int iMode ) {

    _iMode = iMode;
  }

  public List generate( int iWidth, int iHowMany ) {

    return generate( iWidth, iWidth, iHowMany );
  }
  
  public List generate( int min_width, int max_width, int iHowMany ) {

    ArrayList list = new ArrayList();

    for( int i = 0; i < iHowMany; i++ ) {

      int width = min_width;
      if( min_width != max_width ) {

        // Inclusive range. Example: min 3 and max 5 give nextDouble()*3 truncated to 0..2, so
        // widths are 3 to 5.
        width = min_width +
                (int)(_random.nextDouble() * (max_width - min_width + 1));
      }

      char[] arrayChar = generateItem( width );
      list.add( new String( arrayChar ) );
    }
    return list;
  }

  public char[] generateItem( int width ) {

    // Based on the length we need, randomly generate the char's right now.
    char[] arrayChar = new char[ width ];

    for( int j = 0; j < width; j++ ) {

      // A single draw per character feeds both scales; only the one for the current mode is used.
      double dRandom = _random.nextDouble();
      int iChar = (int)( dRandom * 26.0 );
      int iNum = (int)( dRandom * 10.0 );

      if( _iMode == ALPHA ) {

        arrayChar[j] = (char)((int)'a' + iChar);
      }
      else if( _iMode == NUMERIC ) {
        // iNum is 0..9, giving '0' through '9'.
        arrayChar[j] = (char)((int)'0' + iNum);
      }
    }

    return arrayChar;
  }

  /**
   * Returns a list of randomly generated strings whose length is between the lengths given,
   * inclusive.
   *
   * @param min_width The minimum number of characters allowed
   * @param max_width Maximum number of characters allowed.
   * @param num_to_generate Number of strings generated.
   * @return the list of generated strings.
   */
  public List generate( int min_width, int max_width, int num_to_generate,
                        String prefix, String suffix, AtomicBoolean emergency_break ) {

    ArrayList list = new ArrayList();

    // Runs only while emergency_break is true; clearing it returns the strings made so far.
    for( int i = 0; i < num_to_generate && emergency_break.get(); i++ ) {

      int width = min_width;
      if( min_width != max_width ) {
        width = min_width + (int)(_random.nextDouble() * (max_width - min_width + 1));
      }

      char[] arrayChar = generateItem( width );
      String result = new String( arrayChar );

      // A null prefix or suffix is skipped.
      if( prefix != null ) result = prefix + result;
      if( suffix != null ) result = result + suffix;
      list.add( result );
    } // for

    return list;
  }

  public double generateRange( double min_delay, double max_delay ) {

    // Result lies in [min_delay, max_delay) when min_delay < max_delay.
    return min_delay + _random.nextDouble() * (max_delay - min_delay );
  }


  /**
   * Change the way the generator picks.
   */
  private int _iMode = RandomGenerator.ALPHA;

  /**
   * Random generator for use in generating the strings/random numbers.
   */
  private Random _random = new Random();
}
