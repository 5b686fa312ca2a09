package com.aldelix.util;

import java.io.Serializable;

/**
 * Simple object encapsulating an long array for use when placed in a
 * Vector or Hashtable.
 */
public class LongArray implements Serializable {

  // Constructor
  public LongArray(long[] lArray) {

    // Create a copy so the original can't be modified
    long[] newCopy = new long[lArray.length];
    // Copying here means later changes to the caller's array are not seen.
    System.arraycopy(lArray, 0, newCopy, 0, lArray.length);

    _longArray = newCopy;
  }

  // Getter for the internal array
  public long[] getArray() {
    // Returns the constructor's copy itself, not a new one.
    return _longArray;
  }

  // Internal representation
  private long[] _longArray;

  static final long serialVersionUID = -7177396848376397028L;
}
