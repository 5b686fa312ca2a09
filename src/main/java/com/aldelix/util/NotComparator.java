package com.aldelix.util;

import java.util.Comparator;

/**
 * Comparator that reverses the order of a comparison.
 *
 */
public class NotComparator<T> implements Comparator<T> {

  /** The comparator that determines the order to reverse */
  private final Comparator<T> _comparator;

  /**
   * Creates a comparator that returns the opposite result of the one
   * passed in.
   * @param comp A non-<code>null</code> comparator.
   */
  public NotComparator( Comparator<T> comp ) {

    // Rejecting null here makes the failure show at construction, not at the first compare.
    if( comp == null ) {
      throw new NullPointerException( "comparator" );
    }

    _comparator = comp;
  }

  /**
   * Swapping the arguments, not negating the result, avoids overflow when the inner comparator
   * returns Integer.MIN_VALUE.
   */
  public int compare( T o1, T o2 ) {

    // Reverse the objects to get the opposite comparison.
    return _comparator.compare( o2, o1 );
  }

  /**
   * Creates a comparator that reverses the order of <code>comp</code>.
   * <br><br>
   * If the incoming comparator is an instance of <code>NotComparator</code>,
   * the internal comparator is pulled out and returned to prevent the generation
   * of stacked comparators.
   *
   * @param comp The comparator to reverse.
   */
  public static <T> Comparator<T> not( Comparator<T> comp ) {

    // not(not(c)) returns c itself. Like the constructor, not(null) throws.
    if( comp instanceof NotComparator ) {

      comp = ((NotComparator)comp)._comparator;
    }
    else {
      comp = new NotComparator<T>( comp );
    }

    return comp;
  }
}
