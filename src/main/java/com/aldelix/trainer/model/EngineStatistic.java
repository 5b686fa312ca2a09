/*
 * Records one engine snapshot: a timestamp, CPU and memory utilization percentages kept as bytes
 * that default to NO_DATA, and active and estimated user counts. Values are addressed by the STAT_
 * indices 0 to 4 through getStatistic, and NAMES holds localized labels in the same order, which
 * toString relies on to pair each label with its value. getOmittedStatistic supplies placeholder
 * values for a ProfileTestStatistic by the same indices.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/** Statistics reported by an engine: CPU and memory utilization,
 * active users and estimated user capacity.
 */
@Deprecated
public class EngineStatistic implements iStatistic, Serializable
{
    /** Returning value without data */
    static Number getOmittedStatistic(final ProfileTestStatistic test, final int index)
    {
        Number n;

        // Index 4 returns the test's time, 2 and 3 return zero, 0 and 1 return NO_DATA, and
        // anything outside 0 to 4 throws.
        if (index < 0 || index > STAT_TIME)
        {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        if (index == STAT_TIME)
        {
            n = test.getTime();
        }
        else if (index >= STAT_ACTIVE_USERS)
        {
            n = 0;
        }
        else
        { n = NO_DATA; }

        return n;
    }

    public static final int STAT_CPU = 0;
    public static final int STAT_MEMORY = 1;
    public static final int STAT_ACTIVE_USERS = 2;
    public static final int STAT_ESTIMATED_USERS = 3;
    public static final int STAT_TIME = 4;

    public static final byte NO_DATA = -1;
    public static final List<String> NAMES;
    private static final long serialVersionUID = -1305752583759783453L;

    static
    {
        // The order must match the STAT_ constants, since list position is used as the statistic
        // index.
        String names[] = {
            "cpu",
            "memory",
            "active_users",
            "estimated_users",
            "time",
        };

        // Each key is replaced in place by its localized text under "EngineStatistics." plus the
        // key, interned; the order is unchanged.
        for (int l = names.length-1; l >= 0; l--)
        { names[l] = TextFactory.getText("EngineStatistics."+names[l]).intern(); }

        // Wrapped unmodifiable so callers cannot reorder or edit the labels that toString indexes
        // by.
        NAMES = Collections.unmodifiableList(Arrays.asList(names));
    }

    private long _timestamp = System.currentTimeMillis();
    private byte _cpu_utilization = NO_DATA;
    private byte _mem_utilization = NO_DATA;
    private int _active_users = 0;
    private int _estimated_users = 0;

    @Override
    public String[] getNames()
    {
        return null;
    }

    @Override
    public int getNameIndex(String strName)
    {
        return 0;
    }

    @Override
    public Number getStatistic(int index)
    {
        // Cases follow the STAT_ constants; utilizations come back as boxed ints, so NO_DATA reads
        // as -1.
        switch (index)
        {
            case STAT_CPU:
                return getPercentCpuUtilization();
            case STAT_MEMORY:
                return getPercentMemoryUtilization();
            case STAT_ACTIVE_USERS:
                return getActiveUserCount();
            case STAT_ESTIMATED_USERS:
                return getEstimatedUserCapacity();
            case STAT_TIME:
                return getTime();
        }

        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    @Override
    public float getDefaultScale(int index)
    {
        return 1;
    }

    @Override
    public void merge(iStatistic stat)
    {
        Debug.log.out("EngineStatistic.merge() - attempted to merge " + this + " with " + stat);
        // no-op
    }

    @Override
    public String getErrors()
    {
        return null;
    }

    /**
     * Zero only when both user counts are 0 and both utilizations are negative: the OR is 0 only
     * if both counts are 0, and the AND is negative only if both sign bits are set. With cpu -1
     * and memory 40 the AND is 40, so the result is false.
     */
    @Override
    public boolean isZero()
    { return ((_active_users | _estimated_users) == 0) && ((_cpu_utilization & _mem_utilization) < 0); }

    @Override
    public long getTime() { return _timestamp; }

    @Override
    public void setTime(long time) { _timestamp = time; }

    /** Get the number of active users that are currently running in the test */
    public int getActiveUserCount() { return _active_users; }

    /** Get the estimated number of users the engine can support */
    public int getEstimatedUserCapacity() { return _estimated_users; }

    /** Returns a percentage, or {@link #NO_DATA} if unavailable */
    public int getPercentCpuUtilization() { return _cpu_utilization; }

    /** Returns a percentage, or {@link #NO_DATA} if unavailable */
    public int getPercentMemoryUtilization() { return _mem_utilization; }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder(100);

        // next returns a label and previousIndex gives its position, which doubles as the
        // statistic index; the loop breaks after the last label, so separators appear only between
        // pairs. NAMES has five entries, so the first next cannot fail.
        for (final ListIterator<String> li = NAMES.listIterator();; )
        {
            builder.append(li.next());
            builder.append('=');
            builder.append(getStatistic(li.previousIndex()));

            if (li.hasNext())
            { builder.append(", "); }
            else
            { break; }
        }

        return builder.toString();
    }
}
