package com.dalvinia.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class CollectionUtils {

	/** Iterates over each element of the smaller set and returns
	 *   the first element it encounters which is also in the other set.
	 *   <p/>
	 *   Iterating over the smaller set and calling {@link Set#contains(Object)} on the larger
	 *    one needs fewer operations than the other way around.
	 * @param <T> the type of Objects stored in the Sets passed as parameters
	 * @param smallest a set of Objects to compare the elements vs 'other'
	 * @param other another set of Objects
	 * @return the first Object found in the smaller set that is also in the other set.
	 * @throws NoSuchElementException if no common element can be found
	 */
	public static <T> T firstCommonElement(Set<T>  smallest, Set<T>  other) throws NoSuchElementException {
		// make 'smallest' refer to the set with fewer elements
		if (other.size() < smallest.size()) {
			// On equal sizes no swap happens, so the first argument is the one iterated.
			final Set<T> temp = other;
			other = smallest;
			smallest = temp;
		}
	
		// The element returned depends on the iteration order of the smaller set.
		for (final T x : smallest)
			// if we find a common elem, return it
			if (other.contains(x)) 
					return x;
		
		
		throw new NoSuchElementException();
	}
	


	static public <T> T first(Collection<T> list) throws NoSuchElementException {
		// An empty collection makes the iterator's next() throw NoSuchElementException.
		return list.iterator().next();
	}

	static public <T> T last(List<T> list) throws NoSuchElementException {
		if	(list.isEmpty())
			throw new NoSuchElementException();
		
		return list.get(list.size() - 1);
	}

	static public <T> Set<? extends T> join(final Set<? extends T> a, final Set<? extends T> b) {
		// When one set is empty, the other argument itself is returned rather than a copy, so
		// changes to the result reach that set.
		if (a.isEmpty())
			return b;
		else if (b.isEmpty())
			return a;
		// Keeps a's order, followed by the elements of b not already present.
		final Set<T> mix = new LinkedHashSet<T>(a.size() + b.size() + 5); // assume only a few overlaps
		mix.addAll(a);
		mix.addAll(b);
		return mix;		
	}

	static public boolean containsIdentity(Collection<?> c, Object x) {
		// Compares with ==, not equals(), so an equal but distinct object is not found.
		for (Object y: c)
			if (y == x) return true;
		return false;
	}
	
	static public <T> Set<T> toSet(T... arr) {
		final Set<T> set = new LinkedHashSet<T>(arr.length + 10);
		// Duplicates in arr collapse to their first occurrence, keeping order.
		Collections.addAll(set, arr);
		return set;
	}

	public static <T> List<T> flatten(Collection<? extends Collection<T>> c) {
		final List<T> list = new ArrayList<T>(Math.max(20, c.size() * 5));
		for (Collection<T> subC: c)
			list.addAll(subC);
		return list;
	}

    /**
     * @param <T> The class in which the output array MUST have
     * @param collection the collection to convert to an array.
     * @return an array with elements equal to the entries from collection, but stored
     *   as a Java native array
     * @throws ArrayStoreException if the class parameter is not compatible with the elements
     *   in the collection parameter.
     * @throws NullPointerException if the collection or class parameter is null
     * @see Collection#toArray(Object[])
     */
    @SuppressWarnings("unchecked")
	public static <T> T[] castAll(final Collection<?> collection
            , Class<T> aClass) throws ArrayStoreException
	{

		// The array is sized exactly, so toArray fills and returns it. An element not assignable
		// to aClass throws ArrayStoreException.
		return collection.toArray(  (T[]) Array.newInstance(aClass, collection.size()));
	}

    /**
     * Iterates through c.  All elements of c
     *    that are present anywhere else in c are added to the result collection {@link LinkedHashSet}.
     *    If no elements of c are duplicates, then an empty Set is returned, which cannot be added to.
     * @param <T> the type of elements of c
     * @param c a collection
     * @return the Set of duplicates that are contained in the Collection parameter.
     */
    public static <T> Set<T> getDuplicates(final Collection<T> c)	{
    	Set<T> set = null;
    	if	(c.size() >= 2) {
    		final Set<T> all = new HashSet<T>();
    		for (T elem: c) {
    			// add() fails on the second and later occurrences, so each duplicated value
    			// appears once, in order of its second occurrence.
    			if	(!all.add(elem)) {
    				if	(set == null) {
    					// there is a duplicate!!
    					set = new LinkedHashSet<T>();
    				}
    				set.add(elem);
    			}
    		}
    	}
    	
    	if	(set == null)
    		set = Collections.emptySet();
    	return set;
    }

}
