package com.aldelix.util;

import com.dalvinia.util.Utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayUtils  {
    /**
     * Always returns a new array one longer; e.g. {"a","b"} plus "c" gives {"a","b","c"}.
     */
    public static String[] addToStringArray(String[] array, String string) {
        String[] new_array = new String[array.length + 1];
        System.arraycopy(array, 0, new_array, 0, array.length );
        new_array[array.length] = string;
        return new_array;
    }

    /**
     * @param array
     * @param string
     *
     * @return index of string or -1 if not found
     */
    public static int findInStringArray(String[] array, String string) {
        for (int i = 0; i < array.length; i++) {
            // Null entries are skipped, so a null search string is never found and yields -1.
            if (array[i] != null) {
                if (array[i].equals(string)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns comma separated values from the given <code>long</code> array
     *
     *
     * @param values
     * @param empty_value comma structure is preserved, but appearance of this
     *      value inserts the empty string
     *
     * @return comma separated values
     */
    public static String toString(long[] values, long empty_value) {
        StringBuffer out = new StringBuffer();
        boolean first_element = true;
        for (long l : values) {
            if (first_element) {
                first_element = false;
            } else {
                out.append(", ");
            }
            // Skipped values keep their separators, e.g. {1,-1,3} with empty_value -1 gives "1, ,
            // 3"; an empty array gives "".
            if (l != empty_value) {
                out.append(l);
            }
        }
        return out.toString();
    }

    /**
     * Returns comma separated duration values from the given <code>long</code> array
     *
     *
     * @param values
     * @param empty_value comma structure is preserved, but appearance of this
     *      value inserts the empty string
     * @param precision the precision of each duration, @see
     *        {@link DateUtil#toDurationString(long, int)}
     *
     * @return comma separated values
     */
    public static String toDurationStrings(long[] values, long empty_value, int precision) {
        StringBuffer out = new StringBuffer();
        boolean first_element = true;
        for (long l : values) {
            if (first_element) {
                first_element = false;
            } else {
                out.append(", ");
            }
            if (l != empty_value) {
                // toDurationString appends to the buffer and returns the one to keep using.
                out = DateUtil.toDurationString(l, precision, out);
            }
        }
        return out.toString();
    }

    public static boolean equals(String[] arrray1, String[] array2) {
        if (arrray1.length != array2.length) {
            return false;
        }

        for (int i = 0; i < arrray1.length; i++) {
            // A null element is equal only to a null element.
            if (!Utils.equal(arrray1[i], array2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param values
     *
     * @return sum of all values in <code>values</code>
     */
    public static int sum(int[] values) {
        // The int total wraps on overflow, e.g. two Integer.MAX_VALUE values give -2; longSum
        // gives 4294967294.
        int sum = 0;
        for (int index = values.length - 1; index >= 0; index--) {
            sum += values[index];
        }
        return sum;
    }

    /**
     * @param values
     *
     * @return sum of all values in <code>values</code>
     */
    public static long longSum(int[] values) {
        long sum = 0;
        for (int index = values.length - 1; index >= 0; index--) {
            sum += values[index];
        }
        return sum;
    }

    /**
     * @param values
     *
     * @return sum of all values in <code>values</code>
     */
    public static long sum(long[] values) {
        long sum = 0L;
        for (int index = values.length - 1; index >= 0; index--) {
            // Overflow of the long total wraps silently.
            sum += values[index];
        }
        return sum;
    }

    public static long longSum(Number[] values) {
        long sum = 0;
        for (int index = values.length - 1; index >= 0; index--) {
            // longValue truncates fractions, e.g. a Double of 2.7 adds 2; a null element throws
            // NullPointerException.
            sum += values[index].longValue();
        }
        return sum;
    }

    /**
     * Returns array of unboxed integers as found in given collection.
     *
     * @param values collection of integers--Collection<Integer>
     *
     * @return unboxed interger array.
     */
    public static int[] toArray(Collection<Integer> values) {
        return toIntArray(values);
    }

    /**
     * <p>Returns array of <code>int</code>s as found in the given collection.
     *
     *
     * @param values collection of integral <code>Number</code>s e.g.,
     *        <code>Integer</code>s, <code>Byte</code>s, etc.
     *
     * @return array of <code>int</code>s corresponding to the values in the
     *         given collection
     */
    public static int[] toIntArray(Collection<? extends Number> values) {
        Iterator<? extends Number> it = values.iterator();
        /**
         * Reserve room for all elements in the collection
         * and fill in  every slot--detect concurrent modifications that break this contract
         */
        int[] array = new int[values.size()];
        int count = 0;

        while (it.hasNext()) {
            // intValue narrows larger types, so a Long beyond int range wraps.
            int value = it.next().intValue();
            try {
                // The array was sized from size(); running past it means the collection grew
                // during iteration.
                array[count++] = value;
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                ConcurrentModificationException cme = new 
                    ConcurrentModificationException("No reserved capacity for element # " + count);
                cme.initCause(aioobe);
                throw cme;
            }
        }

        // Fewer elements than reserved means the collection shrank during iteration.
        if (array.length != count) {
            throw new ConcurrentModificationException(
                "Discovered only " + count + " elements after reserving capacity for " + array.length);
        }

        return array;
    }

    public static boolean addAllToCollection(int[] values, Collection<? super Integer> collection) {
	boolean modified = false;
        for (int i : values) {
            // |= does not short-circuit, so every value is added; the result is true if any add
            // changed the collection.
            modified |= collection.add(i);
        }
        return modified;
    }

    public static boolean addAllToCollection(
	long[] values,
	Collection<? super Long> collection) {
	boolean modified = false;
        for (long l: values) {
            modified |= collection.add(l);
        }
        return modified;
    }

    /**
     * Return the last element of the given array
     *
     *
     * @param <T> member type
     * @param array
     *
     * @return last element
     */
    public static <T> T last(T[] array) {
        try {
            // An empty array reports NoSuchElementException rather than an index error.
            return array[array.length - 1];
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            NoSuchElementException nsee = new NoSuchElementException();
            nsee.initCause(aioobe);
            throw nsee;
        }
    }

    /**
     * Returns the index of the first occurrence of the given element in the array,
     * or -1 if this array does not contain the element.
     *
     *
     * @param array
     * @param element
     *
     * @return index of first occurrence of <code>element</code> in <code>array</code>
     */
    public static int indexOf(Object[] array, Object element) {
        for (int i = 0; i < array.length; i++) {
            if (Utils.equal(array[i], element)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first occurrence of the given element in the array,
     * or -1 if this array does not contain the element.
     *
     *
     * @param array
     * @param element
     *
     * @return index of first occurrence of <code>element</code> in <code>array</code>
     */
    public static int indexOf(int[] array, int element) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>Add a single element to the given array.
     *
     * @param <T>
     * @param array
     * @param element
     *
     * @return
     */
    public static <T> T[] addTo(T[] array, T element) {
        return insert(array, element, array.length);
    }

    public static <T> T[] insert(T[] array, T element, int index) {
        // Creating by component type keeps the runtime type, so a String[] stays a String[]. index
        // must be 0..length; e.g. {a,b,c} with x at 1 gives {a,x,b,c}.
        T[] ret_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, ret_array, 0, index);
        ret_array[index] = element;
        System.arraycopy(array, index, ret_array, index + 1, array.length - index);
        return ret_array;
    }

    public static <T> T[] replaceIndex(T[] array, T element, int index) {
        // Shallow copy; the incoming array is left unchanged.
        T[] ret_array = array.clone();
        ret_array[index] = element;
        return ret_array;
    }

    /**
     * <p>Removes the first occurance of <code>element</code> found in the
     * given array.
     *
     * @param <T>
     * @param array
     * @param element
     *
     * @return array without the element or the array itself if the element
     *         is not found
     */
    public static <T> T[] removeFrom(T[] array, T element) {
        int index = indexOf(array, element);
        if (index < 0) {
            // Returns the same instance when absent, so identity shows whether anything was
            // removed.
            return array;
        }
        return removeIndex(array, index);
    }

    /**
     * @param <T>
     * @param array
     * @param index
     * @return array with element removed
     */
    public static <T> T[] removeIndex(T[] array, int index) {
        // e.g. {a,b,c} without index 1 gives {a,c}; the original is not modified.
        T[] ret_array = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, ret_array, 0, index);
        System.arraycopy(array, index + 1, ret_array, index, array.length - (index + 1));
        return ret_array;
    }

    /**
     * @param <T>
     * @param array
     * @param indices
     * @return array with elements removed
     */
    public static <T> T[] removeIndices(T[] array, int... indices) {
        if (indices.length == 0) return array;
        // Sorts the caller's index array in place. Ascending order lets one pass copy the runs
        // between removed slots.
        Arrays.sort(indices);
        T[] ret_array = (T[])Array.newInstance(
            array.getClass().getComponentType(),
            array.length  - indices.length);
        int index = 0;
        for (int i = 0; i < indices.length; i++) {
            // index of the element to remove
            int byte_index = indices[i];
            // i elements have been skipped so far, so the run lands at index - i. For {a,b,c,d,e}
            // with indices {1,3} the result is {a,c,e}.
            System.arraycopy(array, index, ret_array, index - i, byte_index - index);
            index = byte_index + 1;
        }
        System.arraycopy(array, index, ret_array, index - indices.length, array.length - index);
        return ret_array;
    }

    /**
     * Removes the elements specified by the incoming BitSet.  The BitSet should contain
     * set bits only in positions corresponding to elements from the incoming array that should
     * be removed.
     *
     * @param <T>
     * @param array
     * @param indices
     *
     * @return array with elements corresponding to those in the incoming array, less those
     *      indexed by set bits in the incoming <i>indices</i>
     */
    public static <T> T[] removeIndices(T[] array, BitSet indices) {
        // Bit count sizes the result, e.g. {a,b,c,d} with bits 0 and 2 gives {b,d}.
        int num_filtered_bits = indices.cardinality();
        // just return the incoming array if there are no bits set
        if (num_filtered_bits == 0) return array;

        // resulting size of the filtered array
        T[] ret_array = (T[])Array.newInstance(
            array.getClass().getComponentType(), array.length  - num_filtered_bits);

        int from_index = 0;
        int array_index = 0;
        int next_index = 0;
        while ((next_index = indices.nextSetBit(from_index)) >= 0) {
            // Copies the run before the next set bit, shifted left by the number of bits already
            // passed.
            System.arraycopy(array, from_index, ret_array, from_index - array_index, next_index - from_index);
            array_index++;
            from_index = next_index +1;
        }

        // A mismatch means the BitSet changed between counting and scanning.
        if (num_filtered_bits != array_index) {
            throw new ConcurrentModificationException();
        }

        // copy what is left
        System.arraycopy(array, from_index, ret_array, from_index - num_filtered_bits, array.length - from_index);

        return ret_array;
    }

    /**
     * <p>Rotate the to the front (low index) or end (high index) of the array
     * so that it assumes the desired index.  If the element is already at that index
     * the incoming array is returned.  All other elements are shifted.
     * This method does not modify the incoming array.
     *
     *
     * @param <T> inner type of array
     * @param array incoming array
     * @param element element to rotate
     * @param target_index the desired index of the given element in the resulting array
     *
     * @return array in which the given element assumes the desired target index
     */
    public static <T> T[] rotateToIndex(T[] array, T element, int target_index) {

        // if the element is already appropriately located, just return the array
        if (Utils.equal(array[target_index], element)) {
            // Checked before any bounds test, so an out-of-range target_index throws
            // ArrayIndexOutOfBoundsException here.
            return array;
        }

        int source_index = indexOf(array, element);
        if (source_index < 0) {
            throw new IllegalArgumentException("object is not a member of values");
        }

        return rotateIndicies(array, source_index, target_index);
    }

    /**
     * Rotate the source index to the target index with the target index
     * then assuming it's former value's target index
     *
     *
     * @param <T>
     * @param array
     * @param source_index
     * @param target_index
     *
     * @return array resulting from rotating the source to the target
     */
    public static <T> T[] rotateIndicies(T[] array, int source_index, int target_index) {
        if (source_index < 0 || source_index >= array.length) {
            throw new ArrayIndexOutOfBoundsException("Source out of bounds: " + source_index);
        }

        if (target_index < 0 || target_index >= array.length) {
            throw new ArrayIndexOutOfBoundsException("Target out of bounds: " + target_index);
        }

        // no change necessary, given values already appropiratly located
        if (source_index == target_index) {
            // Returns the same instance; every other path returns a new array.
            return array;
        }

        // copy and pop the current object
        T[] new_array = (T[])Array.newInstance(
            array.getClass().getComponentType(), array.length);

        if (source_index < target_index) {
            // Moving right: elements between shift left one. {a,b,c,d,e} with source 1, target 3
            // gives {a,c,d,b,e}.
            System.arraycopy(array, 0, new_array, 0, source_index); // copy to index
            System.arraycopy(array, source_index + 1, new_array, source_index, target_index - source_index); // pop old index
            new_array[target_index++] = array[source_index]; // insert at index and increment
            System.arraycopy(array, target_index, new_array, target_index, array.length - target_index); // copy rest
        } 
	else {
            // Moving left: elements between shift right one. {a,b,c,d,e} with source 3, target 1
            // gives {a,d,b,c,e}.
            System.arraycopy(array, 0, new_array, 0, target_index); // copy to index
            new_array[target_index] = array[source_index]; // insert at index
            System.arraycopy(array, target_index, new_array, target_index + 1, source_index - target_index);
            source_index++; // need to move beyond source object
            System.arraycopy(array, source_index, new_array, source_index, array.length - source_index); // copy rest
	}

        return new_array;
    }

    /**
     * Remove the given range of elements from the incoming array
     *
     * @param <T>
     * @param array
     * @param start
     * @param size number of elements to remove
     *
     * @return Array instance consisting of the all elements besides those
     *       from start to start+size exclusive
     */
    public static <T> T[] removeRegion(T[] array, int start, int size) {
        if (start < 0 || size < 0) {
            throw new IllegalArgumentException("offset=" + start + ", length=" + size);
        }
        if (start + size > array.length) {
            throw new ArrayIndexOutOfBoundsException(start + size);
        }

        // Same instance when nothing is removed; validation still runs first, so bad arguments
        // throw even for size 0.
        if (size == 0 ) return array;

        T[] new_array = (T[])Array.newInstance(
            array.getClass().getComponentType(), array.length - size);

        // e.g. {a,b,c,d,e} with start 1, size 2 gives {a,d,e}.
        System.arraycopy(array, 0, new_array, 0, start);
        System.arraycopy(array, start + size, new_array, start, array.length - (start + size));

        return new_array;
    }
}
