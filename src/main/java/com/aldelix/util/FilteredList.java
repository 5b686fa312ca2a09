package com.aldelix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements a List that is backed by another List and which acts as a filter 
 * alowing only certain elements visible, ignoring others.
 * N.B. A FilteredList is a modifiable view of its backing list.<br>
 * Therefore this class just saves a reference for the backing List and proxies all required access requests to it with minimal changes.
 * 
 * @param <E> type of elements in the list.
 */
public class FilteredList<E> implements List<E>
{
	
	/**
	 * Called again on every query, so its answer for an element must stay the same for the list to
	 * behave consistently.
	 */
	public static interface Filter
	{
		boolean getVisibility(Object object);
	}

	/**
	 * Translates an index from the index space of this list to the index space of the backing_list.
	 * @return index relative to the backing_list; a negative index is returned unchanged, and an index
	 * beyond the visible elements is translated to a position past the end of the backing_list.
	 */
	private int findBackingIndex(int j)
	{
		// A negative index is passed through, so the backing list raises its own error.
		if (j < 0)
			return j;

		Iterator<E> i = _backing_list.iterator();
		int index = 0;
		while (i.hasNext())
		{
			if (_rule.getVisibility(i.next()))
			{
				// j counts down the visible elements still to pass. At 0, this element is the j-th
				// visible one.
				if (j <= 0)
					return index;
				j--;
			}
			index++;
		}
		// Past the last visible element, the index lands at or beyond the backing end. For
		// example, backing [a, X, b] with X hidden and j = 2 gives 3, which appends; j = 3 gives
		// 4, which the backing list rejects.
		return _backing_list.size() + j;
	}

	/**
	 * Checks if a provided object can be considered visible acording to the <tt>Filter</tt> that was used to create this list. */
	private void checkVisible(Object o) throws IllegalArgumentException
	{
		if (!_rule.getVisibility(o))
		{
			throw new IllegalArgumentException("FilteredList: Tried to add" + " or remove a non-visible object.");
		}
	}

	/**
	 * Checks if all provided objects can be considered visible acording to the <tt>Filter</tt> that was used to create this list. */
	private void checkAllVisible(Collection<?> c) throws IllegalArgumentException
	{
		for (Object o : c)
		{
			checkVisible(o);
		}
	}

	/**
	 * Constructs a list containing only elements from the backing list that are visible according to the used <tt>Filter</tt>. */
	private List<E> getVisibleRepresentation()
	{
		List<E> result = new ArrayList<E>();
		for (E el : _backing_list)
		{
			if (_rule.getVisibility(el))
			{
				result.add(el);
			}
		}
		return result;
	}

	/**
	 * 
	 * @return the backing list (being a filter, this class saves only a reference for the backing list).
	 */
	public List<E> getSource()
	{
		return _backing_list;
	}

	//Notice the place where we use the rule is clearly defined (in the check methods).

	//All the methods realize the following pattern: an appropriate method in the _backing_list is invoked 
	//but first the command is translated from the list index or elements specified to the backing indices 
	//or translated to a list of corresponding backing list elements.

	//Apart from that we check that all the items that we are going to put into the list are visible acording
	//to the rule.
	public boolean add(E o)
	{
		checkVisible(o);
		return _backing_list.add(o);
	}

	public void add(int j, E o)
	{
		checkVisible(o);
		_backing_list.add(findBackingIndex(j), o);
	}

	public boolean addAll(Collection<? extends E> c)
	{
		checkAllVisible(c);
		// size() translates to the backing size, so the elements go after any trailing hidden
		// ones.
		return addAll(this.size(), c);
	}

	public boolean addAll(int i, Collection<? extends E> c)
	{
		checkAllVisible(c);
		return _backing_list.addAll(findBackingIndex(i), c);
	}

	public void clear()
	{
		// removeAll matches by equals(), so hidden elements equal to a visible one are removed as
		// well.
		_backing_list.removeAll(getVisibleRepresentation());
	}

	public boolean contains(Object element)
	{
		// Every query builds a fresh filtered copy, so each call costs a full pass over the
		// backing list.
		return getVisibleRepresentation().contains(element);
	}

	public boolean containsAll(Collection<?> elements)
	{
		return getVisibleRepresentation().containsAll(elements);
	}

	public E get(int index)
	{
		return _backing_list.get(findBackingIndex(index));
	}

	public int indexOf(Object element)
	{
		return getVisibleRepresentation().indexOf(element);
	}

	public boolean isEmpty()
	{
		return getVisibleRepresentation().isEmpty();
	}

	public Iterator<E> iterator()
	{
		return listIterator();
	}

	public int lastIndexOf(Object element)
	{
		return getVisibleRepresentation().lastIndexOf(element);
	}

	public ListIterator<E> listIterator()
	{
		return listIterator(0);
	}

