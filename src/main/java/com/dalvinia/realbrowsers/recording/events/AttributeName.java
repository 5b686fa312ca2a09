/*
 * Wraps an HTML attribute name so that names that differ only in case compare as equal. The name
 * is lower-cased once in the constructor, and equals, hashCode, compareTo and toString all work on
 * that lower-cased form, so new AttributeName("ID") equals ID and hashes the same. The constants
 * cover the common attributes.
 */
package com.dalvinia.realbrowsers.recording.events;

public class AttributeName implements Comparable {
  
  public static final AttributeName ID = new AttributeName("id");
  public static final AttributeName NAME = new AttributeName("name");
  public static final AttributeName CLASS = new AttributeName("class");
  public static final AttributeName TYPE = new AttributeName("type");
  public static final AttributeName SIZE = new AttributeName("size");
  public static final AttributeName ROWS = new AttributeName("rows");
  public static final AttributeName COLS = new AttributeName("cols");
  public static final AttributeName STYLE = new AttributeName("style");
  
  public AttributeName(String name) {
    _name = name.toLowerCase();
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof AttributeName) {
      AttributeName attrName = (AttributeName) obj;
      if (attrName._name.equals(_name)) {
        return true;
      }
    }
    return false;
  }
  
  public int hashCode() {
    return _name.hashCode();
  }
  
  public String toString() {
    return _name;
  }
  
  /**
   * Only other AttributeNames can be compared; any other type throws IllegalArgumentException.
   */
  public int compareTo(Object other) {
    if (other instanceof AttributeName) {
      return _name.compareTo(((AttributeName) other)._name);
    } else {
      throw new IllegalArgumentException("Don't know how to compare to "+other.getClass().getSimpleName());
    }
  }
  
  private String _name;

}
