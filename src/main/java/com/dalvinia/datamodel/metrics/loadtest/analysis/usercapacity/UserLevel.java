package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.NumericMetric;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Helper class used to represent a user level.  Typically a load test is
 * run at a specific user level, however in certain circumstances, the test
 * user concurrency needs to be represented as a range with a minimum and
 * a maximum.  This class is used to represent either.  A class method is
 * provided to parse a user level from a String, and instance accessors are
 * used to get its attributes.
 */
public class UserLevel implements Comparable, NumericMetric, Serializable
{
  /**
   * Constructs a UserLevel from an int value.
   *
   * @param level the int value to set
   */
  public UserLevel(int level)
  {
    // _min and _max stay -1, so this is never a range.
    _base = level;
  }

  /**
   * Constructs a UserLevel from a minimum and maximum values.
   *
   * @param min one of the values defining the range
   * @param max one of the values defining the range
   */
  public UserLevel(int min, int max)
  {
    // Equal bounds collapse to an exact level.
    if (min == max) { _base = min; }
    else if (min < max)
    {
      _min = min;
      _max = max;
      // The base is the midpoint rounded down: 30-70 gives 50 and 30-71 gives 50. Computing it as
      // min plus half the span keeps min+max from overflowing.
      _base = _min + (_max - _min) / 2;
    }
    else
    {
      // Reversed bounds are swapped, so 70-30 builds the same level as 30-70.
      _min = max;
      _max = min;
      _base = _min + (_max - _min) / 2;
    }
  }

  /**
   * Constructs a UserLevel from a minimum, base and maximum values.
   *
   * @param min one of the values defining the range
   * @param base the base value for the returned UserLevel
   * @param max one of the values defining the range
   */
  public UserLevel(int min, int base, int max)
  {
    // Values are stored as given, with no ordering check. A min of -1 makes the result an exact
    // level.
    _min = min;
    _base = base;
    _max = max;
  }

  /**
   * Returns true if this UserLevel represents a range, false if it does
   * not.
   *
   * @return true if the UserLevel represents a range, false if not
   */
  public boolean isRange()
  {
    // Only _min decides whether this is a range, so 0-100 is a range and -1 marks an exact level.
    if (_min >= 0) { return true; }
    return false;
  }

  /**
   * Returns the String representation of this UserLevel.
   *
   * @return the String representation of this object
   */
  public String toString()
  {
    // Output looks like "30-70" for a range, or the formatted base value.
    return UserLevelRenderer.INSTANCE.render(this, PlainContext.INSTANCE);
  }

  /**
   * Parses and returns a UserLevel from its string representation.  If
   * the string is a number, it is interpreted as the exact user level;
   * if the string is a range e.g. 30-70 then a range object is created
   * from those boundaries.
   *
   * @param value the String to parse
   * @return the UserLevel object created from the String
   * @throws IllegalArgumentException if the String could not be parsed
   */
  public static UserLevel parse(String value) throws IllegalArgumentException
  {
    try
    {
      // The whole string is tried as an integer first, so "-5" becomes the exact level -5 before
      // any range split.
      int level = Integer.parseInt(value);
      return new UserLevel(level);
    }
    catch (NumberFormatException e)
    {
      try
      {
        // Only the first two '-' tokens are read, so "30-70-90" gives 30-70. A missing token, a
        // non-number, surrounding spaces or a null value all end in IllegalArgumentException.
        StringTokenizer tokenizer = new StringTokenizer(value, "-");
        return new UserLevel(
          Integer.parseInt(tokenizer.nextToken()),
          Integer.parseInt(tokenizer.nextToken())
        );
      }
      catch (Exception e1)
      {
        throw new IllegalArgumentException("Unable to parse UserLevel from: " + value);
      }
    }
  }

  /**
   * Returns the base value of this UserLevel.  For a range this is the
   * midpoint unless given explicitly.
   *
   * @return the base value of this UserLevel
   */
  public Number getValue() { return _base; }

