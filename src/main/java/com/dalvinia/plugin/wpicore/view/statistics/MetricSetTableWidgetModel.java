/*
 * Adapts one metric set to the table framework: each row element is a sample, and each column is a
 * metric from a MetricSetTabularModel. setMetrics must run first, since column and value calls
 * delegate to that model. Rows come from getElements as an array of the set's samples, and cell
 * text is each sample's value rendered in one shared plain context. The editing, colour, image and
 * key hooks do nothing or return null or false, so the table stays read-only.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

public class MetricSetTableWidgetModel implements TableManagerListener, TabularDataProvider
{
	public void setMetrics(MetricSetDefinition def, IMetricSet set)
	{
		setMetrics(def, set, null);
	}

	/**
	 * A null list gives a simple model over the set's definitions; a list gives a custom model
	 * with only those metrics as columns.
	 */
	public void setMetrics(MetricSetDefinition def, IMetricSet set, MetricDefinition[] def_list)
	{
		_set = set;

		if (def_list == null)
		{
			_model = new SimpleMetricSetTabularModel(def, set);
		}
		else
		{
			_model = new CustomMetricSetTabularModel(def, set, def_list);
		}
	}

	// **********************************************************************************
	// * TableManagerListener Interface
	// **********************************************************************************

	public String getTooltip(Object element, int columnIndex)
	{
		// Only the page-duration-detail column gets a tooltip: the full value text of the sample
		// held as the table item's data. Other columns return an empty string.
		if (_model.getMetricDefinition(columnIndex).equals(PredefinedMetricDefinition.PAGE_DURATION_DETAIL))
		{
			// Return the full metric value
			return getText(((TableItem) element).getData(), columnIndex);
		}
		return "";
	}

	public RGB getBackground(Object element, int columnIndex)
	{
		return null;
	}

	public ComboData getComboItems(int row, int col)
	{
		return null;
	}

	public Listener getColumnListener(int columnIndex)
	{
		return null;
	}

	public void handleEvent(Event e)
	{
		// noop
	}

	public Image getImage(Object element, int columnIndex)
	{
		return null; // no images in this table
	}

	public String getText(Object element, int columnIndex)
	{
		// The element is one of the samples from getElements; its value for the column is rendered
		// as text.
		return _model.getValue((ISample) element, columnIndex, _context);
	}

	public Object[] getElements()
	{
		// Taking the array under the storage modification lock keeps code holding that lock from
		// changing the sample list during toArray; rows then come from the array, not the live
		// list.
		synchronized (MetricStorageService.getModificationLock())
		{
			return _set.getSampleList().toArray();
		}
	}

	public int getPreferredWidth(int column)
	{
		// The width is in characters; MetricSetTable multiplies it by its character size.
		return _model.getMetricDefinition(column).getRenderer().getMinimumWidth();
	}

	public Object getEmptyRowItem()
	{
		return null;
	}

	public boolean isEditable(Object element, int columnIndex)
	{
		// No cell is editable, and validToSave returns false, so the table offers no saving.
		return false;
	}

	public void textModified(Object element, int columnIndex, int columnIndex2, String new_text)
	{
		// noop
	}

	public RGB getForeground(Object element, int columnIndex)
	{
		return null;
	}

	public boolean validToSave()
	{
		return false;
	}

	public void columnSelected(int selected_index)
	{
		// noop
	}

	public void keyPressed(KeyEvent keyevent, int row, int column_index, String new_text)
	{
		// noop
	}

	public void keyReleased(KeyEvent keyevent, int row, int column_index, String new_text)
	{
		// noop
	}

	public void columnModified(String new_value, Object element, int columnIndex)
	{
		// noop
	}

	public void editStarted()
	{
		// noop
	}

	public void editCompleted()
	{
		// noop
	}

	public void initializeItem(Object item)
	{
		// noop
	}

	public int getNumberColumns()
	{
		return _model.getNumberColumns();
	}

	public int getNumberRows()
	{
		return _model.getNumberRows();
	}

	public String getColumnTitle(int column, MetricRenderingContext context)
	{
		return _model.getColumnTitle(column, context);
	}

	public String getColumnDescription(int column, MetricRenderingContext context)
	{
		return _model.getColumnDescription(column, context);
	}

	public boolean isColumnNumeric(int column)
	{
		return _model.isColumnNumeric(column);
	}

	public String getValue(int row, int column, MetricRenderingContext context)
	{
		return _model.getValue(row, column, context);
	}

	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		return null;
	}

	// *****************
	// * MEMBER DATA *
	// *****************

	private IMetricSet _set;
	private MetricSetTabularModel _model;
	private MetricRenderingContext _context = new PlainContext();
}
