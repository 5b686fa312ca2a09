/*
 * Steps through the first elementCount entries of a FastVector's elementData. It reads the live
 * fields, so it sees later size changes.
 */
package com.aldelix.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class FastVectorEnumerator implements Enumeration
{

	FastVector vector;
	int count;

	FastVectorEnumerator(FastVector v)
	{
		vector = v;
		count = 0;
	}

	public boolean hasMoreElements()
	{
		if (count < vector.elementCount)
			return true;
		else
			return false;
	}

	public Object nextElement()
	{
		if (count < vector.elementCount)
			return vector.elementData[count++];

		throw new NoSuchElementException("FastVectorEnumerator");
	}
}
