package com.aldelix.util;

/**
 * Adds a deep clone operation to the cloneable interface, which normally
 * only creates a shallow level copy.
 */
public interface iCloneable extends Cloneable
{
  public Object clone ( ) throws CloneNotSupportedException;

  /**
   * Unlike clone, expected to copy the referenced objects as well rather than share them.
   */
  public Object deepClone ( ) throws CloneNotSupportedException;
}
