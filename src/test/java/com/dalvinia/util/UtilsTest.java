package com.dalvinia.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Only the sign of compareLongs is used; it must hold for the largest values too.
 */
public class UtilsTest
{
    @Test
    public void compareLongsKeepsTheOrderOfTheLargestValues()
    {
        assertTrue(Utils.compareLongs(Long.MAX_VALUE, -1L) > 0);
        assertTrue(Utils.compareLongs(Long.MIN_VALUE, 1L) < 0);
    }
}
