package com.peltanor.metrics.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction of a page with its latest metrics, and each numeric metric by user level and by
 * elapsed time.
 */
public class TransactionDTO
{
    public String testcase;
    public String page;
    public int index;
    public String name;
    public Map<String, Object> metrics = new LinkedHashMap<String, Object>();
    public Map<String, List<PointDTO>> userLevelMetrics = new LinkedHashMap<String, List<PointDTO>>();
    public Map<String, List<PointDTO>> timeSeriesMetrics = new LinkedHashMap<String, List<PointDTO>>();
}
