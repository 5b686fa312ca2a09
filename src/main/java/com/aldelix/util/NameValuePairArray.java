package com.aldelix.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * Keys and values sit in two parallel vectors at the same index, in insertion order. Keys may
 * repeat, and lookups scan linearly.
 */
public class NameValuePairArray implements Cloneable, Serializable {

  public int size() {

    return _vecValues.size();
  }
  
  /**
   * Overwrites the pair at an existing position.
   */
  public Object put(int index, Object name, Object newValue) {

    _vecKeys.setElementAt(name, index);
    _vecValues.setElementAt(newValue, index);

    return newValue;
  }

  /**
   * Puts the (key,value) into the array. If the key already exists, it will
   * replace the value and the key. Otherwise, it will add the pair to the
   * array.
   */
  public Object put( Object name, Object newValue ) {


    // Only the first matching key is replaced.
    int index = findKey( name );
    if( index == -1 ) {
      add( name, newValue );
    }
    else {

      _vecKeys.setElementAt( name, index );
      _vecValues.setElementAt( newValue, index );
    }

    return newValue;
  }

  /**
   * Never checks for an existing key, so duplicates accumulate; findKey(name, instance) picks
   * among them.
   */
  public Object add(Object key, Object value) {
    _vecKeys.addElement(key);
    _vecValues.addElement(value);
    return value;
  }

  public Object getKey(int index) {
    return _vecKeys.elementAt(index);
  }

  public Object getValue(int index) {
    return _vecValues.elementAt(index);
  }

  public void setKey(int index, Object newKey) {
    _vecKeys.setElementAt(newKey, index);
  }
    
  public void setValue(int index, Object newValue) {
    _vecValues.setElementAt(newValue, index);
  }
    
  public int findKey(Object name) {
    return findKey(name, 0);
  }

  /**
   * instance counts matches from zero. Example: keys [a, b, a] and findKey(a, 1) give 2. Stored
   * keys must not be null, since equals is called on each.
   */
  public int findKey(Object name, int instance) {

    int found_num = -1;
    int size = _vecKeys.size();

    for( int i = 0; i < size; i++ ) {

      Object key = _vecKeys.elementAt(i);

      if( key.equals( name ) ) {
        found_num++;

        if (found_num == instance ) {
            return i;  // The desired instance is found
        }
      }
    }

    return -1;
  }

  public Object getValue(Object name) {
    return getValue(name, 0);
  }

  public Object getValue(Object name, int instance) {
    
    // Null means either no such key or a stored null value.
    int index = findKey(name, instance);
    
    if (index == -1) {
        return null;
    }
    
    return _vecValues.elementAt(index);
  }

  public boolean replace( Object old_key, Object new_key, Object new_value ) {

    // Only the first occurrence of old_key changes; its position is kept.
    int index = findKey( old_key );
    if( index == -1 ) {
      return false;
    }

    setKey( index, new_key );
    setValue( index, new_value );

    return true;
  }

  public void removeAll() {
    _vecKeys.removeAllElements();
    _vecValues.removeAllElements();
  }

  public Object remove(int index) {

    // Both vectors shrink at the same index, so pairs stay aligned.
    _vecKeys.removeElementAt(index);
    Object removed = _vecValues.elementAt(index);
    _vecValues.removeElementAt(index);

    return removed;
  }

  public Object remove(Object key) {

    // Removes only the first matching pair.
    int index = findKey(key);
    if (index == -1) {
        return null;
    }

    return remove(index);
  }

  public boolean isEmpty() {
    return _vecValues.isEmpty();
  }

  public Enumeration keys() {
    return _vecKeys.elements();
  }
  
  public Enumeration values() {
    return _vecValues.elements();
  }

  public boolean containsKey(Object key) {

    int size = _vecKeys.size();

    for(int i=0; i < size; i++) {

      if( _vecKeys.elementAt(i).equals(key) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used to get a clone of the current state of the NameValuePairArray.
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {

    NameValuePairArray new_array = (NameValuePairArray)super.clone();

    // Copy the vectors so the clone doesn't share them with this array.
    new_array._vecValues = (FastVector)_vecValues.clone();
    new_array._vecKeys = (FastVector)_vecKeys.clone();

    return new_array;
  }
  
  // Two vectors are used to maintain the order in which the attributes
  // are placed into the NameValuePairArray.
  private FastVector _vecValues = new FastVector();
  private FastVector _vecKeys = new FastVector();


  /**
   * When classes are refactored, it can be easy to inadvertently change
   * the serialVersionUID, breaking serialization compatibility.
   */
  static final long serialVersionUID = -5161322361657761879L;

  /**
   * One pair per line, split at the first '=': "a=b=c" gives name "a" and value "b=c". Uses the
   * platform default charset. Returns null after an I/O error.
   */
  public static NameValuePairArray createFromFile( String filename ) {

    try( BufferedReader reader = new BufferedReader( new InputStreamReader(
              new FileInputStream( filename ) ) ) ) {

      NameValuePairArray array = new NameValuePairArray();

      String line = reader.readLine();
      while( line != null ) {

        int index = line.indexOf( '=' );
        if( index != -1 ) {
          String name = line.substring( 0, index );
          String value = line.substring( index + 1 );

          array.add( name, value );
        }

        line = reader.readLine();
      }
      return array;
    }
    catch( IOException e ) {
      e.printStackTrace();
    }

    return null;
  }
  
}
