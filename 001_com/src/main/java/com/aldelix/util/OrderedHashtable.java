package com.aldelix.util;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Dictionary kept as parallel key and value vectors in insertion order. Every lookup is a linear
 * indexOf scan.
 */
public class OrderedHashtable extends Dictionary implements Cloneable, Serializable {

  @Override
  public int size() {

    return _vecValues.size();
  }
  
  @Override
  public Object put( Object key, Object newValue ) {

    // An existing key keeps its position and its original key object. Unlike Hashtable, the new
    // value is returned, not the previous one.
    int index = _vecKeys.indexOf(key);
    if( index == -1 ) {
      _vecValues.addElement(newValue);
      _vecKeys.addElement(key);
    }
    else {
      _vecValues.setElementAt(newValue, index);
    }

    return newValue;
  }


  public Object replace( Object keyOld, Object keyNew, Object valueNew ) {

    // The pair keeps its position under the new key.
    int index = _vecKeys.indexOf( keyOld );
    if( index == -1 ) {
      return null;
    }

    _vecValues.setElementAt( valueNew, index );
    _vecKeys.setElementAt( keyNew, index );

    return valueNew;
  }

  /**
   * Returns the index of the key, or -1 if it isn't present.
   */
  public int getKeyIndex( Object key ) {

    int index = _vecKeys.indexOf( key );
    if( index == -1 ) {
      return -1;
    }

    return index;
  }

  public void clear() {

    _vecKeys.removeAllElements();
    _vecValues.removeAllElements();
  }

  public Object getKey(int index) {
    return _vecKeys.elementAt(index);
  }

  public Object getValue(int index) {
    return _vecValues.elementAt(index);
  }

  /////////////////////////////////////////////////////////////////////////
  // The following are implementations of the Dictionary interface       //
  /////////////////////////////////////////////////////////////////////////

  @Override
  public Object get(Object name) {
      
    // Null means either no such key or a stored null value.
    int index = _vecKeys.indexOf(name);
    if (index == -1) {
        return null;
    }
    
    return _vecValues.elementAt(index);
  }

  @Override
  public Object remove(Object key) {

    int index = _vecKeys.indexOf(key);

    if (index == -1) {
        return null;
    }

    // Both vectors lose the same index, keeping pairs aligned.
    Object removed = _vecValues.elementAt(index);
    _vecValues.removeElementAt(index);
    _vecKeys.removeElementAt(index);

    return removed;
  }

  @Override
  public boolean isEmpty() {
    return _vecValues.isEmpty();
  }


  @Override
  public Enumeration keys() {
    return _vecKeys.elements();
  }

  @Override
  public Enumeration elements() {
    return _vecValues.elements();
  }

  public boolean containsKey(Object key) {

    return _vecKeys.contains( key );
  }

  /**
   * Used to get a clone of the current state of the OrderedHashtable.
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {

    OrderedHashtable new_array = (OrderedHashtable)super.clone();

    // Copy the vectors so the clone doesn't share them with this table.
    new_array._vecValues = (FastVector)_vecValues.clone();
    new_array._vecKeys = (FastVector)_vecKeys.clone();

    return new_array;
  }

  @Override
  public String toString() {
    return toString( "OrderedHashtable" );
  }

  /**
   * Example: one pair k=v gives "T:\nElement #0\n    name=k\n    value=v\n". An empty table gives
   * "T\n".
   */
  public String toString( String name ) {

    int size = size();
    StringBuffer buffer = new StringBuffer( name );

    for( int i = 0; i < size; i++ ) {

      buffer.append( ":\nElement #" + i );
      buffer.append( "\n    name=" + _vecKeys.elementAt( i ) );
      buffer.append( "\n    value=" + _vecValues.elementAt( i ) );
    }
    buffer.append( "\n" );

    return buffer.toString();
  }

  // Two vectors are used to maintain the order in which the attributes
  // are placed into the OrderedHashtable.
  private FastVector _vecValues = new FastVector();
  private FastVector _vecKeys = new FastVector();

  private Hashtable _hash = null;

  /**
   * When classes are refactored, it can be easy to inadvertently change
   * the serialVersionUID, breaking serialization compatibility.
   */
  static final long serialVersionUID = 5593101732165058740L;
}
