package com.peltanor.metrics.dto;

/**
 * A page (transaction null) or transaction with its average and maximum duration in ms.
 */
public class SlowestItemDTO
{
    public String testcase;
    public String page;
    public String transaction;
    public double avgDuration;
    public double maxDuration;
}
