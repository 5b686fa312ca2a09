package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;
import java.io.Serializable;

/**
 * Base for one kind of metric. Definitions are matched with equals through indexOf in
 * MetricSetDefinition, so subclasses must keep equals and hashCode consistent.
 */
public abstract class MetricDefinition implements Serializable
{
    static final long	serialVersionUID	= -1776519635250937045L;

    public abstract String getName();

    public abstract String getDescription();

    public String getExportName()
    {
        return getName();
    }

    public abstract String getId();

    public boolean isNumeric()
    {
        return true;
    }

    /**
     * Returns the default number of decimal places to show when plotting this
     * metric versus time.
     * 
     * @return the default number of decimal places to show when plotting the
     *         data
     */
    public int getDefaultChartDecimalPlaces()
    {
        return 0;
    }

    public abstract Color getDefaultColor();

    public float getDefaultScale()
    {
        return 1.0f;
    }

    /**
     * Falls back to MetricRenderer.DEFAULT while no renderer is set, so callers never receive
     * null.
     */
    public MetricRenderer getRenderer()
    {
        if (_renderer == null)
        {
            return MetricRenderer.DEFAULT;
        }
        else
        {
            return _renderer;
        }
    }

    public abstract MetricMerger getParallelMerger();

    public abstract MetricMerger getSerialMerger();

    public abstract boolean equals(Object object);

    public abstract int hashCode();

    private MetricRenderer	_renderer	= null;
}
