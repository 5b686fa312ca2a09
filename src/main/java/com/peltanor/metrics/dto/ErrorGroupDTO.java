package com.peltanor.metrics.dto;

/**
 * The errors that share one description.
 */
public class ErrorGroupDTO
{
    public String description;
    public int count;
    public long firstTime;
    public long lastTime;
    /** index of the first error of the group in the result's error list */
    public int firstIndex;
}
