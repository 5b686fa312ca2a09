/*
 * Holds the summary results for one count of simulated users: durations, hits, errors, error rate
 * and compliance. It exposes them both as formatted strings and as indexed numbers. Callers fill
 * the public fields directly. NAMES, SCALES and PREFERRED_COLOR are parallel arrays indexed by the
 * STAT_ constants, and slot 0 is unused.
 */
package com.aldelix.trainer.report;

import com.aldelix.trainer.model.iStatistic;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;

import java.awt.Color;

public class UserLevelStatistic implements iStatistic
{
    public UserLevelStatistic(int users, int pages)
    {
        _num_users = users;
        // Allocates one maximum-duration slot per page; callers fill in the values through the
        // public field.
        _page_max_duration = new long[pages];
    }

    @Override
    public String[] getNames()
    {
        return NAMES;
    }

    public static final int STAT_DURATION = 1;
    public static final int STAT_USERS = 2;
    public static final int STAT_ERROR_RATE = 3;


    /**
     * Entry i names the statistic whose STAT_ value is i.
     */
    private static final String NAMES[] = new String[] {
            "",
            "",
            "Users",
            "Error Rate (%)" };

    /**
     * Scale factor per STAT_ index: duration is multiplied by 0.001, so 2500 becomes 2.5, and the
     * error rate by 100, so a fraction of 0.05 becomes 5.
     */
    public static final float[] SCALES = new float[]
    { 0.0F,
            0.001F,
            1.0F,
            100.0F };

    public static Color PREFERRED_COLOR[] = new Color[]
    { null,
            Color.RED,
            Color.BLUE,
            Color.YELLOW };

    @Override
    public int getNameIndex(String name)
    {
        return ArrayUtils.findInStringArray(NAMES, name);
    }

    @Override
    public String getErrors()
    {
        return NumberUtil.formatInteger(_total_errors);
    }

    public String getErrorRate()
    {
        // The error rate is stored as a fraction and formatted as a percent with two decimals.
        return NumberUtil.formatFractionAsPercent2DecimalDigit(_error_rate);
    }

    public String getDurationCompliance()
    {
        return NumberUtil.formatFractionAsPercent2DecimalDigit(_duration_compliance);
    }

    public String getMaximumDuration()
    {
        return DateUtil.toDurationString(_maximum_duration, 2);
    }

    public String getThresholdsSatisfied()
    {
        if (_threholds_satisfied)
            return "yes";
        else
            return "no";
    }

    /**
     *
     * @return users simulated
     */
    public String getUsers()
    {
        return NumberUtil.formatInteger(_num_users);
    }

    /**
     *
     * @return users simulated
     */
    public int getUsersInt()
    {
        return _num_users;
    }


    @Override
    public Number getStatistic(int index)
    {
        // Boxes the matching field; any index other than 1, 2 or 3 yields Float.NaN instead of an
        // exception.
        switch (index)
        {
            case STAT_DURATION:
                return _maximum_duration;
            case STAT_USERS:
                return _num_users;
            case STAT_ERROR_RATE:
                return _error_rate;
            default:
                return Float.NaN;
        }
    }

    @Override
    public float getDefaultScale(int index)
    {
        // Unlike getStatistic, an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return SCALES[index];
    }

    @Override
    public boolean isZero()
    {
        return false;
    }

    @Override
    public void merge(iStatistic stat)
    {
        throw new IllegalArgumentException("method not supported.");
    }

    @Override
    public long getTime()
    {
        // No timestamp is kept: this returns 0 and setTime ignores its argument.
        return 0;
    }

    @Override
    public void setTime(long t)
    {
    }

    @Override
    public String toString()
    {
        StringBuffer buffer =
                new StringBuffer();
        buffer.append("\nUser Level Stats: ");
        buffer.append(_num_users);
        buffer.append(" users");
        buffer.append("\n\tmaximum duration = ");
        buffer.append(DateUtil.toDurationString(_maximum_duration, 2));
        buffer.append("\n\terror rate = ");
        // Here the plain percent formatter is used, not the two-decimal one used by the getters.
        buffer.append(NumberUtil.formatFractionAsPercent(_error_rate));
        buffer.append("\n\ttotal hits = ");
        buffer.append(NumberUtil.formatInteger(_total_hits));
        buffer.append("\n\ttotal errors = ");
        buffer.append(NumberUtil.formatInteger(_total_errors));
        buffer.append("\n\tthresholds satisfied: ");
        buffer.append(_threholds_satisfied);
        buffer.append("\n\tduration compliance: ");
        buffer.append(NumberUtil.formatFractionAsPercent(_duration_compliance));
        buffer.append("\n\tmaximum page durations: ");
        // Lists each page's maximum; the array length is the page count given to the constructor.
        buffer.append(ArrayUtils.toDurationStrings(_page_max_duration, 0L, 2));
        return buffer.toString();
    }

    public int _num_users;
    public float _error_rate;
    public long _maximum_duration;
    public long _total_hits;
    public long _total_errors;
    public int _failed_pages;
    public int _passed_pages;
    public long[] _page_max_duration;
    public boolean _threholds_satisfied;
    public float _duration_compliance;    
}
