package com.peltanor.metrics.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The overview of a load test result.
 */
public class SummaryDTO
{
    public String testId;
    public String name;
    public long startTime;
    public long stopTime;
    public long durationMs;
    public boolean complete;
    public int maxUsers;
    public int totalErrors;
    public Map<String, Object> metrics = new LinkedHashMap<String, Object>();
}
