package com.peltanor.metrics.dto;

/**
 * One point of a chart: the value of a metric (y) at a user level or elapsed time (x).
 */
public class PointDTO
{
    public final double x;
    public final double y;

    public PointDTO(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
