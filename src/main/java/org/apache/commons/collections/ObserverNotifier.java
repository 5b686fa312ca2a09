/*
 * Forwards each list event to every observer in a shared list, so ObservableList can call one
 * object as if it were a single observer. Each method walks the list from last index to first,
 * fetching by index and swallowing IndexOutOfBoundsException, so an observer removed by another
 * thread or by a callback during the walk is skipped rather than ending delivery. The two
 * set-element methods leave out the one observer passed in, compared by identity.
 */
package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

class ObserverNotifier implements ListObserver
{
  /**
   * Keeps the caller's list, so later additions and removals there change who is notified.
   */
  public ObserverNotifier(List observers)
  {
    _observers = observers;
  }

  public void elementsAdded(List list, int elem_index, int num_added)
  {
    // Counting down means an observer removing itself during its callback does not shift the
    // unvisited lower indices; e.g. with three observers, if observer 2 removes itself, observers
    // 1 and 0 are still visited once each.
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementsAdded(list, elem_index, num_added);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void elementRemoved(List list, Object elem, int elem_index)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementRemoved(list, elem, elem_index);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void elementsRemoved(List list)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementsRemoved(list);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void elementsRemoved(List list, Collection elems)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementsRemoved(list, elems);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void elementsRetained(List list, Collection elems)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementsRetained(list, elems);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void elementReplaced(List list, int elem_index)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.elementReplaced(list, elem_index);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  public void error(List list, String err_msg, int error_code)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        observer.error(list, err_msg, error_code);
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  /**
   * Reports through elementRemoved, the same callback remove uses.
   */
  public void setElementsRemoved(ObservableList list, Object elem, int elem_index, ListObserver obs)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        // Identity comparison, so an equal but distinct observer is still notified.
        if (observer != obs) 
        {
          observer.elementRemoved(list, elem, elem_index);
        }
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  /**
   * Same loop as elementsAdded, with obs left out; addSetElement calls it.
   */
  public void setElementsAdded(List list, int startIndex, int count, ListObserver obs)
  {
    for (int i = _observers.size() - 1; i >= 0 ; --i) 
    {
      try 
      {
        final ListObserver observer = (ListObserver)_observers.get(i);
        if (observer != obs) 
        {
          observer.elementsAdded(list, startIndex, count);
        }
      } 
      catch (IndexOutOfBoundsException e) 
      {
      }
    }
  }

  private List _observers;
}
