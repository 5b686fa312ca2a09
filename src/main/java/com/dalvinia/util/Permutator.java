package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

/**
 * Pass a Permutator the reciever and a list of list of objects.  On return,
 * the reciever's processPermutation() method will have been called with
 * every possible permutation of the input list.  The right-most sub-list is
 * rotated through fastest, the left-most slowest.  The reciever's
 * processPermutation() method is called once for each permutation, with one element
 * taken from each sub-list, from the left-most list to the right-most list.
 *
 * After processPermutation() returns, the list passed to it is reused and changes;
 * copy it to keep it.
 *
 * For example {"A", "B"}, {"1", "2"}, {"x", "y"} results in the following sequence:
 * A1x
 * A1y
 * A2x
 * A2y
 * B1x
 * B1y
 * B2x
 * B2y
 *
 * Another example {"A", "B", "C"}, {"1", "2"}, {"x", "y"} results in the following sequence:
 * A1x
 * A1y
 * A2x
 * A2y
 * B1x
 * B1y
 * B2x
 * B2y
 * C1x
 * C1y
 * C2x
 * C2y
 *
 * Sub-lists are not mutated.  Objects in sub-lists are not cloned.
 */
public abstract class Permutator
  {
  /**
   * Implemented by receivers of permutations
   */
  static public interface Reciever<T>
    {
    /**
     * The list is an unmodifiable view of a shared stack and is only valid during this call.
     */
    void processPermutation(List<T> permutation);
    }

  /**
   * Calls reciever.processPermutation() for each permuted set.
   *
   * @param <T> the type of elements of the option lists
   */
  public static <T>void permute(List<? extends List<? extends T>> options,
                                final Reciever<T> reciever
                                )
    {
    // A fresh stack for each call; it holds one chosen element per sub-list visited so far.
    permute(options.listIterator(), new Stack<T>(), reciever);
    }

  /**
   * Helper utility populates a List<List<T>> instead of passing in a Reciever.
   * The outer-most list has one element for each permutation.  Each permutation
   * is a sub-list.
   *
   * @param <T> the type of elements of the option lists
   */
  public static <T> List<List<T>> permute(List<? extends List<? extends T>> options)
    {
    // pre-calculate the number of permutations
    int size = 1;
    for (List<? extends T> sub_options : options)
      {
      // The product of the sub-list sizes, e.g. 3 * 2 * 2 = 12 for the second example above. An
      // empty sub-list gives 0 permutations; an empty options list gives one empty permutation.
      size *= sub_options.size();
      }
    final List<List<T>> results = new ArrayList<List<T>>(size);
    permute(options,
            new Reciever<T>()
              {
              public void processPermutation(List<T> permutation)
                {
                // Copied because the passed list is a view of the stack, which changes after this
                // returns.
                results.add(new ArrayList<T>(permutation));
                }
              }
            );
    return results;

    }

  private static <T>void permute(ListIterator<? extends List<? extends T>> iterator,
                          Stack<T> elements,
                          Reciever<T> reciever
                          )
    {
    // Every sub-list has contributed one element, left-most at the bottom of the stack.
    if (!iterator.hasNext())
      {
      reciever.processPermutation(Collections.unmodifiableList(elements));
      return;
      }
    for (T option : iterator.next())
      {
      elements.push(option);
      // The recursive call leaves the iterator where it found it, so each option here is combined
      // with every choice from the sub-lists to the right.
      Permutator.permute(iterator, elements, reciever);
      // Restores the stack to this depth before the next option is pushed.
      elements.pop();
      }
    iterator.previous();  // backup so that other routines can continue to call iterator.next() with valid results.
    }
  }
