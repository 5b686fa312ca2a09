/*
 * Metric definition whose properties are plain fields, either given directly or copied from
 * another definition. Identity is the id string alone, since equals and hashCode use only it, so
 * renaming or recoloring keeps two definitions equal. The copying constructor assigns a random
 * UUID, so a copy is not equal to its source even though it carries the same name, look, mergers
 * and scale.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CustomizableMetricDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;
import java.util.UUID;

public class CustomMetricDefinition
	extends MetricDefinition
{
	public CustomMetricDefinition(
		String			id,
		String			name,
		String			description,
		Color			color,
		boolean			numeric,
		MetricRenderer	renderer)
	{
		// With this constructor both mergers stay null and the scale keeps its default of 1.
		_id = id;
		_name = name;
		_description = description;
		_color = color;
		_numeric = numeric;
		_renderer = renderer;
	}
	
	public CustomMetricDefinition(MetricDefinition metric_def)
	{
		// A fresh random id gives the copy its own identity while every other property is taken
		// from the source.
		_id = UUID.randomUUID().toString();
		_name = metric_def.getName();
		_description = metric_def.getDescription();
		_color = metric_def.getDefaultColor();
		_numeric = metric_def.isNumeric();
		_renderer = metric_def.getRenderer();
		_serial_merger = metric_def.getSerialMerger();
		_parallel_merger = metric_def.getParallelMerger();
		_scale = metric_def.getDefaultScale();
	}
	
	@Override
	public String getId()
	{
		return _id;
	}
	
	@Override
	public String getName()
	{
		return _name;
	}
	
	@Override
	public String getDescription()
	{
		return _description;
	}
	
	@Override
	public Color getDefaultColor()
	{
		return _color;
	}
	
	public void setDefaultColor(Color color)
	{
		_color = color;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof CustomMetricDefinition)
			return _id.equals(((CustomMetricDefinition)obj)._id);
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		// Only the id varies the hash, which keeps it consistent with equals, while the class hash
		// mixed in is a fixed constant.
		return CustomizableMetricDefinition.class.hashCode() ^ _id.hashCode();
	}
	
	@Override
	public boolean isNumeric()
	{
		return _numeric;
	}
	
	@Override
	public MetricRenderer getRenderer()
	{
		return _renderer;
	}
	
	@Override
	public MetricMerger getParallelMerger()
	{
		return _parallel_merger;
	}
	
	@Override
	public MetricMerger getSerialMerger()
	{
		return _serial_merger;
	}
	
	/**
	 * The name is mutable but plays no part in equals or hashCode, so changing it does not move
	 * the object within hashed collections.
	 */
	public void setName(String name)
	{
		_name = name;
	}
	
	@Override
	public float getDefaultScale()
	{
		return _scale;
	}
	
	private String _id, _name, _description;
	private Color _color;
	private boolean _numeric;
	private MetricRenderer _renderer;
	private MetricMerger _parallel_merger, _serial_merger;
	private float _scale = 1;
}
