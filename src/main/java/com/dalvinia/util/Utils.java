package com.dalvinia.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class for helping with the implimentation of equals and hashcode functions.
 * 
 */
public abstract class Utils {

    /** The platform dependent EOL character or characters. */
    public final static String EOL = System.getProperty("line.separator");

    /**
     * Checks to see if two objects are equal.  If they are both {@code null}, then they are
     * considered equal.
     *
     * @param one First object
     * @param two Second object
     * @return true if they are equal
     */
    public static boolean equal(Object one, Object two) {
        // Two nulls are equal, and a null and a non-null are not; otherwise one.equals(two)
        // decides.
        if (one == two) {
            return true;
        }
        return (one != null) && one.equals(two);
    }

    /**
     * Checks to make sure that the collection provided is the same size and has the same members in it.
     *
     * @param one First collection
     * @param two Second collection
     * @return true if they are collectively equal
     */
    public static boolean collectivelyEqual(Collection<?> one, Collection<?> two) {
        if (one == two) {
            return true;
        }
        if ((one == null) || (two == null)) {
            return false;
        }
        // Equal sizes plus containment in both directions; duplicate counts are not compared, so
        // [a, a, b] equals [a, b, b].
        if (one.size() != two.size()) {
            return false;
        }

        if (one.containsAll(two) && two.containsAll(one)) {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the first bitset container all the bits that are set in
     * the second bitset
     *
     * @param superset  BitSet that may, or may not contain all the bits
     * @param subset BitSet that may, or may not  be contained by {@code superset}
     * @return boolean indicating if {@code superset} contains all the bits
     * contained in {@code subset}
     */
    public static boolean containsSetBits(BitSet superset, BitSet subset) {
        if (superset == null) {
            throw new NullPointerException("container");
        }
        if (subset == null) {
            throw new NullPointerException("bits");
        }

        // Use a heuristic opperation to early out
        if (superset == subset) {
            return true;
        }

        // Or the two, and if it comes out with the same result we know that
        // the first contains the second
        BitSet test = (BitSet) superset.clone();
        // OR-ing subset into the copy leaves it unchanged only when every bit of subset is already
        // set in superset. The clone keeps superset itself untouched. Example: {1, 3} OR {3} is
        // still {1, 3}, so the result is true.
        test.or(subset);
        return test.equals(superset);
    }

    public static boolean equivilent(Throwable one, Throwable two) {
        if (one == two) {
            return true;
        }
        // Two nulls were already caught by ==, so this rejects exactly one null. Causes are
        // compared with equals, not with this method, and stack traces element by element.
        if ((one == null) ^ (two == null)) {
            return false;
        }

        return ((one.getClass() == two.getClass())
            && Utils.equal(one.getMessage(), two.getMessage())
            && Utils.equal(one.getCause(), two.getCause())
            && Arrays.equals(one.getStackTrace(), two.getStackTrace()));
    }

    
    /**
     * Generates a hash code based the items in the collection.  The order of
     * the items does not affect the result.
     *
     * @param items Items to hash
     * @return int hash code
     */
    public static int generateHash(Collection<?> items) {
        int hash = 0;
        if (items != null) {
            hash = -1091571699;
            Iterator<?> iter;
            for (iter = items.iterator(); iter.hasNext();) {
                // XOR does not depend on order, so any iteration order gives the same hash. Two
                // equal items cancel each other, and null items add 0. A null collection hashes to
                // 0, and an empty one to the starting constant.
                hash = (hash ^  lookupHash(iter.next()));
            }
        }

        return hash;
    }

    /**
     * Safe way to look up the hash code of an object.
     *
     * @param obj The object to lookup the hash code.
     * @return int hash code representation of the object.
     */
    public static int lookupHash(Object obj) {
        if (obj == null) {
            return 0;
        } else {
            return obj.hashCode();
        }
    }

    /**
     * Looks up the class of an object safely.
     *
     * @param obj Object to investigate
     * @return class of the object
     */
    public static Class<?> lookupClass(Object obj) {
        Class<?> cls = null;
        if (obj != null) {
            cls = obj.getClass();
        }
        
        return cls;
    }

    public static <T extends Comparable<? super T>> T min(T one, T two) {
        // On a tie the first argument is returned.
        if (one.compareTo(two) > 0) {
            one = two;
        }
        return one;
    }

    public static <T extends Comparable<? super T>> T max(T one, T two) {
        // On a tie the first argument is returned.
        if (one.compareTo(two) < 0) {
            one = two;
        }
        return one;
    }
    
    public static <T extends Comparable<? super T>> T bind(T floor, T value, T ceiling) {
        // Throws when the range is empty. The result is always one of the three arguments.
        if (ceiling.compareTo(floor) < 0) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }
        
        if (value.compareTo(floor) < 0) {
            value = floor;
        } else if (value.compareTo(ceiling) > 0) {
            value = ceiling;
        }

        return value;
    }
    
    public static int bind(int floor, int value, int ceiling) {
        if (ceiling < floor) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }
        
        if (value < floor) {
            value = floor;
        } else if (value > ceiling) {
            value = ceiling;
        }

        return value;
    }

