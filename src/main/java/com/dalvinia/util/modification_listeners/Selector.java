package com.dalvinia.util.modification_listeners;

/**
 * Reads one part T out of a whole E, and makes a whole with that part replaced.
 */
public interface Selector<E,T>
{
  /** The part of the given whole. */
  T get(E e);

  /** A whole like e with its part replaced by t; it may be e itself, changed, or a new one. */
  E set(E e,T t);
}
