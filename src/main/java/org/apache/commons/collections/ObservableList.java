package org.apache.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Represents a class wrapping a list and providing observation notification
 * of meaningful events.
 * </p>
 *
 * <p>When observing a list, any number of {@link ListObserver} objects
 * can be notified of any one of the following events:
 * <ul>
 * <li>elements added to the list.</li>
 * <li>a singular element removed from the list.</li>
 * <li>elements removed from the list.</li>
 * <li>elements in the list overwrite some other element.</li>
 * </ul>
 * </p>
 *
 * <p>To accomplish list observation notifications, this list wraps
 * another instance of {@link java.util.List}. It is the {@link #add},
 * {@link #remove}, {@link #addAll} and {@link #removeAll}, etc. methods
 * in the ObservableList class which send notifications to the
 * ListObserver objects listening to the observed list. The operations
 * defined by the {@link java.util.List} interface generally correspond
 * to the notifications sent out to the {@link ListObserver}s. For
 * notifying errors, {@link #notifyError} is provided.
 * </p>
 *
 * <p>{@link #addSetElement} and {@link #removeSetElement} deliver their
 * notifications to all observers except the one passed in.
 *</p>
 */
public class ObservableList extends ProxyList
{
  /**
   * Constructs an observation-enabled list wrapping <code>list</code>.
   * Observers may be added by invoking
   * {@link #addObserver(ListObserver)}.
   */
  public ObservableList(List list)
  {
    super(list);
  }

  public boolean add(Object o)
  {
    final boolean was_added = _list.add(o);
    if (was_added) 
    {
      // Only reported if the add succeeded; the new element is at the last index.
      _notifier.elementsAdded(this, _list.size()-1, 1);
    }
    return was_added;
  }

  public void add(int index, Object elem)
  {
    _list.add(index, elem);
    // Sent only after the insert returns, so a failed insert sends nothing.
    _notifier.elementsAdded(this, index, 1);
  }

  public Object set(int i, Object val)
  {
    final Object replaced_item = super.set(i, val);
    // Sent even when val equals the old element.
    _notifier.elementReplaced(this, i);
    return replaced_item;
  }

  public boolean addAll(Collection c)
  { 
    // The start index is taken before the add. The event is sent even when were_added is false,
    // with count c.size(), which can be 0.
    final int start_index = _list.size();
    final boolean were_added = _list.addAll(c);
    _notifier.elementsAdded(this, start_index, c.size());
    return were_added;
  }

  public boolean addAll(int index, Collection c)
  { 
    final boolean were_added = _list.addAll(index, c);
    _notifier.elementsAdded(this, index, c.size());
    return were_added;
  }

  public boolean remove(Object o)
  {
    // indexOf finds the first equal element, and it is removed by that index, so the reported
    // index matches the removed element.
    final int index = _list.indexOf(o);
    if (index == -1)
    {
      return false;
    } 
    _list.remove(index);
    _notifier.elementRemoved(this, o, index);
    return true;
  }

  /**
   * Removes the item at the specified index.
   * 
   * An observable list notifies <code>elementRemoved(List, Object, int)</code>.
   */
  public Object remove(int index)
  { 
    final Object o = _list.remove(index);
    _notifier.elementRemoved(this, o, index);
    return o;
  }

  public boolean removeAll(Collection c)
  {
    // Observers get the argument collection, not the elements actually removed.
    final boolean were_removed = _list.removeAll(c);
    if (were_removed)
    {
      _notifier.elementsRemoved(this, c);
    }
    return were_removed;
  }

  public boolean retainAll(Collection c)
  {
    final boolean were_retained = _list.retainAll(c);
    if (were_retained)
    {
      _notifier.elementsRetained(this, c);
    }
    return were_retained;
  }

  public void clear()
  {
    // An empty list is left untouched and sends no event.
    if (_list.size() > 0)
    {
      _list.clear();
      _notifier.elementsRemoved(this);
    }
  }

  public void notifyError(String msg, int err_code)
  {
    _notifier.error(this, msg, err_code);
  }

  /**
   * Adds the set-element <code>elem</code> to the container,
   * and notifies the container's
   * {@link ListObserver list observers} of the addition.<p>
   * Unlike {@link #addAll} and {@link #add}, the notification
   * of the addition will be delivered to all list observers
   * except for <code>obs</code>.
   *
   * @param obs The {@link ListObserver} who is <b>not</b> going
   * to be notified of the addition of this item.
   */
  public void addSetElement(Object elem, ListObserver obs)
  {
    final boolean was_added = _list.add(elem);
    if (was_added) 
    {
      // Every observer except obs is told.
      _notifier.setElementsAdded(this, _list.size()-1, 1, obs);
    }
  }

  public void removeSetElement(Object elem, ListObserver obs)
  {
    // The index is taken before removal. remove(elem) drops the first equal element, which is at
    // that same index.
    final int index = _list.indexOf(elem);
    if (index == -1)
    {
      return;
    }
    _list.remove(elem);
    _notifier.setElementsRemoved(this, elem, index, obs);
  }

  /**
   * @param obs The observer who is being asked to start receiving
   * notifications for anything that happens in the container.
   */
  public void addObserver(ListObserver obs)
  {
    _observers.add(obs);
  }

  /**
   * @param obs The observer who is being asked to no longer receive
   * notifications for anything that happens in the container.
   */
  public void removeObserver(ListObserver obs)
  {
    _observers.remove(obs);
  }

  /**
   * This is a synchronized list so observers can be added or removed from other threads. The
   * notifier shares this same list, so such changes reach it at once.
   */
  List _observers = Collections.synchronizedList(new ArrayList(5));

   /**
    * Notifies all observers listening to this list at once.
    */ 
   ObserverNotifier _notifier = new ObserverNotifier(_observers);
}