    public static int bind(int floor, long value, int ceiling) {
        if (ceiling < floor) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }

        // The value is clamped while still a long, so the cast below never truncates.
        if (value < floor) {
            return floor;
        } else if (value > ceiling) {
            return ceiling;
        }
        return (int)value;
    }

    public static long bind(long floor, long value, long ceiling) {
        if (ceiling < floor) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }

        if (value < floor) {
            return floor;
        } else if (value > ceiling) {
            return ceiling;
        }
        return value;
    }

    /**
     * Checks to see if a given {@code value} is within both the upper and lower bound. That is, it checks
     * to see if {@code floor} <= {@code value} <= {@code ceiling}.
     *
     * @param <T> generic type
     * @param floor The minimum value of the type
     * @param value The value to check.
     * @param ceiling The maximum value of the type
     * @return True if the value is between the floor and ceiling.
     */
    public static <T extends Comparable<? super T>> boolean checkBoundries(T floor, T value, T ceiling) {
        if (ceiling.compareTo(floor) < 0) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }

        // Both bounds are inclusive.
        return (floor.compareTo(value) <= 0) && (value.compareTo(ceiling) <= 0);
    }

    /**
     * Checks to see if a given {@code value} is within both the upper and lower bound. That is, it checks
     * to see if {@code floor} <= {@code value} <= {@code ceiling}.
     *
     * @param floor The minimum value of the type
     * @param value The value to check.
     * @param ceiling The maximum value of the type
     *
     * @return True if the value is between the floor and ceiling.
     */
    public static boolean checkBoundries(int floor, int value, int ceiling) {
        if (ceiling < floor) {
            throw new IllegalArgumentException("Arguments are not a valid boundry condition: " + floor + " < " + ceiling);
        }

        // Both bounds are inclusive.
        return (floor <= value) && (value <= ceiling);
    }

    public static int compareLongs(long one, long two) {
        // The difference is clamped to the int range, so its sign survives a spread too large for
        // an int: compareLongs(5, 2) is 3, and compareLongs(1L << 40, 0) is Integer.MAX_VALUE. Use
        // only the sign.
        if (((one ^ two) & (one ^ (one - two))) < 0) {
            return (one < two) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        return bind(Integer.MIN_VALUE, one - two, Integer.MAX_VALUE);
    }

    /**
     * Returns {@code false} if the input value is either {@link Double#NaN NaN}
     * or {@link Double#POSITIVE_INFINITY} / {@link Double#NEGATIVE_INFINITY}
     * 
     * @param d The value
     * @return {@code true} is the input is a real number
     */
    public static boolean isReal( double d ) {
        // True only for finite values.
        return ! (Double.isInfinite( d ) | Double.isNaN( d ));
    }

    public static <T extends Comparable<? super T>> int nullLastCompare( T one, T two ) {
        // Nulls sort after every non-null value, and two nulls are equal.
        if (one == two) {
            return 0;
        } else if (one == null) {
            return 1;
        } else if (two == null) {
            return -1;
        } else {
            return one.compareTo( two );
        }
    }

    public static int trueFirstCompare( boolean one, boolean two ) {
        // Equal flags compare as 0, and true sorts before false.
        if (!(one ^ two)) {
            return 0;
        } else if (one) {
            return -1;
        } else {
            return 1;
        }
    }

    public static int trueLastCompare( boolean one, boolean two ) {
        // Equal flags compare as 0, and false sorts before true.
        if (!(one ^ two)) {
            return 0;
        } else if (one) {
            return 1;
        } else {
            return -1;
        }
    }

    public static <E extends Enum<E>> E getLargestEnum( Class<E> enumType ) {
        E possibilities[] = enumType.getEnumConstants();
        // getEnumConstants lists constants in declaration order, so this is the last declared one.
        // An enum with no constants gives null.
        if (possibilities.length == 0) return null;
        return possibilities[possibilities.length-1];
    }

    public static <E extends Enum<E>> E getSmallestEnum( Class<E> enumType ) {
        E possibilities[] = enumType.getEnumConstants();
        // The first declared constant is returned. An enum with no constants gives null.
        if (possibilities.length == 0) return null;
        return possibilities[0];
    }
}
