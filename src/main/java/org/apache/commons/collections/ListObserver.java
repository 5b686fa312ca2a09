package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

/**
 * Receives change events from ObservableList after each change has been applied; the list argument
 * is the observable wrapper itself.
 */
public interface ListObserver
{
  /**
   * Some elements, starting with <code>startIndex</code> through
   * <code>startIndex+count-1</code> were added to the list.
   */ 
  public abstract void elementsAdded(List list, int startIndex, int count); 

  /**
   * Some element was removed from the list.  The element <code>elem</code>
   * was formerly at <code>elem_index</code>.
   */ 
  public abstract void elementRemoved(List list, Object elem, int elem_index); 

  /**
   * All of the elements were removed by a call to List#clear.
   */ 
  public abstract void elementsRemoved(List list);

  /**
   * @see java.util.List#removeAll
   */ 
  public abstract void elementsRemoved(List list, Collection elem_collection);

  /**
   * @see java.util.List#retainAll
   */ 
  public abstract void elementsRetained(List list, Collection elem_collection);

  /**
   * An element has changed in the list.
   */ 
  public abstract void elementReplaced(List list, int elem_index);

  /**
   * An error has happened
   */ 
  public abstract void error(List list, String err_msg, int error_code);
}
