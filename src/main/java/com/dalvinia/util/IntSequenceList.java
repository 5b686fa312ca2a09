/*
 * Presents the inclusive integer range from min to max as a list that computes each element from
 * its index instead of storing it.
 */
package com.dalvinia.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/** A List implementation that generates integer sequences supporting random access.
 * <pre>
  IntSequenceList seq = new IntSequenceList(3, 7);
  // seq 0->4 = 3 4 5 6 7
 * </pre>
 */
public class IntSequenceList extends AbstractList<Integer> implements RandomAccess
{
  private final int _min;
  private final int _max;

  public IntSequenceList(int min, int max)
  {
    if (min > max)
      throw new IllegalArgumentException("min: " + min + ", max: " + max);

    _min = min;
    _max = max;
  }

  public boolean contains(Object o)
  {
    if (!(o instanceof Integer))
      return false;

    int i = (Integer)o;

    return Utils.checkBoundries(_min, i, _max);
  }

  /**
   * For min 3 and max 7, get(4) is 7 and get(5) throws, which matches size() = 7 - 3 + 1 = 5.
   */
  public Integer get(int index)
  {
    if (index < 0)
      throw new IndexOutOfBoundsException();

    int i = _min + index;

    if (i > _max)
      throw new IndexOutOfBoundsException();

    return i;
  }

  public int size()
  {
    return (_max - _min) + 1;
  }
}
