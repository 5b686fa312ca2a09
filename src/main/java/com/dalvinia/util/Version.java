package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Objects of this class represent what a software version is composed of.
 *
 * <p>
 * Versions are natural-order sorted component by component based on integers or string.  An Integer
 * component sorts before a String component.
 *
 * 1.2 &lt; 2.9
 * 1.2.3 &lt; 1.3
 * 1.2.3 &lt; 1.2b.3
 * 1.2a &lt; 1.2a.1
 * 1.2a &lt; 1.2b
 * 1.20 &lt; 1.2a
 * 2.9 &lt; 2.10
 * </p>
 * Version objects are immutable.
 */
public class Version implements Comparable<Version>
  {
  private static final long serialVersionUID = 490446108449872276L;

  private IntegerOrString[ ] _elements;

  public static class IntegerOrString implements Comparable<IntegerOrString>
    {
    public final String string;
    public final Integer integer;

    /**
     * A numeric value can be represented as either an Integer, or a String.
     * Thus, both objects are present for all values, allowing all values to retain
     * their original spelling, as well as allowing integer-only comparison when applicable.
     *
     * For cross-object-type comparison, the Integer value always wins the comparison.
     * That is (1 &lt; &quot;a&quot;), and ("1a" &lt; "a").
     *
     * This object is immutable.
     *
     * @param i the integer value; must not be null
     */
    public IntegerOrString(Integer i)
      {
      if (i == null) throw new NullPointerException();
      this.integer = i;
      // The string is the canonical spelling, e.g. "7".
      this.string = i.toString();
      }

    /**
     * A numeric value can be represented as either an Integer, or a String.
     * Thus, both objects are present for all values, allowing all values to retain
     * their original spelling, as well as allowing integer-only comparison when applicable.
     *
     * For cross-object-type comparison, the Integer value always wins the comparison.
     * That is (1 &lt; &quot;a&quot;), and ("1a" &lt; "a").
     *
     * This object is immutable.
     *
     * @param s the text value; its integer value is set if it parses as an integer
     */
    public IntegerOrString(String s)
      {
      this.string = s;
      Integer parsed = null;
      try
        {
        // Accepts a sign and leading zeros: "007" gets integer 7 but keeps "007" as its string,
        // and "-1" gets -1.
        parsed = Integer.valueOf(s);
        }
      catch(NumberFormatException e)
        {
        // the string is not an integer, so the integer value stays null
        }
      this.integer = parsed;
      }

    public int compareTo(IntegerOrString that)
      {
      // Numeric comparison, so 2.9 < 2.10.
      if (this.integer != null && that.integer != null)
        {
        return this.integer.compareTo(that.integer);
        }
      // An integer component sorts before a string one, which is why 1.20 < 1.2a.
      if (this.integer != null)
        return -1;
      if (that.integer != null)
        return 1;
      // Case-sensitive and by character code, so "B" < "a".
      return this.string.compareTo(that.string);
      }

    public String toString()
      {
      return this.string;
      }

    public boolean equals(Object that)
      {
      if (that instanceof IntegerOrString)
        {
        // Consistent with compareTo(), so "007" equals "7".
        if (this.compareTo((IntegerOrString)that) != 0)
          return false;
        return true;
        }
      return false;
      }

    public int hashCode()
      {
      if (this.integer == null)
        {
        return this.string.hashCode();
        }
      // Hashes the integer value so that "007" and "7", which are equal, hash the same.
      return this.integer;
      }

    }

  /**
   * Creates from a dot-separated string whose components may include alphabetic characters.
   */
  public Version(String value)
    {
    // StringTokenizer skips empty tokens: "1..2" and ".1.2." both give 1.2, and "" gives no
    // components.
    this._elements = buildComponentsFromString(value);
    }

  private Version(IntegerOrString[] values)
    {
    this._elements = values;
    }

  /**
   *
   * @param values - the components, most significant first.  When comparing two versions, if the
   *  first values differ, that decides the order.  If the first values are the same, then the second values are
   *  compared, and so on.  The number of values is arbitrary.
   */
  public Version(Integer... values)
    {
    this._elements = new IntegerOrString[values.length];
    for(int i = 0; i < values.length; i++)
      {
      // A null value throws NullPointerException.
      this._elements[i] = new IntegerOrString(values[i]);
      }
    }

  /**
   * Creates a major.minor version from a simple int: the major part is the value divided by 10000,
   * the minor part is the thousands digit.
   * 11045 becomes version 1.1
   */
  public static Version fromFixedPrecisionInteger(int version)
    {
    // 11045 gives 11045 / 10000 = 1 and (11045 / 1000) % 10 = 1, so 1.1. 123456 gives 12.3.
    return new Version(version / 10000,
                       (version / 1000) % 10
                       );
    }

  /**
   * Splits the input on dot/period into its components.  Components that parse as
   * integers are compared numerically; the others are kept as strings.
   */
  private static IntegerOrString[] buildComponentsFromString(String value)
    {
    StringTokenizer tokenizer = new StringTokenizer(value, ".");
    List<Comparable<?>> parts = new ArrayList<Comparable<?>>();
    while(tokenizer.hasMoreTokens())
      {
      String token = tokenizer.nextToken();
      parts.add(new IntegerOrString(token));
      }
    return parts.toArray(new IntegerOrString[parts.size()]);
    }

  public boolean isAllNumeric()
    {
    for (IntegerOrString comparable : this._elements)
      {
      // A version with no components counts as all numeric.
      if (comparable.integer == null) return false;
      }
    return true;
    }

  /**
   * Lowest to highest.  When comparing, missing components are filled in with 0.
   */
  public int compareTo(Version that)
    {
    // Missing components compare as integer 0: 1.2 equals 1.2.0, 1.2a < 1.2a.1, and 1.2 < 1.2.a.
    for(int idx = 0; idx < Math.max(this.getComponents().size(), that.getComponents().size()); idx++)
      {
      int comparison = this.getComponent(idx).compareTo(that.getComponent(idx));
      if (comparison != 0) return comparison;
      }
    return 0;
    }

  /**
   * Returns the specified component, 0 based from the left, or 0 if there is no such component.
   */
  public IntegerOrString getComponent(int i)
    {
    if (i < this.getComponents().size())
      return this.getComponents().get(i);
    // An integer zero, so it sorts before any string component.
    return new IntegerOrString(0);
    }

  public List<IntegerOrString> getComponents()
    {
    // Read-only view, so callers cannot change the backing array and the version stays immutable.
    return Collections.unmodifiableList(Arrays.asList(this._elements));
    }

  public boolean equals(Object obj)
    {
    if (obj instanceof Version)
      {
      Version that = (Version)obj;
      // Equality follows compareTo(), so "1.2" equals "1.2.0".
      if (this.compareTo(that) != 0) return false;
      return true;
      }
    return false;
    }

  public int hashCode()
    {
    int result = 0;
    // Trailing zero components add 0, so "1.2" and "1.2.0" hash the same, consistent with
    // equals().
    for(int i = 0; i < this.getComponents().size() ; i++)
      {
      result += this.getComponents().get(i).hashCode();

      }
    return result;
    }

  /**
   * Generates a string containing in order all object components separated by dots.
   * If no components are defined, an empty String is returned.  Does not contain leading
   * or trailing separator dots.
   */
  public String toString()
    {
    // Components keep their original spelling, so "1.02" stays "1.02".
    if (this._elements.length == 0) return "";
    StringBuilder builder = new StringBuilder();
    builder.append(this._elements[0]);
    for (int idx = 1; idx < this._elements.length; idx++)
      {
      builder.append('.');
      builder.append(this._elements[idx]);
      }
    return builder.toString();
    }

  public boolean matchesMajorMinor(Version that)
    {
    if (that == null) return false;
    // "1.2.5" matches "1.2.9", and "1" matches "1.0" because take() pads with zeros.
    if (this.take(2).equals(that.take(2))) return true;
    return false;
    }

  /**
   * Returns a new Version containing only the first n components.
   * If the existing version has fewer, the missing components are 0.
   */
  public Version take(int n)
    {
    IntegerOrString[] elements = new IntegerOrString[n];
    IntegerOrString zero = new IntegerOrString(0);
    // One shared zero is enough because components are immutable.
    Arrays.fill(elements, zero);
    for (int i = 0; i < n; i++)
      {
      if (i < this._elements.length)
        {
        elements[i] = this._elements[i];
        }
      }
    return new Version(elements);
    }

  }
