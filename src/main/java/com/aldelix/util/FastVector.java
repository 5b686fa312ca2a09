package com.aldelix.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * A growable array of objects like java.util.Vector, without its locking: callers that share one
 * between threads lock it themselves. Its enumeration sees elements appended while it runs.
 */
public class FastVector
    implements Cloneable, Serializable
{
    public FastVector()
    {
        this(10);
    }

    public FastVector(int initial_capacity)
    {
        if(initial_capacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initial_capacity);
        elementData = new Object[initial_capacity];
    }

    public int size()
    {
        return elementCount;
    }

    public boolean isEmpty()
    {
        return elementCount == 0;
    }

    public Object elementAt(int index)
    {
        checkIndex(index);
        return elementData[index];
    }

    public void setElementAt(Object obj, int index)
    {
        checkIndex(index);
        elementData[index] = obj;
    }

    public void addElement(Object obj)
    {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = obj;
    }

    public void insertElementAt(Object obj, int index)
    {
        if(index < 0 || index > elementCount)
            throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
        ensureCapacity(elementCount + 1);
        System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
        elementData[index] = obj;
        elementCount++;
    }

    public void removeElementAt(int index)
    {
        checkIndex(index);
        int moved = elementCount - index - 1;
        if(moved > 0)
            System.arraycopy(elementData, index + 1, elementData, index, moved);
        elementData[--elementCount] = null;
    }

    /** Removes the first element equal to obj; false when there is none. */
    public boolean removeElement(Object obj)
    {
        int index = indexOf(obj);
        if(index < 0)
            return false;
        removeElementAt(index);
        return true;
    }

    public void removeAllElements()
    {
        Arrays.fill(elementData, 0, elementCount, null);
        elementCount = 0;
    }

    /** The index of the first element equal to obj (null matches null), or -1. */
    public int indexOf(Object obj)
    {
        for(int i = 0; i < elementCount; i++)
        {
            if(obj == null ? elementData[i] == null : obj.equals(elementData[i]))
                return i;
        }
        return -1;
    }

    public boolean contains(Object obj)
    {
        return indexOf(obj) >= 0;
    }

    public Enumeration elements()
    {
        return new FastVectorEnumerator(this);
    }

    /** A copy with its own array; the elements themselves are shared. */
    @Override
    public Object clone()
    {
        try
        {
            FastVector copy = (FastVector)super.clone();
            copy.elementData = Arrays.copyOf(elementData, elementData.length);
            return copy;
        }
        catch(CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    private void ensureCapacity(int capacity)
    {
        if(capacity > elementData.length)
            elementData = Arrays.copyOf(elementData, Math.max(capacity, elementData.length * 2 + 1));
    }

    private void checkIndex(int index)
    {
        if(index < 0 || index >= elementCount)
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
    }

    Object[] elementData;
    int elementCount;

    private static final long serialVersionUID = 6154972542863155837L;
}
