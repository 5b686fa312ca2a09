/*
 * Wraps a version as one integer that is compared, hashed and serialized by value, and printed as
 * a dotted number built from its thousands. Constants hold the known versions, newest first, plus
 * two minimum-version values. The static accessors return these as a read-only list or a fresh
 * array.
 */
package com.peltanor.portal.common.database;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VersionNumber implements Comparable<VersionNumber>, Serializable
{
    public VersionNumber(final int version)
    {
        _version = version;
    }
    
    /**
     * Retrieves version
     * 
     * @return the version
     */
    public int getValue()
    {
        return _version;
    }
    
    @Override
    public int compareTo(final VersionNumber other)
    {
        // Orders by the raw integer: the result is negative, zero or positive as this value is
        // smaller than, equal to or larger than the other's.
        return _version - other._version;
    }
    
    @Override
    public String toString()
    {
        // Integer division drops the last three digits, so 65999 and 65000 both become "65".
        final String unformatted = Integer.toString(_version / 1000);
        // The last digit goes after the dot and the rest before it, so "65" gives "6.5" and "70"
        // gives "7.0". A value under 1000 gives "0", which prints as ".0".
        return unformatted.substring(0, unformatted.length() - 1) + '.' + unformatted.charAt(unformatted.length() - 1);
    }
    
    @Override
    public boolean equals(final Object object)
    {
        // Equal only when the other object is a VersionNumber with the same integer, so null gives
        // false.
        return object instanceof VersionNumber && _version == ((VersionNumber) object)._version;
    }
    
    @Override
    public int hashCode()
    {
        // Depends only on the integer, so values that are equal under equals also get equal hash
        // codes.
        return _version ^ getClass().getName().hashCode();
    }
    
    private final int _version;
    private static final long serialVersionUID = -4648727945388053994L;
    
    public static final VersionNumber LOAD_TESTER_70 = new VersionNumber(70999);

    public static final VersionNumber LOAD_TESTER_66 = new VersionNumber(66999);

    public static final VersionNumber LOAD_TESTER_65 = new VersionNumber(65999);
    
    public static final VersionNumber LOAD_TESTER_64 = new VersionNumber(64999);
    
    public static final VersionNumber LOAD_TESTER_63 = new VersionNumber(63999);
    
    public static final VersionNumber LOAD_TESTER_62 = new VersionNumber(62999);
    
    public static final VersionNumber LOAD_TESTER_61 = new VersionNumber(61999);
    
    public static final VersionNumber LOAD_TESTER_60 = new VersionNumber(60999);
    
    public static final VersionNumber LOAD_TESTER_55 = new VersionNumber(55999);
    
    public static final VersionNumber LOAD_TESTER_54 = new VersionNumber(54999);
    
    public static final VersionNumber LOAD_TESTER_53 = new VersionNumber(53999);
    
    public static final VersionNumber LOAD_TESTER_52 = new VersionNumber(52999);
    
    public static final VersionNumber LOAD_TESTER_51 = new VersionNumber(51999);
    
    public static final VersionNumber LOAD_TESTER_5 = new VersionNumber(50999);
    
    public static final VersionNumber LOAD_TESTER_43 = new VersionNumber(43999);
    
    /**
     * Runs newest to oldest, 70999 down to 30999, and every entry ends in 999.
     */
    public static final VersionNumber[] LOAD_TESTER_VERSIONS = new VersionNumber[] {
        LOAD_TESTER_70,
        LOAD_TESTER_66,
        LOAD_TESTER_65,
        LOAD_TESTER_64,
        LOAD_TESTER_63,
        LOAD_TESTER_62,
        LOAD_TESTER_61,
        LOAD_TESTER_60,
        LOAD_TESTER_55,
        LOAD_TESTER_54,
        LOAD_TESTER_53,
        LOAD_TESTER_52,
        LOAD_TESTER_51,
        LOAD_TESTER_5,
        LOAD_TESTER_43,
        new VersionNumber(42999),
        new VersionNumber(41999),
        new VersionNumber(40999),
        new VersionNumber(36999),
        new VersionNumber(35999),
        new VersionNumber(34999),
        new VersionNumber(33999),
        new VersionNumber(32999),
        new VersionNumber(31999),
        new VersionNumber(30999)
    };
    
    public static List<VersionNumber> getVersionNumberList()
    {
        // Writes through the returned list throw UnsupportedOperationException.
        return Collections.unmodifiableList(Arrays.asList(LOAD_TESTER_VERSIONS));
    }
    
    public static VersionNumber[] getMinimumVersionNumbers()
    {
        // Builds a new array on each call, with the 5.0 minimum first and the zero "no minimum"
        // value second.
        return new VersionNumber[] {
            MINIMUM_VERSION_LT5, NO_MINIMUM_VERSION
        };
    }
    
    public static final VersionNumber NO_MINIMUM_VERSION = new VersionNumber(0);
    
    /**
     * Prints as "5.0" and sorts below every entry from 50999 upward.
     */
    public static final VersionNumber MINIMUM_VERSION_LT5 = new VersionNumber(50000);
}
