package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one metric of one metric set (path) by user level or by elapsed time.
 */
public class MetricSeriesDTO
{
    public String metric;
    public String path;
    public List<PointDTO> points = new ArrayList<PointDTO>();
}
