package com.aldelix.util;

/**
 * Class for storing position and length information.
 */
public class OffsetAndLength {
  
  /**
   * No range checks; negative values are stored as given.
   */
  public OffsetAndLength(int loc, int len) {
    location = loc;
    length = len;
  }
  
  public int getOffset() {
    return location;
  }
  
  public int getLength() {
    return length;
  }
  
  
  // Offset
  public int location = 0;
  
  // Length
  public int length = 0;
}
