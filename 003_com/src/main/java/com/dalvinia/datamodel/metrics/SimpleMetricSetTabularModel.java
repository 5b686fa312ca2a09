/*
 * Presents a metric set definition and its samples as a table. Columns are the definition's metric
 * definitions in index order, and rows are the set's samples. Column titles and descriptions are
 * rendered to strings through MetricRenderer.DEFAULT with the caller's context. Cell values use
 * the column definition's own renderer unless the caller passes one in.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

public class SimpleMetricSetTabularModel implements MetricSetTabularModel
{
	public SimpleMetricSetTabularModel( MetricSetDefinition set_def, MetricSet set )
	{
		_set_def = set_def;
		_set = set;
	}

	@Override public MetricDefinition getMetricDefinition( int column_index )
	{
		return _set_def.getDefinition( column_index );
	}

	@Override
	public int getNumberColumns()
	{
		return _set_def.getNumberDefinitions();
	}

	@Override
	public int getNumberRows()
	{
		return _set.getNumberSamples();
	}

	@Override
	public boolean isColumnNumeric( int column_index )
	{
		return _set_def.getDefinition( column_index ).isNumeric();
	}

	@Override
	public String getColumnTitle( int column_index, MetricRenderingContext context )
	{
		// CSV output uses the definition's export name as the header, while every other context
		// shows the display name.
		if ( context instanceof CsvContext )
			return MetricRenderer.DEFAULT.renderDefaultString( _set_def.getDefinition( column_index ).getExportName(), context );
		return MetricRenderer.DEFAULT.renderDefaultString( _set_def.getDefinition( column_index ).getName(), context );
	}

	@Override
	public String getColumnDescription( int column_index, MetricRenderingContext context )
	{
		// A ReportContext is swapped for a copy built with false as its second argument, so the
		// caller's context object itself is not changed.
		if ( context instanceof ReportContext )
			context = new ReportContext( (ReportContext) context, false );
		// The description text is the metric name and its description joined by a newline.
		return MetricRenderer.DEFAULT.renderDefaultString( _set_def.getDefinition( column_index ).getName()
				+ '\n' + _set_def.getDefinition( column_index ).getDescription(), context );
	}
	
	@Override
	public String getValue( int row_index, int column_index, MetricRenderingContext context )
	{
		return internalGetValue( _set.getSample( row_index ), column_index, null, context );
	}

	@Override public String getValue( Sample sample, int column_index, MetricRenderingContext context )
	{
		return internalGetValue( sample, column_index, null, context );
	}

	public String getValue( int row_index, int column_index, MetricRenderer renderer, MetricRenderingContext context )
	{
		return internalGetValue( _set.getSample( row_index ), column_index, renderer, context );
	}

	/**
	 * Every getValue overload ends here, and a null renderer means the column's own renderer is
	 * used. The sample's metric at column_index is rendered, so sample positions must match the
	 * definition's column indexes.
	 */
	private String internalGetValue( Sample sample, int column_index, MetricRenderer renderer, MetricRenderingContext context )
	{
		if ( renderer == null )
			renderer = _set_def.getDefinition( column_index ).getRenderer();
		return renderer.render( sample.getMetric(column_index), context );
	}

	@Override
	public String getColumnFooter( int column_index, MetricRenderingContext context )
	{
		// No column has a footer, so this always returns null.
		return null;
	}
	
	protected MetricSetDefinition _set_def;
	protected MetricSet _set;
}
