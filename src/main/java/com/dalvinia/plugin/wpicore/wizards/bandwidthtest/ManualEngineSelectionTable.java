/*
 * Lists every non-cloud engine configuration known to the engine manager, keeps the local engine
 * last, and starts with the non-cloud configurations the playback manager has active.
 * setSelectionCount lets the owning page ask for a number of selected engines and learn how many
 * could not be supplied, while user selection changes are reported back through
 * selectedEngineCountChanged.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.ui.forms.widgets.Section;

class ManualEngineSelectionTable
	extends EngineSelectionTable
{
	public ManualEngineSelectionTable(LoadConfigurationSetupPage owner, Section body)
	{
		super(owner);
		_viewer = new ListViewer(body, SWT.BORDER|SWT.MULTI);
		_viewer.setLabelProvider(new EngineElementNameLabelProvider());
		_viewer.setContentProvider(new IStructuredContentProvider()
		{
			@Override
			public void inputChanged(Viewer viewer, Object old, Object new_config)
			{
			}

			@Override
			public void dispose()
			{
			}

			@Override
			public Object[] getElements(Object inputElement)
			{
				// The elements are rebuilt from the manager on each refresh, minus cloud
				// configurations.
				List<EngineConfiguration> elements = filterCloudEngines(((EngineConfigurationManager)inputElement).getConfigurations());

				// The local engine should always be last
				elements.remove(LocalEngineConfiguration.INSTANCE);
				elements.add(LocalEngineConfiguration.INSTANCE);
				return elements.toArray();
			}
		});
		_viewer.setInput(EngineConfigurationManager.INSTANCE);
		// The initial selection is set before the listener is attached, so the owner is not called
		// back during construction.
		_viewer.setSelection(new StructuredSelection(filterCloudEngines(EngineConfigurationManager.INSTANCE.getPlaybackManager().getActiveConfigurations())));
		_viewer.addPostSelectionChangedListener(_selection_listener);
	}

	static List<EngineConfiguration> filterCloudEngines(EngineConfiguration[] engines)
	{
		// The extra slot of capacity leaves room for the local engine appended in getElements.
		List<EngineConfiguration> filtered = new ArrayList<EngineConfiguration>(engines.length+1); // +1 for the local engine
		for (EngineConfiguration engine : engines)
			if (!(engine instanceof CloudEngineConfiguration))
				filtered.add(engine);
		return filtered;
	}

	@Override
	public void addEngine(EngineConfiguration config)
	{
		// Inserting before the last item keeps the local engine last.
		_viewer.insert(config, _viewer.getList().getItemCount()-1);
	}

	@Override
	public void removeEngine(EngineConfiguration config)
	{
		_viewer.remove(config);
	}

	@Override
	public int countRequestedEngines()
	{
		return _viewer.getList().getSelectionCount();
	}

	@Override
	protected Viewer getViewer()
	{
		return _viewer;
	}

	public List<EngineConfiguration> getSelectedConfigurations()
	{
		return (List<EngineConfiguration>)((IStructuredSelection)_viewer.getSelection()).toList();
	}

	private final ISelectionChangedListener _selection_listener = new ISelectionChangedListener()
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			_owner.selectedEngineCountChanged();
		}
	};

	/**
	 * Returns how many engines could not be added, or 0 once count is met.
	 */
	@Override
	public int setSelectionCount(int count)
	{
		int difference = count - countRequestedEngines();
		if (difference == 0)
			return 0;
		// The listener is detached so these programmatic changes do not call back into the owner;
		// finally restores it even if a change throws.
		_viewer.removePostSelectionChangedListener(_selection_listener);
		try
		{
			if (difference < 0)
			{
				// Shrinking to 0 or below clears the selection and returns count; otherwise the
				// first count entries of the current selection are kept.
				if (count <= 0)
				{
					_viewer.setSelection(StructuredSelection.EMPTY);
					difference = count;
				}
				else
				{
					List<EngineConfiguration> elements = getSelectedConfigurations().subList(0, count);
					_viewer.setSelection(new StructuredSelection(elements));
					difference = 0;
				}
			}
			else
			{
				// Growing walks the items in display order, adding each and counting the
				// unselected ones until difference reaches 0, then appends the old selections
				// further down. With four items, only the third selected and count 3, the first
				// two are new, difference hits 0 and the third is appended. If the items run out
				// first, the rest is the shortfall: count 6 with 4 items returns 2.
				List<EngineConfiguration> old_elements = new LinkedList<EngineConfiguration>(getSelectedConfigurations());
				List<EngineConfiguration> new_elements = new ArrayList<EngineConfiguration>(count);
				int engine_count = _viewer.getList().getItemCount();
				for (int ii = 0; ii < engine_count; ++ii)
				{
					EngineConfiguration engine = (EngineConfiguration)_viewer.getElementAt(ii);
					new_elements.add(engine);
					if (!old_elements.remove(engine) && --difference == 0)
					{
						new_elements.addAll(old_elements);
						break;
					}
				}
				_viewer.setSelection(new StructuredSelection(new_elements));
			}
		}
		finally
		{
			_viewer.addPostSelectionChangedListener(_selection_listener);
		}
		return difference;
	}

	private final ListViewer _viewer;
}
