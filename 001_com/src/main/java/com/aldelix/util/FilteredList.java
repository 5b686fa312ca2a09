package com.aldelix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 *
 * Wraps a <code>List</code> in such a way that only objects meeting certain
 * criteria appear in the <code>List</code>. This is accomplished by internally
 * storing all data in a full <code>List</code>; it is a time/space trade-off.
 *
 */
public class FilteredList<E> implements List<E> {

  /** The filter to apply to the members of the list */
  private final Filter _rule;

  /**
   * Replaced by the constructor's list.
   */
  private List<E> _backing_list = new ArrayList<>();

  /**
   * The given list is held by reference, not copied, so changes made here or there show up on both
   * sides.
   */
  public FilteredList( List<E> backing_list, Filter rule ) {
    _rule = rule;
    _backing_list = backing_list;
  }

  /**
   * Finds the index in the backing list corresponding to the index on a
   * RESTRICTED list.
   * @param visible_index The index in the constricted list.
   */
  private int findBackingIndex(int visible_index) {

    // Negative indexes pass through unchanged, so the backing list receives them as given.
    if( visible_index < 0 ) {
      return visible_index;
    }

    // Example: with visibility [no, yes, no, yes], visible index 1 maps to backing index 3, and
    // visible index 2 maps to backing size 4.
    int backing_index = 0;
    Iterator<E> backing_iterator = _backing_list.iterator();
    while( backing_iterator.hasNext() ) {
      if( _rule.getVisibility( backing_iterator.next() ) ) {
        // Counts only visible elements; hidden ones still advance the backing index.
        if( visible_index <= 0 ) return backing_index;
        visible_index--;
      }
      backing_index++;
    }
    // Past the last visible element: index relative to the end of the backing list.
    return _backing_list.size() + visible_index;
  }

  /** Throws an exception if the item is not visible */
  private void checkVisible( Object item ) throws IllegalArgumentException {
    // Items added, removed or set must pass the filter; hidden items can only be changed through
    // getSource().
    if (!_rule.getVisibility(item)) {
      throw new IllegalArgumentException("FilteredList: Tried to add or remove a non-visible object.");
    }
  }

  /** Throws an exception if any of the object aren't visible */
  private void checkAllVisible( Collection<?> items ) throws IllegalArgumentException {

    Iterator<?> i = items.iterator();
    while( i.hasNext() ) {
      checkVisible( i.next() );
    }
  }

  /** Returns a fully constricted implementation of this list */
  private List<E> getVisibleRepresentation() {

    // Builds a fresh snapshot on every call, so size, contains and indexOf each make a full pass
    // of the filter over the backing list.
    List<E> constricted_list = new ArrayList<>();
    
    for (E elem : _backing_list) {
      if (_rule.getVisibility(elem)) {
        constricted_list.add(elem);
      }
    }

    return constricted_list;
  }

  /**
   * Returns an unrestricted list of the objects.
   */
  public List<E> getSource() {
    // The backing list itself, hidden elements included; changes to it show through this list.
    return _backing_list;
  }

  public boolean add( E item ) {
    checkVisible( item );

    // Appends after any trailing hidden elements in the backing list.
    return _backing_list.add( item );
  }

  public void add( int index, E item ) {
    checkVisible( item );

    index = findBackingIndex( index );
    _backing_list.add( index, item );
  }

  public boolean addAll( Collection<? extends E> items ) {
    checkAllVisible( items );

    // size() maps to the end of the backing list through findBackingIndex.
    return addAll( this.size(), items );
  }

  public boolean addAll( int index, Collection<? extends E> items ) {
    checkAllVisible( items );

    index = findBackingIndex( index );

    return _backing_list.addAll( index, items );
  }

  public void clear() {
    // Only visible elements are removed; hidden ones stay in the backing list.
    _backing_list.removeAll( getVisibleRepresentation() );
  }

  public boolean contains( Object item ) {
    return getVisibleRepresentation().contains( item );
  }

  public boolean containsAll( Collection<?> items ) {
    return getVisibleRepresentation().containsAll( items );
  }

  public E get( int index ) {
    index = findBackingIndex( index );

    return _backing_list.get( index );
  }

  public int indexOf( Object item ) {
    return getVisibleRepresentation().indexOf( item );
  }

  public boolean isEmpty() {
    return getVisibleRepresentation().isEmpty();
  }

