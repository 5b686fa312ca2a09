/*
 * Offers a read-only drop-down of metric definitions gathered from one or more metric sets, with a
 * trailing None entry, and reports the chosen metric to registered listeners. Each setSource call
 * rebuilds the deduplicated list, then fill resolves the current selection against it, repopulates
 * the combo and notifies listeners if the selected object changed. User picks arrive through
 * widgetSelected, which maps the combo index straight back into the list because names are added
 * in list order.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class MetricChooser extends Composite implements SelectionListener
{

	/**
	 * When filter_chartable is true, setSource keeps only numeric metrics other than elapsed time.
	 * The default also starts as the current selection, so the first fill keeps it if the list
	 * contains it.
	 */
	public MetricChooser(Composite parent, MetricDefinition default_selection, boolean filter_chartable)
	{
		super(parent, SWT.NONE);
		_default_selection = default_selection;	// May be null
		_current_selection = default_selection;
		_filter_chartable = filter_chartable;

		setLayout(new BorderLayout());

		_chooser = new Combo(this, SWT.READ_ONLY);
		_chooser.setLayoutData(BorderLayout.NORTH);
		_chooser.addSelectionListener(this);
	}

	@Override
	protected void checkSubclass()
	{
		// subclassing allowed
	}

	/**
	 * Resolves the selection in order: keep the current metric if listed, else the default, else
	 * the first list entry, where an empty list makes get(0) throw and leaves no selection. A null
	 * selection skips the fallbacks. For example, with list [A, B] and neither current C nor
	 * default D listed, the result is A at index 0 and listeners get (A, 0). Listeners hear only
	 * of a change by reference.
	 */
	private void fill()
	{
		MetricDefinition old_selected_metric = _current_selection;
		MetricDefinition selected_metric = _current_selection;

		// Handle the initial default and for when _metric_defs changes on us from
		// some outside source
		if (!_metric_defs.contains(selected_metric) && selected_metric != null)
		{
			selected_metric = _default_selection;
		}
		if (!_metric_defs.contains(selected_metric) && selected_metric != null)
		{
			try
			{
				selected_metric = _metric_defs.get(0);
				_current_selection = selected_metric;
			}
			catch (Exception e)
			{
				selected_metric = null;
				_current_selection = null;
			}
		}
		else
		{
			_current_selection = selected_metric;
		}
		int selected_index = _metric_defs.indexOf(selected_metric);

		_chooser.removeAll();

		for (MetricDefinition def : _metric_defs)
		{
			_chooser.add(def.getName());
		}

		// None is always the last item; an index of -1 selects it, and widgetSelected uses this
		// position to tell it from a metric.
		_chooser.add(TextFactory.getText("None"));

		if (selected_index >= 0)
		{
			_chooser.select(selected_index);
		}
		else
		{
			_chooser.select(_chooser.getItemCount() - 1); // Select "None"
		}

		_chooser.setEnabled(_chooser.getItemCount() > 0);

		if (old_selected_metric != _current_selection)
		{
			// The selection changed, notify our listeners.
			_listener.metricSelected(_current_selection, selected_index);
		}
	}

	/** Set data source to a single MetricSetDefinition, and no default selection */
	public void setSource(MetricSetDefinition source)
	{
		setSource(new MetricSetDefinition[] { source });
		_original_set = source;
		fill();
	}

	/** Set data source to a single MetricSetDefinition, with a default selection */
	public void setSource(MetricSetDefinition source, MetricDefinition default_selection)
	{
		setSource(new MetricSetDefinition[] { source });
		_original_set = source;
		// The array overload has already filled once with the old selection, so this second fill
		// is what applies the new default.
		_default_selection = default_selection;
		_current_selection = default_selection;
		fill();
	}

	/** Set data source to a list of MetricSetDefinition */
	public void setSource(MetricSetDefinition[] sources)
	{
		_original_set = null;
		// Definitions merge in source order, duplicates by equals are skipped, and a null array
		// gives an empty list, so the combo shows only None.
		_metric_defs = new ArrayList<MetricDefinition>();
		if (sources != null)
		{
			for (MetricSetDefinition source : sources)
			{
				for (MetricDefinition def : source.getDefinitionList())
				{
					if (!_metric_defs.contains(def))
					{
						if (!_filter_chartable || (def.isNumeric() && !def.equals(PredefinedMetricDefinition.ELAPSED_TIME)))
						{
							_metric_defs.add(def);
						}
					}
				}
			}
		}
		fill();
	}

	/** @return The currently selected MetricDefinition, or null if none is selected */
	public MetricDefinition getSelectedMetric()
	{
		return _current_selection;
	}

	/** @return The index of the currently selected metric, in the single MetricSetDefinition that was passed in to setSource(). */
	public int getSelectedMetricIndex()
	{
		if (_original_set == null)
		{
			throw new IllegalArgumentException("This method is only valid when setSource() is passed a single MetricSetDefinition");
		}
		// This is the position in the original set, which can differ from the combo index when
		// filtering or deduplication dropped entries.
		return _original_set.findDefinitionIndex(_current_selection);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Nothing to do
	}

	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource() == _chooser)
		{
			int sel_index = _chooser.getSelectionIndex();
			// Listeners are called before _current_selection changes, so getSelectedMetric inside
			// a callback still returns the previous metric.
			if (_chooser.getSelectionIndex() == _chooser.getItemCount() - 1)
			{
				_listener.metricSelected(null, sel_index);
				_current_selection = null;
			}
			else
			{
				MetricDefinition selected_metric = _metric_defs.get(sel_index);
				_listener.metricSelected(selected_metric, sel_index);
				_current_selection = selected_metric;
			}
		}
	}

	public void addMetricChooserListener(MetricChooserListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	public void removeMetricChooserListener(MetricChooserListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	// MEMBER DATA

	private MethodDispatcher _listener_manger = new MethodDispatcher(MetricChooserListener.class);
	/**
	 * Field initializers run in textual order, so _listener_manger must stay declared above this
	 * line; metricSelected is raised through this object for the dispatcher's targets.
	 */
	protected MetricChooserListener _listener = (MetricChooserListener) MethodDispatcher.getImplementation(_listener_manger);
	private boolean _filter_chartable;
	private Combo _chooser;
	private MetricDefinition _default_selection;
	private MetricDefinition _current_selection;
	private List<MetricDefinition> _metric_defs;
	private MetricSetDefinition _original_set;
}
