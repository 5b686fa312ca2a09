package com.dalvinia.chart;

/**
 * Describes one value axis. By default it has no label, auto-scales, does not force zero into
 * view, and has NaN bounds.
 */
public class ChartAxisDescriptor
{
	/**
	 * Gets the axis label to be displayed next to the axis.
	 * @return axis label text to display, or <code>null</code> to display
	 * no axis label.
	 */
	public String getLabel()
	{
		return _label;
	}
	
	/**
	 * Set the axis label text.
	 * @param label new label text to display; <code>null</code> indicates
	 * no axis label.
	 */
	public void setLabel(final String label)
	{
		this._label = label;
	}
	
	/**
	 * Check whether the chart is presented with a fixed range or is
	 * auto-scaled to fit the range of data.
	 * @return <code>true</code> indicates the range is fixed;
	 *   <code>false</code> indiciates the axis should auto-scale to fit
	 *   the range of data values.
	 */
	public boolean isFixedRange() { return _range_fixed; }

	/**
	 * Enable automatically scaling the range to fit the data.
	 */
	public void setAutoRange() { _range_fixed = false; } 
	
	/**
	 * Find whether or not this axis range should always include the value
	 * zero, or if the range should constrain itself to the range of real
	 * data values.
	 * @return whether the axis always includes the zero value
	 */
	public boolean isIncludeZero() { return _include_zero; }

	/**
	 * Set whether or not this axis range should always include the value
	 * zero.
	 * @param include_zero
	 */
	public void setIncludeZero(final boolean include_zero)
	{
		_include_zero = include_zero;
	}

	/**
	 * Sets the range minimum and maximum explictly.  Note that auto scaling
	 * will be disabled as a consequence.
	 * @param min minimum of the range
	 * @param max maximum of the range
	 */
	public void setRange(final double min, final double max)
	{
		_range_min = min;
		_range_max = max;
		// This flag is what makes charts use min and max. setAutoRange clears only the flag and
		// keeps the stored bounds.
		_range_fixed = true;
	}

	/**
	 * Gets the minimum for a fixed range.
	 * @return minimum of the range, or <code>Double.NaN</code> if no
	 * range has been set
	 */
	public double getRangeMin() { return _range_min; }

	/**
	 * Gets the maximum for a fixed range.
	 * @return maximum of the range, or <code>Double.NaN</code> if no range
	 * has been set
	 */
	public double getRangeMax() { return _range_max; }
	
	private String _label;
	private boolean _range_fixed = false;
	private boolean _include_zero = false;
	/**
	 * Bounds stay NaN until setRange is called. The getters report NaN in that state.
	 */
	private double  _range_min = Double.NaN;
	private double  _range_max = Double.NaN;
}
