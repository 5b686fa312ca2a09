/*
 * Wraps a single int version code and compares, orders and prints such codes. The constants give
 * the load tester releases and the minimum-version choices built from them. A code keeps the
 * release in the digits above its last three, so 66999 prints as 6.6 and 50000 as 5.0. Equality,
 * hashing and ordering all use only the int, so two instances with the same code act the same in
 * sets, maps and sorts.
 */
package com.peltanor.portal.common.database;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VersionNumber
    implements Comparable<VersionNumber>, Serializable
{

    public static final VersionNumber LOAD_TESTER_66 = new VersionNumber( 66999 );

    public static final VersionNumber LOAD_TESTER_65 = new VersionNumber( 65999 );

    public static final VersionNumber LOAD_TESTER_64 = new VersionNumber( 64999 );

    public static final VersionNumber LOAD_TESTER_63 = new VersionNumber( 63999 );

    public static final VersionNumber LOAD_TESTER_62 = new VersionNumber( 62999 );

    public static final VersionNumber LOAD_TESTER_61 = new VersionNumber( 61999 );
    
    public static final VersionNumber LOAD_TESTER_60 = new VersionNumber( 60999 );

    public static final VersionNumber LOAD_TESTER_55 = new VersionNumber( 55999 );

    public static final VersionNumber LOAD_TESTER_54 = new VersionNumber( 54999 );

    public static final VersionNumber LOAD_TESTER_53 = new VersionNumber( 53999 );

    public static final VersionNumber LOAD_TESTER_52 = new VersionNumber( 52999 );

    public static final VersionNumber LOAD_TESTER_51 = new VersionNumber( 51999 );

    public static final VersionNumber LOAD_TESTER_5 = new VersionNumber( 50999 );

    public static final VersionNumber LOAD_TESTER_43 = new VersionNumber( 43999 );

    /**
     * Listed from newest to oldest release, 66999 down to 30999; the first fourteen entries reuse
     * the named constants and the older ones exist only here.
     */
    public static final VersionNumber[] LOAD_TESTER_VERSIONS = new VersionNumber[]
        {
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
            new VersionNumber( 42999 ),
            new VersionNumber( 41999 ),
            new VersionNumber( 40999 ),
            new VersionNumber( 36999 ),
            new VersionNumber( 35999 ),
            new VersionNumber( 34999 ),
            new VersionNumber( 33999 ),
            new VersionNumber( 32999 ),
            new VersionNumber( 31999 ),
            new VersionNumber( 30999 ),

        };

    /**
     * A code of 0 compares below every listed release, so it admits any version; it prints as ".0"
     * because the digit string "0" leaves nothing before the dot.
     */
    public static final VersionNumber NO_MINIMUM_VERSION = new VersionNumber( 0 );

    /**
     * 50000 sits just below LOAD_TESTER_5 (50999), so every 5.x and later release compares at or
     * above it.
     */
    public static final VersionNumber MINIMUM_VERSION_LT5 = new VersionNumber( 50000 );

    private final int _version;

    private static final long serialVersionUID = -4648727945388053994L;

    public VersionNumber( final int v )
    {
        _version = v;
    }

    public int getValue()
    {
        return _version;
    }

    @Override
    public int compareTo( final VersionNumber n )
    {
        // The sign of the difference gives the order: 50999 against 66999 yields -16000, so 5.0
        // sorts before 6.6.
        return _version - n._version;
    }

    @Override
    public String toString()
    {
        // drops the last three digits and puts a dot before the final remaining digit, e.g. 66999 -> "6.6"
        final String s = Integer.toString( _version / 1000 );
        return s.substring( 0, s.length() - 1 ) + "." + s.charAt( s.length() - 1 );
    }

    @Override
    public boolean equals( final Object o )
    {
        return o instanceof VersionNumber && _version == ( (VersionNumber) o )._version;
    }

    @Override
    public int hashCode()
    {
        // Mixing in the class name hash still gives equal codes equal hashes, matching equals.
        return _version ^ getClass().getName().hashCode();
    }

    public static List<VersionNumber> getVersionNumberList()
    {
        // Read-only view over LOAD_TESTER_VERSIONS in its newest-first order; Arrays.asList makes
        // no copy of the array.
        return Collections.unmodifiableList( Arrays.asList( LOAD_TESTER_VERSIONS ) );
    }

    public static VersionNumber[] getMinimumVersionNumbers()
    {
        // Builds a new two-element array on each call, with the 5.0 floor first and the no-minimum
        // choice second.
        return new VersionNumber[] { MINIMUM_VERSION_LT5, NO_MINIMUM_VERSION };
    }
}