  /**
   * Determines if this instance is equal to the given object.  If obj is
   * not a UserLevel instance then false is returned.  If this UserLevel
   * represents a range, then the given object equals this object if both
   * the minimum and the maximum attributes are equal.  If this UserLevel
   * represents an exact value, then the given object is equal if it is
   * also an exact value holding the same base value.
   *
   * @param obj the object to test for equality
   * @return true if obj is equal to this UserLevel instance, false
   *   otherwise
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof UserLevel)) return false;

    UserLevel other = (UserLevel)obj;

    // Levels of different kinds are never equal. A range ignores base, and an exact level
    // compares only base.
    if (this.isRange() != other.isRange()) { return false; }
    if (this.isRange())
    { return (this._min == other._min && this._max == other._max); }
    else
    { return (this._base == other._base); }
  }

  public int hashCode()
  { return isRange() ? 31 * _min + _max : _base; }

  /**
   * Compares this UserLevel with the given UserLevel and returns (-1, 0, 1)
   * if this UserLevel is less than the given UserLevel, equal to the given
   * UserLevel, or greater than the given UserLevel respectively.  If either
   * UserLevel is a range then the minimum values are compared first, and
   * if they are the same the base values are compared.  If neither UserLevel
   * is a range then only the base values are compared.
   *
   * @param obj the UserLevel object to compare to
   * @return (-1,0,1) if this UserLevel is (less than, equal to, greater
   *   than) the given UserLevel
   * @throws IllegalArgumentException if obj is not a UserLevel object
   */
  public int compareTo(Object obj)
  {
    if (!(obj instanceof UserLevel))
    {
      // null gets its own message because getClass() cannot be called on it.
      if (obj == null) { throw new IllegalArgumentException("Cannot compare to null"); }

      throw new IllegalArgumentException(
        "Cannot compare to a " +
        obj.getClass().getName()
      );
    }

    UserLevel other = (UserLevel)obj;

    // Ranges order by min, then base; max is never consulted. 30-70 and 30-71 (both base 50)
    // compare as 0. An exact level takes its base as its min, so 80 orders after 30-70.
    if (this.isRange() || other.isRange())
    {
      int this_min = this.isRange() ? this._min : this._base;
      int other_min = other.isRange() ? other._min : other._base;
      if (this_min < other_min) { return -1; }

      if (this_min > other_min) { return 1; }
      else
      {
        if (this._base < other._base) { return -1; }
        if (this._base > other._base) { return 1; }
        return 0;
      }
    }
    else
    {
      // Two exact levels compare only base.
      if (this._base < other._base) { return -1; }
      if (this._base > other._base) { return 1; }
      return 0;
    }
  }

  /**
   * Determines if this UserLevel overlaps with the given UserLevel.  It
   * returns true if this level is a range and both its maximum is at
   * least the minimum of the given level and its minimum is at most the
   * maximum of the given level.  If no range is represented by this level
   * then false is always returned.
   *
   * @param other the UserLevel to compare to
   * @return true if this UserLevel overlaps the given level, false otherwise
   */
  public boolean overlaps(UserLevel other)
  {
    // if there is no range represented by this level, then false is returned

    if (this.isRange())
    {
      if (this._max >= other._min && this._min <= other._max) { return true; }
      return false;
    }

    return false;
  }

  /**
   * Returns true if the given Number falls within the levels represented
   * by this instance, false otherwise.  If this UserLevel is not a range,
   * the Number must equal its base value.  If this UserLevel is a range,
   * then any Number which is >= minimum and <= maximum gives a true return.
   *
   * @param user_level the Number representing the potential user level to
   *   test for inclusion in the range
   * @return true if the given Number is contained within this instance
   */
  public boolean contains(Number user_level)
  {
    // Widening to long compares without int truncation, but longValue drops any fraction (49.9
    // becomes 49).
    long users = user_level.longValue();

    if (this.isRange())
    {
      // Both bounds are inclusive, so 30-70 contains 30 and 70.
      if (users < this._min || users > this._max) { return false; }
      return true;
    }
    else
    {
      if (this._base != users) { return false; }
      return true;
    }
  }

  /**
   * Returns the minimum value of this UserLevel, or -1 if it is not a range.
   *
   * @return the minimum value of this UserLevel, or -1 if it is not a range
   */
  public int getMinimum() { return _min; }

  /**
   * Returns the maximum value of this UserLevel, or -1 if it is not a range.
   *
   * @return the maximum value of this UserLevel, or -1 if it is not a range
   */
  public int getMaximum() { return _max; }

  /**
   * Returns the number of test results samples within the given test
   * results that are accepted by the analysis filter and contained within
   * this user level.  If this user level is a range then this is the number
   * of samples that have a USERS level that falls within this range.  If
   * this object is not a range, then this is the number of samples that
   * have a USERS level equal to this level.
   *
   * @param results the test results to check
   * @return the number of test results samples that have a USERS level
   *   in range of this user level
   */
  public int countMatchingSamples(LoadtestResult results)
  {
    MetricSetDefinition test_def = results.getDefinition().getTestSummaryDefinition();

    int user_metric = test_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

    // A negative index means the test summary has no USERS metric, so nothing can match.
    if (user_metric < 0)
    {
      Debug.log.out("UserLevel.countSamples() - found no USERS metric!");
      return 0;
    }

    IMetricSet set = results.getMetricSetMap().getSet(test_def.getSetId());

    LoadtestAnalysisFilter filter = results.getAnalysisFilter();

    int samples_matched = 0;

    for (ISample sample : set.getSampleList())
    {
      // A sample counts only if the filter accepts it in user-level context and its user count
      // falls within this level.
      if (filter.acceptSample(test_def, set, sample, LoadtestAnalysisContext.USER_LEVEL)
          && contains((Number)sample.getMetric(user_metric)))
      { samples_matched++; }
    }

    return samples_matched;
  }

  /**
   * If this user level represents a range, this is the minimum value of
   * the range.  If this user level represents an exact value, this is
   * -1.
   */
  private int _min = -1;

  /**
   * The exact user level, or the representative value of a range.
   */
  private int _base = -1;

  /**
   * If this user level represents a range, this is the maximum value of
   * the range.  If this user level represents an exact value, this is
   * -1.
   */
  private int _max = -1;

  /**
   * Keep this constant so previously serialized levels can still be read.
   */
  static final long serialVersionUID = -4983896743366349154L;
}