  public Iterator<E> iterator() {
    // The iterator is a list iterator, so its remove and add write through to the backing list.
    return listIterator();
  }

  public int lastIndexOf( Object item ) {
    return getVisibleRepresentation().lastIndexOf( item );
  }

  public ListIterator<E> listIterator() {
    return listIterator(0);
  }

  public ListIterator<E> listIterator( final int start_index ) {

    return new ListIterator<E>() {

      // Walks a snapshot of the visible elements; the backing iterator is kept level with it so
      // that add, remove and set reach the backing list.
      private ListIterator<E> _front_iterator = getVisibleRepresentation().listIterator( start_index );
      private ListIterator<E> _back_iterator = _backing_list.listIterator( findBackingIndex( start_index ) );


      // Keeps track of previously fetched element for set purposes
      private E _most_recent = null;

      public void add( E element ) {
        checkVisible( element );

        _front_iterator.add( element );
        _back_iterator.add( element );

        // Can't set once modification has occurred.
        _most_recent = null;
      }

      public boolean hasNext() {
        return _front_iterator.hasNext();
      }

      public boolean hasPrevious() {
        return _front_iterator.hasPrevious();
      }

      public E next() {
        // The backing iterator then steps past hidden elements until it returns this same object
        // by reference.
        _most_recent = _front_iterator.next();

        // Sync up the backing iterator.
        while( _back_iterator.next() != _most_recent );


        return _most_recent;
      }

      public int nextIndex() {
        return _front_iterator.nextIndex();
      }

      public E previous() {
        _most_recent = _front_iterator.previous();

        // Sync up the backing iterator.
        while( _back_iterator.previous() != _most_recent );

        return _most_recent;
      }

      public int previousIndex() {
        return _front_iterator.previousIndex();
      }

      public void remove() {
        // Both iterators remove, keeping the snapshot and the backing list aligned.
        _front_iterator.remove();

        _back_iterator.remove();
      }

      public void set( E element ) {
        checkVisible( element );

        _front_iterator.set( element );
        _back_iterator.set( element );
      }
    };
  }

  public boolean remove( Object item ) {
    // The item must be visible.
    checkVisible( item );

    return _backing_list.remove( item );
  }

  public E remove( int index ) {
    index = findBackingIndex( index );

    return _backing_list.remove( index );
  }

  public boolean removeAll( Collection<?> items ) {
    checkAllVisible( items );

    return _backing_list.removeAll( items );
  }

  public boolean retainAll( Collection<?> items ) {
    // Every given item must be visible; hidden elements are never removed.
    checkAllVisible( items );

    // Remove the visible elements that are not in the given collection.
    List<E> to_remove = getVisibleRepresentation();
    to_remove.removeAll( items );

    // Only visible elements are in to_remove, so hidden elements survive.
    return _backing_list.removeAll( to_remove );
  }

  public E set( int index, E item ) {
    checkVisible( item );

    index = findBackingIndex( index );

    return _backing_list.set( index, item );
  }

  public int size() {
    return getVisibleRepresentation().size();
  }

  /**
   * Returns the subset of the list that meets the criteria. Changing the
   * returned list does not affect this list.
   *
   * @param from the start index (inclusive)
   * @param to the end index (exclusive)
   */
  public List<E> subList( int from, int to ) {

    return getVisibleRepresentation().subList( from, to );
  }

  public Object[] toArray() {
    return getVisibleRepresentation().toArray();
  }

  public <T> T[] toArray( T[] array ) {
    return getVisibleRepresentation().toArray( array );
  }

  public Enumeration<E> elements() {

    // The iterator is created here, so its snapshot is taken when elements() is called.
    final Iterator<E> iterator = iterator();

    return new Enumeration<E>() {

      public boolean hasMoreElements() {
        return iterator.hasNext();
      }

      public E nextElement() {
        return iterator.next();
      }
    };
  }


  /**
   * Visibility is asked again on every call, so an element whose answer changes moves in or out of
   * indexes and size.
   */
  public static interface Filter {

    /**
     * Returns whether or not the object should be viewable.
     *
     * @return <code>true</code> is the object can be viewed, <code>false</code>
     *         otherwise.
     */
    public boolean getVisibility( Object object );
  }

  private static final long serialVersionUID = -2440572663011929300L;
}
