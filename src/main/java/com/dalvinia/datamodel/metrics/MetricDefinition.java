/*
 * Describes one metric. Subclasses supply its name, description, id, default color, equality and
 * the mergers used to combine values in parallel and in series. Defaults cover the export name
 * (the plain name), numeric flag (true), chart decimals (0) and scale (1). Renderer and storage
 * fall back to shared instances while their fields are null.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.storage.ObjectMetricStorage;

import java.awt.Color;
import java.io.Serializable;

public abstract class MetricDefinition implements Serializable
{
    private MetricRenderer _renderer = null;
    private MetricStorage _metric_storage = null;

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

    public int getDefaultChartDecimalPlaces()
    {
        return 0;
    }

    public abstract Color getDefaultColor();

    public float getDefaultScale()
    {
        return 1f;
    }

    public MetricRenderer getRenderer()
    {
        if (_renderer == null)
            return MetricRenderer.DEFAULT;
        return _renderer;
    }

    public MetricStorage getStorage()
    {
        if (_metric_storage == null)
            return ObjectMetricStorage.INSTANCE;
        return _metric_storage;
    }

    public abstract MetricMerger getParallelMerger();

    public abstract MetricMerger getSerialMerger();

    /**
     * Both equals and hashCode are abstract, so each subclass must define them and keep them
     * consistent with each other.
     */
    public abstract boolean equals(Object obj);

    public abstract int hashCode();

    /**
     * A fixed serialization id keeps serialized definitions readable as long as this value is
     * unchanged.
     */
    static final long serialVersionUID = -1776519635250937045L;
}
