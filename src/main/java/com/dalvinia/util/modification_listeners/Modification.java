package com.dalvinia.util.modification_listeners;

/**
 * A change applied to a value.
 */
public interface Modification<T>
{
  /**
   * Applies the change to e, which may be changed in place, and returns the result; null means
   * no new value.
   */
  T modify(T e);
}
