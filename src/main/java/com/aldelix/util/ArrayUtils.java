package com.aldelix.util;

import com.dalvinia.util.Utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Methods that change an array return a new array. Several return the argument itself when nothing
 * would change, so callers must not assume a distinct copy.
 */
public class ArrayUtils {

	public static String[] addToStringArray(String[] argValues, String newArg) {
		String[] new_args = new String[argValues.length + 1];
		System.arraycopy(argValues, 0, new_args, 0, argValues.length);
		new_args[argValues.length] = newArg;
		return new_args;
	}

	public static int findInStringArray(String[] argValues, String value) {
		for (int i = 0; i < argValues.length; ++i) {
			// Null entries are skipped and a null value never matches, giving -1.
			if (argValues[i] != null && argValues[i].equals(value))
				return i;
		}
		return -1;
	}
	
	public static String toString(String[] values) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		sb.append("[");
		for (String val : values) {
			if (first)
				first = false;
			else
				sb.append(",");
			sb.append(val);
		}
		sb.append("]");
		return sb.toString();
	}
	
	public static String toString(long[] values, long nullValue) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (long value : values) {
			if (first)
				first = false;
			else
				sb.append(", ");
			// An entry equal to nullValue leaves an empty slot between separators, so {1,
			// nullValue, 3} prints as "1, , 3".
			if (value != nullValue) {
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	public static String toDurationStrings(long[] values, long nullValue, int significantDigits) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (long value : values) {
			if (first)
				first = false;
			else
				sb.append(", ");
			if (value != nullValue) {
				sb = DateUtil.toDurationString(value, significantDigits, sb);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Determines if two arrays of objects are pair-wise equal.
	 * 
	 * @param array1
	 * @param array2
	 * @return <code>true</code> if the arrays have the same length and pair-wise
	 *         equal elements
	 */
	public static boolean equals(Object[] array1, Object[] array2) {
		if (array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; ++i) {
			// A null element is equal only to a null element.
			if (!Utils.equal(array1[i], array2[i]))
				return false;
		}
		return true;
	}
	
	public static int sum(int[] values) {
		int total = 0;
		// int addition wraps on overflow; longSum widens each element before adding.
		for (int i = values.length - 1; i >= 0; --i) {
			total += values[i];
		}
		return total;
	}
	
	public static long longSum(int[] values) {
		long total = 0;
		for (int i = values.length - 1; i >= 0; --i) {
			total += values[i];
		}
		return total;
	}
	
	public static long sum(long[] values) {
		long total = 0;
		for (int i = values.length - 1; i >= 0; --i) {
			total += values[i];
		}
		return total;
	}

	public static long longSum(Number[] values) {
		long total = 0;
		for (int i = values.length - 1; i >= 0; --i) {
			total += values[i].longValue();
		}
		return total;
	}

	public static int[] toArray(Collection<Integer> collection) {
		return toIntArray(collection);
	}
	
	/**
	 * Capacity is taken from size() before iterating. More elements than that turns the index
	 * overflow into a ConcurrentModificationException, and fewer is reported the same way below.
	 * intValue() truncates wider numbers, and a null element throws NullPointerException.
	 */
	public static int[] toIntArray(Collection<? extends Number> collection) {
		Iterator<? extends Number> itor = collection.iterator();
		int[] array = new int[collection.size()];
		int i = 0;
		while (itor.hasNext()) {
			int val = itor.next().intValue();
			try {
				array[i++] = val;
			}
			catch (ArrayIndexOutOfBoundsException e) {
				final ConcurrentModificationException cme = new ConcurrentModificationException("No reserved capacity for element # " + i); 
				cme.initCause(e);
				throw cme;
			}
		}
		if (array.length != i)
			throw new ConcurrentModificationException("Discovered only " + i + " elements after reserving capacity for " + array.length);
		return array;
	}
	
	public static boolean addAllToCollection(int[] values, Collection<? super Integer> collection) {
		boolean changed = false;
		for (int value : values) {
			changed |= collection.add(value);
		}
		return changed;
	}
	
	public static boolean addAllToCollection(long[] values, Collection<? super Long> collection) {
		boolean changed = false;
		for (long value : values) {
			changed |= collection.add(value);
		}
		return changed;
	}

	public static <T> T last(T[] array) {
		try {
			// An empty array surfaces as NoSuchElementException, with the index error as its
			// cause.
			return array[array.length - 1];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			final NoSuchElementException nse = new NoSuchElementException();
			nse.initCause(e);
			throw nse;
		}
	}

	public static int indexOf(Object[] array, Object object) {
		for (int i = 0; i < array.length; ++i) {
			if (Utils.equal(array[i], object))
				return i;
		}
		return -1;
	}

	public static void guardAgainstNullContents(Object[] values) {
		for (int i = 0, n = values.length; i < n; ++i) {
			if (values[i] == null) {
				throw new NullPointerException("Null value at index: " + i);
			}
		}
	}

	public static int indexOf(int[] values, int object) {
		for (int i = 0; i < values.length; ++i) {
			if (values[i] == object)
				return i;
		}
		return -1;
	}
	
	public static <T> T[] addTo(T[] array, T object) {
		return insert(array, object, array.length);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] insert(T[] array, T object, int index) {
		// The new array has the argument's runtime component type, so a String[] stays a String[].
		// index may range from 0 to array.length; addTo passes array.length to append.
		T[] new_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, new_array, 0, index);
		new_array[index] = object;
		System.arraycopy(array, index, new_array, index + 1, array.length - index);
		return new_array;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] insert(T[] array, T[] objects, int index) {
		if (objects.length == 0)
			return array;
		T[] new_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + objects.length);
		System.arraycopy(array, 0, new_array, 0, index);
		System.arraycopy(objects, 0, new_array, index, objects.length);
		System.arraycopy(array, index, new_array, index + objects.length, array.length - index);
		return new_array;
	}
	
	public static <T> T[] replaceIndex(T[] array, T object, int index) {
		T[] new_array = array.clone();
		new_array[index] = object;
		return new_array;
	}
	
	public static <T> T[] removeFrom(T[] array, T object) {
		int i = indexOf(array, object);
		if (i < 0)
			return array;
		return removeIndex(array, i);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] removeIndex(T[] array, int index) {
		// An empty array fails here with NegativeArraySizeException.
		T[] new_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
		System.arraycopy(array, 0, new_array, 0, index);
		System.arraycopy(array, index + 1, new_array, index, array.length - (index + 1));
		return new_array;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] removeIndices(T[] array, int ... index_list) {
		if (index_list.length == 0)
			return array;
		// This sorts the index array in place, which a caller passing its own array will see.
		// Indices must be distinct and within bounds. Example: length 5 with indices {3,1} copies
		// elements 0, 2 and 4 into a length-3 array.
		Arrays.sort(index_list);
		T[] new_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - index_list.length);
		int src_index = 0;
		int dst_index = 0;
		for (int i = 0; i < index_list.length; ++i) {
			int index = index_list[i];
			System.arraycopy(array, src_index, new_array, dst_index, index - src_index);
			dst_index += index - src_index;
			src_index = index + 1;
		}		
		System.arraycopy(array, src_index, new_array, dst_index, array.length - src_index);
		return new_array;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] removeIndices(T[] array, BitSet index_list) {
		final int card = index_list.cardinality();
		if (card == 0)	// Typically nothing really removed...
			return array;
		T[] new_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - card);
		int src_index = 0;
		int dst_index = 0;
		int removed = 0;
		// Each pass copies the run before the next set bit and skips that bit. If the count
		// differs from the cardinality read before the loop, the BitSet changed meanwhile.
		for (int index; (index = index_list.nextSetBit(src_index)) >= 0; src_index = index + 1) {
			System.arraycopy(array, src_index, new_array, dst_index, index - src_index);
			dst_index += index - src_index;
			++removed;
		}		
		if (card != removed)
			throw new ConcurrentModificationException();
		System.arraycopy(array, src_index, new_array, dst_index, array.length - src_index);
		return new_array;
	}

	/**
	 * Rotates values so that object moves to finalIndex from its current location. For example:<br>
	 * Consider the following values array: [a,b,c,d,e]<br><br>
	 * 
	 * Calling rotateToIndex(values, c, 0) returns: [c,a,b,d,e]<br>
	 * Calling rotateToIndex(values, e, 2) returns: [a,b,e,c,d]<br>
	 * Calling rotateToIndex(values, e, 4) returns: [a,b,c,d,e]<br><br>
	 * 
	 * Note that since a new array is returned when necessary, users should not count on the
	 * values being changed (though the order of the elements again positions of the elements
	 * will change).
	 * 
	 * @param array - The array to rotate.
	 * @param object - the value whose position will change
	 * @param finalIndex - the finalIndex in values where the object at initialIndex should be located
	 * @return a new array with the rotation applied, or the original array if no change was
	 * necesary
	 */
	public static <T> T[] rotateToIndex(T[] array, T object, int finalIndex) {
		// Provide fast return for objects already in place.
		if (Utils.equal(array[finalIndex], object))
			return array;
		// indexOf returns the first equal element. Because the fast path compares by equality, an
		// equal duplicate already at finalIndex leaves the array unchanged.
		int initialIndex = indexOf(array, object);
		if (initialIndex < 0)
			throw new IllegalArgumentException("object is not a member of values");
		return rotateIndicies(array, initialIndex, finalIndex);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] rotateIndicies(T[] array, int initialIndex, int finalIndex) {
		if (0 <= initialIndex && initialIndex < array.length) {
			if (0 <= finalIndex && finalIndex < array.length) {
				if (initialIndex == finalIndex) {
					return array;
				}
				else {
					T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length);
					if (initialIndex < finalIndex) {
						System.arraycopy(array, 0, result, 0, initialIndex);	// Copy anything before before the "rotation point".
						System.arraycopy(array, initialIndex + 1, result, initialIndex, finalIndex - initialIndex);	// Shift all intermediate elements... 
						// The post-increment makes finalIndex the first tail slot. For [a,b,c,d,e]
						// moving index 1 to 3: a is kept, c and d shift down, b lands at 3, and e
						// is copied.
						result[finalIndex++] = array[initialIndex]; // Place the new object in its final position.
						System.arraycopy(array, finalIndex, result, finalIndex, array.length - finalIndex);// Copy anything after the "rotation point". 
					}
					else {
						System.arraycopy(array, 0, result, 0, finalIndex);	// Copy anything before before the "rotation point".
						result[finalIndex] = array[initialIndex]; // Place the new object in its final position.
						System.arraycopy(array, finalIndex, result, finalIndex + 1, initialIndex - finalIndex);	// Shift all intermediate elements...
						// The pre-increment makes initialIndex the first index after the moved
						// element, where the unchanged tail begins.
						System.arraycopy(array, ++initialIndex, result, initialIndex, array.length - initialIndex);// Copy anything after the "rotation point".
					}
					return result;
				}
			}
			else {
				throw new ArrayIndexOutOfBoundsException("Target out of bounds: " + finalIndex);
			}
		}
		else {
			throw new ArrayIndexOutOfBoundsException("Source out of bounds: " + initialIndex);
		}
	}

	/**
	 * Determines if two arrays are of the same size and are related by an arbitrary regional rotation.
	 * 
	 * @param data1
	 * @param data2
	 * @return the detected rotation, or {@code null}
	 */
	public static DetectedRotation detectRotation(Object[] data1, Object[] data2) {
		if (data1.length != data2.length) {
			return null;
		}
		int len = data1.length;

		// Worked example: [a,b,c,d,e] against [a,c,d,b,e] gives start 1 and end 4. The scan below
		// stops at sep 3 with match_length 1 and returns the rotation (1,3,4), meaning b moved
		// from index 1 to index 3.
		int start				= measureAscendingSequenceEquality(data1, 0, data2, 0, len);
		assert areRegionsEqual(data1, 0, data2, 0, start);
		if (start == len) {
			// The arrays are equal.
			return DetectedRotation.NO_ROTATION;
		}
		// Limiting the backward scan to len - start keeps it from overlapping the common prefix.
		// Since data1[start] differs from data2[start], end is at least start + 1.
		int end					= len - measureDescendingSequenceEquality(data1, len, data2, len, len - start);
		assert areRegionsEqual(data1, end, data2, end, len - end);
		int move_length			= end - start;
		assert move_length >= 1;	// At least one object in the middle to test.
		
		// Find the position in data2 where the leading part of the region of data1 starts.
		int sep = start;
		int match_length;
		// Each pass tries a larger shift, asking whether the leading match_length elements of the
		// data1 region appear at sep in data2. If the length runs out, no rotation explains the
		// difference.
		do {
			++sep;
			match_length = end - sep;
			if (match_length <= 0) {
				return null;	// Miss-match.
			}
		} while (!areRegionsEqual(data1, start, data2, sep, match_length));

		// The remainder of the region must match as well.
		if (!areRegionsEqual(data2, start, data1, start + match_length, move_length - match_length)) {
			return null;
		}
		return new DetectedRotation(start, sep, end);
	}

	/**
	 * Determines if a region of one array {@code data1} is equivalent to a region
	 * in the another array {@code data2}
	 * 
	 * @param data1 the first array
	 * @param start1 start index in {@code data1}
	 * @param data2 the second array
	 * @param start2 start index in {@code data2}
	 * @param length of the region
	 * @return {@code true} if the regions are equivalent
	 */
	private static boolean areRegionsEqual(Object[] data1, int start1, Object[] data2, int start2, int length) {
		// OR-ing the values leaves the sign bit set if any of them is negative, so one test
		// rejects all three.
		if ((start1 | start2 | length) < 0) {
			throw new IllegalArgumentException();
		}
		if (start1 + length > data1.length) {
			throw new IndexOutOfBoundsException();
		}
		if (start2 + length > data2.length) {
			throw new IndexOutOfBoundsException();
		}
		if (data1 == data2 && start1 == start2) {
			return true;
		}
		while (length-- > 0) {
			if (!Utils.equal(data1[start1 + length], data2[start2 + length])) {
				return false;
			}
		}
		return true;
	}

	private static int measureAscendingSequenceEquality(Object[] data1, int start1, Object[] data2, int start2, int max_compare) {
		int i = 0;
		for(; i < max_compare && Utils.equal(data1[start1 + i], data2[start2 + i]); ++i) {
			// Advance each array until a miss-match occurs.
		}
		return i;
	}

	/**
	 * start1 and start2 are exclusive ends. Indices are compared downward from start - 1, and the
	 * result counts the matching trailing elements.
	 */
	private static int measureDescendingSequenceEquality(Object[] data1, int start1, Object[] data2, int start2, int max_compare) {
		int i = 1;
		for(; i <= max_compare && Utils.equal(data1[start1 - i], data2[start2 - i]); ++i) {
			// Advance each array until a miss-match occurs.
		}
		return i - 1;
	}	

	/**
	 * Describes a circular shift (aka: rotation) of the data contained in a region of an array.
	 * <p>
	 * The region from {@code _start} (inclusive) to {@code _end} (exclusive) of an array was
	 * rotated about position {@code _sep}.
	 * <p>
	 * The contract specifies that {@code _start &le; _sep &le;_end}, but either of the extremes
	 * means a rotation of zero length.
	 *
 	 */
	public static class DetectedRotation {
		DetectedRotation(int start, int sep, int end) {
			if (!(0 <= start && start <= sep && sep <= end)) {
				throw new IllegalArgumentException("[" + start + "," + sep + "," + end + "]");
			}
			_start = start;
			_sep = sep;
			_end = end;
		}

		public int getRotatedRegionLength() {
			return _sep - _start;
		}

		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (!(object instanceof DetectedRotation)) {
				return false;
			}
			final DetectedRotation rot = (DetectedRotation)object;
			// Equality and the hash both use the canonical separator, so (2,5,7) and (2,4,7)
			// compare equal and hash alike.
			return _start == rot._start && _end == rot._end && getCanonicalSeperator() == rot.getCanonicalSeperator();
		}

		public int hashCode() {
			return Integer.rotateLeft(_start, 16) ^ Integer.rotateRight(_end, 8) ^ getCanonicalSeperator();
		}

		private final int _start;
		private final int _end;
		private final int _sep;

		private int getCanonicalSeperator() {
			// A rotation about _sep equals one about _start + (_end - _sep); the canonical
			// separator is the one of the two nearer to _start.
			int dist_from_back = _end - _sep;
			int dist_from_front = _sep - _start;
			return _start + Math.min(dist_from_back, dist_from_front);
		}

		public String toString() {
			return "Rotation of region [" + _start + "," + _end + "] about position " + _sep;
		}

		/**
		 * For origin 1, target 3 and length 1 this yields (1,3,4), the same value detectRotation
		 * gives when b moves from 1 to 3. Equal origin and target give NO_ROTATION whatever the
		 * length.
		 */
		public static DetectedRotation withOriginTargetAndLength(int origin, int target, int length) {
			if (origin < target) {
				return new DetectedRotation(origin, target, target + length);
			}
			else if (target < origin) {
				return new DetectedRotation(target, origin, origin + length);
			}
			else {
				return NO_ROTATION;
			}
		}

		/**
		 * This is an empty region at 0, shared by every comparison that finds no rotation.
		 */
		public static final DetectedRotation NO_ROTATION = new DetectedRotation(0, 0, 0);
	}


	@SuppressWarnings("unchecked")
	public static <T> T[] removeRegion(T[] values, int start, int length) {
		// The OR test rejects a negative start or length in one comparison.
		if ((start | length) < 0) {
			throw new IllegalArgumentException("offset=" + start + ", length=" + length);
		}
		final int end = start + length;
		if (end > values.length) {
			throw new ArrayIndexOutOfBoundsException(end);
		}
		if (length == 0) {
			return values;
		}
		T[] new_array = (T[])Array.newInstance(values.getClass().getComponentType(), values.length - length);
		System.arraycopy(values, 0, new_array, 0, start);	// Copy anything before the removed region.
		System.arraycopy(values, end, new_array, start, values.length - end);// Copy anything after the removed region. 
		return new_array;
	}

	/**
	 * The result is always an Object[], whatever the inputs' component types, except when one
	 * input is empty and the other is returned itself.
	 */
	public static Object[] join(Object[] values1, Object[] values2) {
		if (values1.length == 0) {
			return values2;
		}
		if (values2.length == 0) {
			return values1;
		}
		Object[] result = new Object[values1.length + values2.length];
		System.arraycopy(values1, 0, result, 0, values1.length);	
		System.arraycopy(values2, 0, result, values1.length, values2.length); 
		return result;
	}
}
