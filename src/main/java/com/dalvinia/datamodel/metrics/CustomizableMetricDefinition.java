/*
 * A metric definition identified only by a string id, whose name, description, color, numeric flag
 * and renderer can be set after construction. The name, description and color getters fill an
 * unset value from overridable findDefault hooks and store it, while the renderer getter falls
 * back to MetricRenderer.DEFAULT without storing it. Equality and hashing use the id alone, and
 * the mutable attributes are read and written under the instance lock.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.util.iNamed;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;

public class CustomizableMetricDefinition extends MetricDefinition implements Cloneable, iNamed
{
	public CustomizableMetricDefinition(String id)
	{
		_serial_id = id;
	}
	
	//---------------------------------------------------------------------------
	// Custom Characteristics
	//---------------------------------------------------------------------------
	@Override
	public synchronized Color getDefaultColor()
	{
		// The default is computed once and stored. Setting null later makes the next call compute
		// it again, and the name and description getters work the same way.
		if (_color == null) setDefaultColor(findDefaultColor());
		return _color;
	}

	protected Color findDefaultColor()
	{
		// The color index comes from String.hashCode, which is fixed for a given string, so the
		// same id always gets the same default color.
		return WpiChartFactory.getDefaultColor(Math.abs(_serial_id.hashCode()));
	}
	
	public synchronized void setDefaultColor(Color c)
	{
		_color = c;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public synchronized String getDescription()
	{
		if (_description == null) setDescription(findDefaultDescription());
		return _description;
	}
	
	protected String findDefaultDescription()
	{
		// The empty string is stored like any other value, so this hook runs only until a
		// description is set.
		return "";
	}
	
	public synchronized void setDescription(String description)
	{
		_description = description;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public synchronized boolean isNumeric()
	{
		// Definitions count as numeric until setNumeric(false) is called.
		return _numeric;
	}
	
	public synchronized void setNumeric(boolean numeric)
	{
		_numeric = numeric;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String getId()
	{
		return _serial_id;
	}
	
	//---------------------------------------------------------------------------
	@Override public MetricMerger getParallelMerger() { return null; }
	/**
	 * Neither parallel nor serial merging is offered, since both getters return null.
	 */
	@Override public MetricMerger getSerialMerger() { return null; }
	
	//---------------------------------------------------------------------------
	// Descriptive characteristics of the metric (for external presentation).
	//---------------------------------------------------------------------------
	@Override
	public synchronized String getName()
	{
		if (_name == null) setName(findDefaultName());
		return _name;
	}
	
	protected String findDefaultName()
	{
		// Without an explicit name, the id doubles as the display name.
		return _serial_id;
	}
	
	@Override
	public synchronized void setName(String name)
	{
		_name = name;
	}
	
	//---------------------------------------------------------------------------
	// Renderer
	//---------------------------------------------------------------------------
	@Override public synchronized MetricRenderer getRenderer()
	{
		// The fallback is not stored, so suggestRenderer can still install a renderer later.
		if (_renderer == null) return MetricRenderer.DEFAULT;
		return _renderer;
	}

	//---------------------------------------------------------------------------
	public synchronized void setRenderer(MetricRenderer renderer)
	{
		_renderer = renderer;
	}

	//---------------------------------------------------------------------------
	public synchronized void suggestRenderer(MetricRenderer renderer)
	{
		// Unlike setRenderer, a suggestion never replaces an existing renderer: suggesting R2
		// after R1 was set leaves R1.
		if (_renderer == null) _renderer = renderer;
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean equals(Object o)
	{
		// Name, color and the other attributes are ignored, so two definitions with the same id
		// are equal even when their names differ. This matches hashCode below.
		return (o instanceof CustomizableMetricDefinition)
			&& _serial_id.equals(((CustomizableMetricDefinition) o)._serial_id);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		return _serial_id.hashCode();
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Calling toString can trigger the lazy default name.
		return getName();
	}
	
	//---------------------------------------------------------------------------
	// Persistence
	//---------------------------------------------------------------------------
	protected final String _serial_id;
	/**
	 * The color, name, description and renderer fields below start null, and null means unset.
	 */
	private boolean _numeric = true;
	private Color _color = null;
	private String _name = null;
	private String _description = null;
	private MetricRenderer _renderer = null;

	//---------------------------------------------------------------------------
	private static final long serialVersionUID = -3103822267582462711L;
}
