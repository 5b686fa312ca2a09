package com.dalvinia.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

/**
 * A chart of metric data described by a {@link ChartDescriptor} and its series
 * ({@link ChartItemDescriptor}s), from which a JFreeChart is made for display or for a report.
 */
public interface WpiChart
{
    ChartDescriptor getChartDescriptor();

    int getNumberChartItemDescriptors();

    ChartItemDescriptor getChartItemDescriptor(int index);

    int getNumberDatasources();

    JFreeChart createChart(Color background);

    /**
     * Releases the listeners the chart registered on its data.
     */
    void destroy();

    /**
     * @return the lock to hold while the chart reads its data.
     */
    Object getModificationLock();
}
