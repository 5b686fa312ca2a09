/*
 * Holds the results of one load level for a user-count report: the user count, error figures, the
 * longest duration and one maximum duration per page step. The public fields are filled in
 * directly, and the getters format them as text for display. The iStatistic side exposes the user
 * count, error rate and maximum duration as numbers, picked by the STAT_ constants, which also
 * index the NAMES, SCALES and PREFERRED_COLOR arrays.
 */
package com.aldelix.trainer.report;

import com.aldelix.trainer.model.iStatistic;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;

import java.awt.Color;

public class UserLevelStatistic implements iStatistic
{
  public int _num_users;
  public float _error_rate;
  public long _maximum_duration;
  public long _total_hits;
  public long _total_errors;
  public int _failed_pages;
  public int _passed_pages;
  /**
   * One slot per step; its length is fixed by step_count in the constructor.
   */
  public long[] _page_max_duration;
  public boolean _threholds_satisfied;
  public float _duration_compliance;

  public static final int STAT_DURATION = 1;
  public static final int STAT_USERS = 2;
  public static final int STAT_ERROR_RATE = 3;

  /**
   * Indexed by the STAT_ constants, so slot 0 is unused and slot 1 pairs with STAT_DURATION.
   */
  private static final String[] NAMES = { "", "", "Users", "Error Rate (%)"};
  /**
   * Default chart scale per STAT_ constant: duration is multiplied by 1/1000, users by 1 and error
   * rate by 100.
   */
  public static final float[] SCALES = { 0.0f, 1.0f / 1000f, 1.0f, 100.0f };
  public static Color PREFERRED_COLOR[] = { null, Color.RED, Color.BLUE, Color.YELLOW };

  public UserLevelStatistic( int num_users, int step_count )
  {
    _num_users = num_users;
    _page_max_duration = new long[ step_count ];
  }

  public String getErrorRate()
  {
    return NumberUtil.formatFractionAsPercent2DecimalDigit(_error_rate);
  }

  public String getDurationCompliance() { return NumberUtil.formatFractionAsPercent2DecimalDigit(_duration_compliance); }

  public String getMaximumDuration() { return DateUtil.toDurationString(_maximum_duration,2); }

  public String getThresholdsSatisfied() { return (_threholds_satisfied) ? "yes" : "no"; }

  public String getUsers() { return NumberUtil.formatInteger(_num_users); }

  public int getUsersInt() { return _num_users; }

  public String[] getNames() { return NAMES; }

  /**
   * Returns the index of the name in NAMES, so that index can be passed to getStatistic or
   * getDefaultScale.
   */
  public int getNameIndex( String name )
  {
    return ArrayUtils.findInStringArray(NAMES,name);
  }

  public Number getStatistic( int which)
  {
    // Duration comes back as a Long, users as an Integer and error rate as a Float.
    switch( which )
    {
      case STAT_DURATION    : return _maximum_duration;
      case STAT_USERS       : return _num_users;
      case STAT_ERROR_RATE  : return _error_rate;
    }
    // Any other index, including 0, yields NaN instead of throwing.
    return Float.NaN;
  }

  public String getErrors() { return NumberUtil.formatInteger(_total_errors); }

  /**
   * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException, and STAT_ index 0 gives a scale
   * of 0.
   */
  public float getDefaultScale(int stat) { return SCALES[stat]; }

  public boolean isZero() { return false; }

  /**
   * Level results cannot be combined, so any merge attempt fails at run time.
   */
  public void merge( iStatistic rhs )
  {
    throw new IllegalArgumentException( "method not supported.");
  }

  /**
   * The statistic carries no timestamp: the getter always reports 0 and the setter discards its
   * value.
   */
  public long getTime() { return 0; }

  public void setTime(long time) { }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "\nUser Level Stats: " );
    sb.append( _num_users );
    sb.append( " users" );

    sb.append( "\n\tmaximum duration = " );
    sb.append(DateUtil.toDurationString(_maximum_duration,2));

    sb.append( "\n\terror rate = " );
    sb.append(NumberUtil.formatFractionAsPercent(_error_rate));

    sb.append( "\n\ttotal hits = ");
    sb.append(NumberUtil.formatInteger(_total_hits));

    sb.append( "\n\ttotal errors = " );
    sb.append(NumberUtil.formatInteger(_total_errors));

    sb.append( "\n\tthresholds satisfied: " );
    sb.append(_threholds_satisfied);

    sb.append( "\n\tduration compliance: ");
    sb.append(NumberUtil.formatFractionAsPercent(_duration_compliance));

    sb.append( "\n\tmaximum page durations: " );
    sb.append(ArrayUtils.toDurationStrings(_page_max_duration,0,2));

    return sb.toString();
  }
}
