package com.aldelix.util;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This class works similar to Hashtable.
 *  The difference is OrderedHashtable keeps elements in the order, in
 *  which they are put in the structure. getValue(int i) method allows to retrieve
 *  the value of ith element, getKey(int i) retrieves the key of ith
 *  element.
 *
 */
public class OrderedHashtable extends Dictionary implements
    Cloneable, Serializable
{


    /**
     *  Returns number of elements in this OrderedHashtable.
     *
     *  @return number of elements in this OrderedHashtable
     */
    public int size()
    { return _vecValues.size(); }

    /**
     *  Adds the specified value to this OrderedHashtable
     *  with the specified key. If the key is already used in this
     *  OrderedHashtable then the specified value is used to replace
     *  the old value.
     *
     *  @param key the key to be used as an index into the OrderedHashtable
     *  @param value the value to be added to this OrderedHashtable
     *  @return value set to this OrderedHashtable
     */
    public Object put(Object key, Object value)
    {
        // Linear search. An existing key keeps its original position and only its value changes.
        // The new value is returned, not the previous one.
        int index = _vecKeys.indexOf(key);
        if(index == -1)
            {
            _vecValues.addElement(value);
            _vecKeys.addElement(key);
            }
        else
            {
            _vecValues.setElementAt(value, index);
            }

        return value;
    }

    /**
     *  Replaces specified keyOld and its value in this OrderedHashtable
     *  with keyNew and valueNew.
     *
     *  @param keyOld key in this OrderedHashtable, which will be replaced
     *  with keyNew and valueNew
     *  @param keyNew key used as a replacement of keyOld
     *  @param valueNew value used as a replacement of the old value
     *  @return valueNew put into this OrderedHashtable, or null if keyOld is not present
     */
    public Object replace(Object keyOld, Object keyNew, Object valueNew)
    {
        // keyNew takes keyOld's position. If keyNew is already present elsewhere, it then appears
        // twice, and lookups find the earlier entry.
        int index = _vecKeys.indexOf(keyOld);
        if(index == -1)
            {
            return null;
            }
        else
            {
            _vecValues.setElementAt(valueNew, index);
            _vecKeys.setElementAt(keyNew, index);
            return valueNew;
            }
    }

    /**
     *  Returns the key index in the vecKeys
     *
     *  @param key key to be found in vecKeys, which is used to store keys
     *  @return index of the key passed in the parameter
     */
    public int getKeyIndex(Object key)
    {
        // -1 when the key is absent.
        int index = _vecKeys.indexOf(key);
        if(index == -1)
            return -1;
        return index;
    }

    /**
     *  Clears this OrderedHashtable.
     */
    public void clear()
    {
        _vecKeys.removeAllElements();
        _vecValues.removeAllElements();
    }

    /**
     *  Returns key in this OrderedHashtable with specified index
     *
     *  @param index index of this OrderedHashtable
     *  @return key of this OrderedHashtable with the index passed
     *  in the parameter
     */
    public Object getKey(int index)
    { return _vecKeys.elementAt(index); }

    /**
     *  Returns value in this OrderedHashtable with specified index
     *
     *  @param index index of this OrderedHashtable
     *  @return value of this OrderedHashtable with the index passed
     *  in the parameter
     */
    public Object getValue(int index)
    { return _vecValues.elementAt(index); }

    /**
     *  Returns a value of this OrderedHashtable with specified key
     *
     *  @param key key of this OrderedHashtable
     *  @return object with the key passed in the parameter
     */
    public Object get(Object key)
    {
        // Returns null both for an absent key and for a key stored with a null value.
        int index = _vecKeys.indexOf(key);
        if(index == -1)
            return null;
        return _vecValues.elementAt(index);
    }

    /**
     *  Removes an object from OrderedHashtable.
     *
     *  @param key key of this OrderedHashtable to remove an object
     *  from OrderedHashtable
     *  @return removed object
     */
    public Object remove(Object key)
    {
        int index = _vecKeys.indexOf(key);
        if(index == -1)
            return null;
        Object o = _vecValues.elementAt(index);
        // Both vectors lose the same index, so later entries shift down by one and keys stay
        // paired with their values.
        _vecValues.removeElementAt(index);
        _vecKeys.removeElementAt(index);
        return o;
    }

    /**
     *  Tests for the presence of objects in this OrderedHashtable.
     *
     *  @return true if no objects are in this OrderedHashtable, false otherwise
     */
    public boolean isEmpty()
    { return _vecValues.isEmpty(); }

    /**
     *  Returns an Enumeration of the keys in this OrderedHashtable.
     *
     *  @return an Enumeration of the keys in this OrderedHashtable
     */
    public Enumeration keys()
    { return _vecKeys.elements(); }

    /**
     *  Returns an Enumeration of the values in this OrderedHashtable.
     *
     *  @return an Enumeration of the values in this OrderedHashtable
     */
    public Enumeration elements()
    { return _vecValues.elements(); }

    /**
     * Linear search over the keys.
     */
    public boolean containsKey(Object key)
    { return _vecKeys.contains(key); }

    /**
     *  Creates and returns a shallow copy of this OrderedHashtable.
     *
     *  @return a shallow copy of this OrderedHashtable
     *  @exception CloneNotSupportedException if this OrderedHashtable does
     *  not implement the Cloneable interface
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // super.clone() copies the field references. Each vector is then replaced by its own
        // clone, so the copy does not share vector objects with this table.
        OrderedHashtable h = (OrderedHashtable)super.clone();
        h._vecValues = (FastVector)_vecValues.clone();
        h._vecKeys = (FastVector)_vecKeys.clone();
        return h;
    }

    /**
     *  Returns a string representation of this OrderedHashtable object
     *  in a context-dependent format.
     *
     *  @return a string representation of this OrderedHashtable oblect
     */
    public String toString()
    { return toString("OrderedHashtable"); }

    /**
     *  Returns a string representation of this OrderedHashtable object
     *  in a context-dependent format.
     *
     *  @param name preceding name before the string representation
     *  @return a string representation of this OrderedHashtable object
     */
    public String toString(String name)
    {
        int size = size();
        StringBuffer buffer = new StringBuffer(name);
        for(int i = 0; i < size; i++)
            {
            // For example, name "H" with one entry k -> v gives "H:\nElement #0\n    name=k\n
            // value=v\n".
            buffer.append(":\nElement #" + i);
            buffer.append("\n    name=" + _vecKeys.elementAt(i));
            buffer.append("\n    value=" + _vecValues.elementAt(i));
            }
        buffer.append("\n");
        return buffer.toString();
    }

    // values vector of this OrderedHashtable
    private FastVector _vecValues = new FastVector();
    // keys vector of this OrderedHashtable
    private FastVector _vecKeys = new FastVector();
    // not used
    private Hashtable _hash = null;

    static final long serialVersionUID = 5593101732165058740L;

}
