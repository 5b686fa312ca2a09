package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The highest user level at which the test stayed within the duration and error thresholds.
 */
public class EstimatedCapacityDTO
{
    public String analysisMetric;
    public Double durationThresholdMs;
    public Double errorThresholdPercent;
    public int maxUsersTested;
    public int estimatedUsers;
    /** "duration", "errors" or null when no threshold was exceeded */
    public String limitedBy;
    public List<PointDTO> durations = new ArrayList<PointDTO>();
    public List<PointDTO> errorRates = new ArrayList<PointDTO>();
}
