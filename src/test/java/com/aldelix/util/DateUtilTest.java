package com.aldelix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Durations are shown as text in the test case views and the settings.
 */
public class DateUtilTest
{
    @Test
    public void sevenDaysAndOneMinuteKeepsTheMinute()
    {
        assertEquals("10081m", DateUtil.toSimpleDurationString(7L * 86400000L + 60000L));
    }

    @Test
    public void durationOfTwoHoursCountsTheHoursInTheMinutes()
    {
        assertEquals("120:00", DateUtil.toString(7200000L));
        assertEquals("02:05", DateUtil.toString(125000L));
    }
}
