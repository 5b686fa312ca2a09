package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the result: the test, a test case, page, transaction or server, with the latest
 * values of its numeric metrics (by metric id) and its child nodes.
 */
public class MetricSetDTO
{
    public String name;
    public String path;
    public String type;
    public Map<String, Object> metrics = new LinkedHashMap<String, Object>();
    public List<MetricSetDTO> children = new ArrayList<MetricSetDTO>();
}
