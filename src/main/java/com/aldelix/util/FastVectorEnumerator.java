/*
 * Enumerates a FastVector by reading its elementCount and elementData fields directly, without
 * copying, so each step sees the vector's current size.
 */
package com.aldelix.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class FastVectorEnumerator
    implements Enumeration
{
    FastVectorEnumerator(FastVector v)
    {
        vector = v;
        count = 0;
    }

    @Override
    public boolean hasMoreElements()
    {
        return count < vector.elementCount;
    }

    @Override
    public Object nextElement()
    {
        // Going past the end throws NoSuchElementException, as the Enumeration contract requires.
        if(count < vector.elementCount)
            return vector.elementData[count++];
        else
            throw new NoSuchElementException("FastVectorEnumerator");
    }

    FastVector vector;
    int count;
}
