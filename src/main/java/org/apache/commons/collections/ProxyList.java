package org.apache.commons.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list that passes every call on to the list it wraps; subclasses override the calls they
 * watch or change. Equality and hash code are the wrapped list's.
 */
public class ProxyList implements List
{
  public ProxyList(List list)
  {
    if (list == null)
      throw new NullPointerException("list");
    _list = list;
  }

  public int size() { return _list.size(); }
  public boolean isEmpty() { return _list.isEmpty(); }
  public boolean contains(Object o) { return _list.contains(o); }
  public Iterator iterator() { return _list.iterator(); }
  public Object[] toArray() { return _list.toArray(); }
  public Object[] toArray(Object[] a) { return _list.toArray(a); }
  public boolean add(Object o) { return _list.add(o); }
  public boolean remove(Object o) { return _list.remove(o); }
  public boolean containsAll(Collection c) { return _list.containsAll(c); }
  public boolean addAll(Collection c) { return _list.addAll(c); }
  public boolean addAll(int index, Collection c) { return _list.addAll(index, c); }
  public boolean removeAll(Collection c) { return _list.removeAll(c); }
  public boolean retainAll(Collection c) { return _list.retainAll(c); }
  public void clear() { _list.clear(); }
  public Object get(int index) { return _list.get(index); }
  public Object set(int index, Object element) { return _list.set(index, element); }
  public void add(int index, Object element) { _list.add(index, element); }
  public Object remove(int index) { return _list.remove(index); }
  public int indexOf(Object o) { return _list.indexOf(o); }
  public int lastIndexOf(Object o) { return _list.lastIndexOf(o); }
  public ListIterator listIterator() { return _list.listIterator(); }
  public ListIterator listIterator(int index) { return _list.listIterator(index); }
  public List subList(int from, int to) { return _list.subList(from, to); }

  public boolean equals(Object o) { return o == this || _list.equals(o); }
  public int hashCode() { return _list.hashCode(); }
  public String toString() { return _list.toString(); }

  /** The wrapped list. */
  protected final List _list;
}
