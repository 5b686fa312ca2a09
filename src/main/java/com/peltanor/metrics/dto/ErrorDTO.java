package com.peltanor.metrics.dto;

/**
 * One error recorded during the load test; index is its position in the result's error list.
 */
public class ErrorDTO
{
    public int index;
    public long time;
    public String description;
    public String longDescription;
}
