/*
 * Contract for an activity that runs over a span of time: start it with a planned duration, stop
 * it, and read start, stop, elapsed and total durations.
 */
package com.aldelix.util;

public interface iTimeable {

    abstract public void start(long planned_duration) throws Exception;

    public void stop() throws Exception;

    public void setPlannedDuration(long planned_duration);

    public long getPlannedDuration();

    public boolean isActive();

    public long getStartTime();

    public long getStopTime();

    public long getDuration();

    public long getElapsedTime();

    public String getDurationString();

    /**
     * Deprecated; new code should avoid relying on the interval pair.
     */
    @Deprecated
    public long getInterval();

    @Deprecated
    public void setInterval(long interval);

}
