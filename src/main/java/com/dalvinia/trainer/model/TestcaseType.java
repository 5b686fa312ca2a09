/*
 * Value type for a kind of test case, identified by a string id. Two shared constants cover the
 * default kinds. Lookups by id scan a collection and match on exact, case-sensitive id equality.
 */
package com.dalvinia.trainer.model;

import com.aldelix.util.TextFactory;

import java.util.Arrays;
import java.util.Collection;

public final class TestcaseType
{
  public static final TestcaseType HTTP = new TestcaseType("HTTP");
  public static final TestcaseType REAL_BROWSER = new TestcaseType("Real_Browser");

  private final String _id;
  private final String _label;


  public static TestcaseType [] getDefaultTypes()
  {
    return new TestcaseType [] { HTTP, REAL_BROWSER };
  }

  public TestcaseType(String id)
  {
    // The label comes from TextFactory.getText(id) and stays fixed once the object is built.
    this(id,TextFactory.getText(id));
  }
  
  public TestcaseType(String id, String label)
  {
    _id = id;
    _label = label;
  }

  public String getId()
  {
    return _id;
  }

  public String getLabel()
  {
    return _label;
  }

  public String toString()
  {
    return _id;
  }


  /**
   * Equality rests on the id alone, so new TestcaseType("HTTP", "x") equals HTTP even though its
   * label differs.
   */
  public boolean equals(Object obj)
  {
    if (obj==this)
      return true;
    if (!(obj instanceof TestcaseType))
      return false;

    TestcaseType that = (TestcaseType) obj;
    return this._id.equals(that._id);
  }

  public int hashCode()
  {
    return getClass().hashCode() + _id.hashCode();
  }

  public static TestcaseType getTypeById(String id)
  {
    return getTypeById(id,Arrays.asList(getDefaultTypes()));
  }

  /**
   * Returns the first element whose id matches. An unknown id, such as "http" against the
   * defaults, throws IllegalArgumentException with the id as its message.
   */
  public static TestcaseType getTypeById(String id,Collection<TestcaseType> types)
  {
    for (TestcaseType type : types)
    {
      if (id.equals(type.getId()))
        return type;
    }
    throw new IllegalArgumentException(id);
  }
  
}
