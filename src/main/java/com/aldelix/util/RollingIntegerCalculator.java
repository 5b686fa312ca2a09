/*
 * Keeps the last num_samples ints in a circular array, with a long running sum and a maximum
 * updated on each addSample, so the average and the maximum cover only that window.
 */
package com.aldelix.util;

public class RollingIntegerCalculator {

  public RollingIntegerCalculator( int num_samples ) {

    size = num_samples;
    data_point = new int[ size ];
    init();
  }

  private void init() {

    next_sample = 0;
    full = false;

    sum = 0;
    // MIN_VALUE stands for the maximum before any sample.
    max = Integer.MIN_VALUE;
  }

  public void addSample( int sample ) {

    int old_sample = data_point[ next_sample ];
    data_point[ next_sample ] = sample;

    // Check and see whether the maximum needs to be recomputed.
    if( full && max == old_sample && sample <= old_sample ) {
      // The maximum may have just left the window, so the array is rescanned; it already holds the
      // new sample.
      recomputeMax();
    }

    if( sample > max ) {
      max = sample;
    }

    // When the array is full, subtract the item being removed.
    if( full ) {
      // Before the array is full, old slots are not in the sum.
      sum -= old_sample;
    }
    sum += sample;

    next_sample++;
    if( next_sample >= size ) {

      next_sample = 0;
      full = true;
    }
  }

  public int getAverage() {

    int num;

    if( full ) {
      num = size;
    }
    else {
      // Example: size 4 after samples 2, 4, 6 gives 12 / 3 = 4.
      num = next_sample;
    }

    if( num == 0 ) {
      return 0;
    }

    return (int)( sum / num );
  }

  public void recomputeMax() {

    max = Integer.MIN_VALUE;

    int num;
    if( full ) {
      num = size;
    }
    else {
      num = next_sample;
    }

    for( int i = 0; i < num; i++ ) {

      if( data_point[ i ] > max ) {
        max = data_point[ i ];
      }
    }
  }

  public int getMaximum() {
    return max;
  }

  public void reset() {
    init();
  }


  private int[] data_point;
  private int size;
  private int next_sample;
  private int max;
  private long sum;
  private boolean full;
}