	/**
	 * Returns a <tt>ListIterator</tt> which maintains an iteration using the front list (the visible elements)
	 * and an iterator over the backing list which is kept in step with it, so that modifications are
	 * applied to both.<br>
	 * Whenever the front iterator moves, the backing iterator keeps moving until it reaches the same object;
	 * synchronization is assured by the fact that the backing list has broader (full) set of objects.
	 */
	public ListIterator<E> listIterator(final int start_index)
	{

		return new ListIterator<E>()
		{
			private ListIterator<E> _front_iterator;
			private ListIterator<E> _back_iterator;
			private E _most_recent;
			{
				// Both iterators start at the same element. The front one walks a snapshot, while
				// the back one writes to the real list.
				_front_iterator = getVisibleRepresentation().listIterator(start_index);
				_back_iterator = _backing_list.listIterator(findBackingIndex(start_index));
				_most_recent = null;
			}

			public void add(E element)
			{
				checkVisible(element);
				_front_iterator.add(element);
				_back_iterator.add(element);
				// Both iterators insert before their cursors, so they stay aligned.
				_most_recent = null;
			}

			public boolean hasNext()
			{
				return _front_iterator.hasNext();
			}

			public boolean hasPrevious()
			{
				return _front_iterator.hasPrevious();
			}

			public E next()
			{
				_most_recent = _front_iterator.next();
				// Compares by identity and steps over hidden elements until the back iterator
				// reaches the object the front one returned.
				while (_back_iterator.next() != _most_recent)
				{ /*nothing*/};
				return _most_recent;
			}

			public int nextIndex()
			{
				return _front_iterator.nextIndex();
			}

			public E previous()
			{
				_most_recent = _front_iterator.previous();
				while (_back_iterator.previous() != _most_recent)
				{ /*nothing*/};
				return _most_recent;
			}

			public int previousIndex()
			{
				return _front_iterator.previousIndex();
			}

			public void remove()
			{
				// Each iterator removes the element it returned last, which is the same object.
				_front_iterator.remove();
				_back_iterator.remove();
			}

			public void set(E element)
			{
				checkVisible(element);
				_front_iterator.set(element);
				_back_iterator.set(element);
			}
		};
	}

	/**
	 * Only visible objects may be removed. The backing list removes its first equal element.
	 */
	public boolean remove(Object element)
	{
		checkVisible(element);
		return _backing_list.remove(element);
	}

	public E remove(int index)
	{
		return _backing_list.remove(findBackingIndex(index));
	}

	public boolean removeAll(Collection<?> elements)
	{
		checkAllVisible(elements);
		return _backing_list.removeAll(elements);
	}

	public boolean retainAll(Collection<?> kept)
	{
		// Every element of kept must be visible, otherwise IllegalArgumentException is thrown
		// before anything changes.
		checkAllVisible(kept);
		// remove only the visible elements that are not in kept
		List<E> toRemove = getVisibleRepresentation();
		toRemove.removeAll(kept);
		// Hidden elements are never in toRemove unless equal to a visible one, so they are kept.
		return _backing_list.removeAll(toRemove);
	}

	public E set(int index, E element)
	{
		checkVisible(element);
		return _backing_list.set(findBackingIndex(index), element);
	}

	public int size()
	{
		return getVisibleRepresentation().size();
	}

	public List<E> subList(int from_index, int to_index)
	{
		// A sublist of a snapshot: changes to it do not reach the backing list.
		return getVisibleRepresentation().subList(from_index, to_index);
	}

	public Object[] toArray()
	{
		return getVisibleRepresentation().toArray();
	}

	public <T> T[] toArray(T[] array)
	{
		return getVisibleRepresentation().toArray(array);
	}

	/**
	 * Returns an enumeration over the visible elements, based on the list iterator of this list.
	 * 
	 * @return an enumeration of the visible elements
	 */
	public Enumeration<E> elements()
	{
		// The iterator is created once, when elements() is called.
		final Iterator<E> iterator = iterator();
		return new Enumeration<E>()
		{

			public boolean hasMoreElements()
			{
				return iterator.hasNext();
			}

			public E nextElement()
			{
				return iterator.next();
			}
		};
	}

	/* The fields of the class */

	private final Filter _rule;

	/**
	 * This field saves the list supporting the contents of that filtered list
	 * and saving all the elements it contains.
	 */
	private List<E> _backing_list = new ArrayList<E>();

	/** Creates a new filtered list based on backing_list, using rule when checking
	 * items in the backing_list and proceeding then accoding to the results
	 * @param backing_list
	 * @param rule
	 */
	public FilteredList(List<E> backing_list, Filter rule)
	{
		// The backing list is kept by reference, so changes made through either side show up in
		// the other.
		_rule = rule;
		_backing_list = backing_list;
	}

	private static final long serialVersionUID = -2440572663011929300L;

}
