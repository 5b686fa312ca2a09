package com.dalvinia.plugin.wpicore.compare.diff;

import org.eclipse.compare.ITypedElement;

/**
 * One side of a transaction comparison: the headers or the content of a request or response.
 */
public interface IMessageElement extends ITypedElement
{
  /**
   * @return true when the other element is of the same kind and holds the same content
   */
  public boolean hasEqualContent(IMessageElement that);
}
