package com.aldelix.util;

/**
 * Maintains maximum, minimum, and rolling average values.
 * Specifically designed for integer values.
 *
 * NOTE: This class is NOT thread-safe.
 */
public class RollingIntegerStats {
  /**
   * Ring buffer of the last max_size samples. A size of 0 makes addSample throw
   * ArrayIndexOutOfBoundsException.
   */
  public RollingIntegerStats(int max_size) {
    size = max_size;
    data_point = new int[size];
    init();    
  }
  
  public void addSample(int dat_pt) {
    int dat;
    dat = data_point[next_sample];
    // The new sample is stored before any rescan, so recomputeMin and recomputeMax see it and not
    // the evicted value dat. A rescan is needed only when the evicted value was the extreme and
    // the new one does not replace it.
    data_point[next_sample] = dat_pt;
    if (full && min == dat && dat_pt >= dat)
      recomputeMin();
    if (dat_pt < min)
      min = dat_pt;
    if (full && max == dat && dat_pt <= dat)
      recomputeMax();
    if (dat_pt > max)
      max = dat_pt;
    // Until the buffer is full nothing is evicted, so nothing is subtracted.
    if (full)
      sum -= dat;
    sum += dat_pt;
    next_sample++;
    if (next_sample >= size) {
      next_sample = 0;
      full = true;
    }
  }
  
  public int getAverage() {
    int num_points;
    if (full) {
      num_points = size;
    } else
      num_points = next_sample;
    if (num_points == 0) return 0;
    // Integer division truncates: samples 1 and 2 average to 1.
    return (int)(sum/num_points);
  }
  
  public void recomputeMin() {
    int cntr;
    min = Integer.MAX_VALUE;
    int max_pnt;
    if (full)  // Did buffer wrap around?
      max_pnt = size; // yes: go to very last point
    else
      max_pnt = next_sample; // no: only go to current last point
    for (cntr = 0; cntr < max_pnt; cntr++) {
      if (data_point[cntr] < min)
        min = data_point[cntr];
    }
  }
  
  public void recomputeMax() {
    int cntr;
    max = Integer.MIN_VALUE;
    int max_pnt;
    if (full)  // Did buffer wrap around?
      max_pnt = size; // yes: go to very last point
    else
      max_pnt = next_sample; // no: only go to current last point
    for (cntr = 0; cntr < max_pnt; cntr++) {
      if (data_point[cntr] > max)
        max = data_point[cntr];
    }
  }
  
  public int getMinimum() {
    return min;
  }
  
  public int getMaximum() {
    return max;
  }
  
  public void reset() {
    init();
  }
  
  
//////////////////////////////// privates ///////////////////////////////
  private void init() {
    next_sample = 0;
    full = false;
    sum = 0;
    // Until a sample arrives, the minimum reads Integer.MAX_VALUE and the maximum
    // Integer.MIN_VALUE. The array is not cleared, but while full is false old entries are never
    // read before being overwritten.
    min = Integer.MAX_VALUE;
    max = Integer.MIN_VALUE;
  }
  
  private int[] data_point;
  private int size;
  private int next_sample;
  private int min;
  private int max;
  private long sum;  // prevent integer overflow

  private boolean full;
}
