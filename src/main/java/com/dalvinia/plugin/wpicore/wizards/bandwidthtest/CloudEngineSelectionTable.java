/*
 * Shows the cloud accounts as a checkbox tree, with each account's existing engine configurations
 * as children and an editable engine count per account row. The account usages come from the owner
 * page's shared cloud account model; the table re-reads them whenever the model reports a reload.
 * Checking rows, editing a count or calling setSelectionCount all end up changing an account's
 * _enabled flag, its _engines count and the checked state of its configurations, which are kept in
 * step by setEnginesOnAccount and the check listener. The owner page is told after user edits so
 * it can recompute its totals.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.viewers.SpinnerCellEditor;
import com.dalvinia.swt.ColumnConfig;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

public class CloudEngineSelectionTable extends EngineSelectionTable implements CloudAccountModel.AccountChangeListener {
	public CloudEngineSelectionTable(LoadConfigurationSetupPage owner, Section parent) {
		super(owner);
		_cloud_account_viewer = new CheckboxTreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);

		// The font metrics are read once here so that both column widths can be sized in average
		// character widths.
		GC gc = new GC(_cloud_account_viewer.getControl());
		FontMetrics fm = gc.getFontMetrics();
		gc.dispose();

		_cloud_account_viewer.setContentProvider(new ITreeContentProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public Object[] getElements(Object inputElement) {
				// A collection input yields its members as the root rows; any other input gives no
				// rows.
				if (inputElement instanceof Collection) {
					return ((Collection<Object>) inputElement).toArray();
				} else {
					return null;
				}
			}

			@Override
			public void dispose() {
				// Don't need to do anything
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Don't need to do anything
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof CloudAccountUsage) {
					return ((CloudAccountUsage) parentElement).getExistingEngineConfigurations();
				} else {
					// Any element that is not an account falls back to getElements, so a
					// collection nested as a child still shows its members.
					return getElements(parentElement);
				}
			}

			@Override
			public Object getParent(Object element) {
				if (element instanceof CloudEngineConfiguration) {
					// A configuration's parent row is found through the owner's account model, so
					// the model must hold a usage for that configuration's account.
					return _owner._cloud_accounts.getUsage(((CloudEngineConfiguration) element).getAccount());
				} else {
					return null;
				}
			}

			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof CloudAccountUsage) {
					return ((CloudAccountUsage) element).hasExistingEngineConfigurations();
				} else {
					return element instanceof Collection;
				}
			}
		});
		_cloud_account_viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				if (element instanceof CloudAccountUsage) {
					// An account row's box mirrors its _enabled flag, and a configuration row's
					// box mirrors the configuration's own enabled state.
					return ((CloudAccountUsage) element)._enabled;
				} else if (element instanceof EngineConfiguration) {
					return ((EngineConfiguration) element).isEnabled();
				} else {
					return false;
				}
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		_cloud_account_viewer.addCheckStateListener(_cloud_selection_listener);
		_cloud_account_viewer.setLabelProvider(new EngineElementNameLabelProvider());

		ColumnConfig config = new ColumnConfig();
		config.setSortByLabel();
		config._label_provider = new EngineElementNameLabelProvider() {
			@Override
			public boolean isLabelProperty(Object element, String property) {
				// Only a "name" property change forces this column to redraw.
				return "name".equals(property);
			}
		};
		// The name column is about 25 average characters wide.
		config.setWidth(fm.getAverageCharWidth() * 25);
		config._heading = TextFactory.getText("Name");
		config.createColumn(_cloud_account_viewer);

		config = new ColumnConfig();
		config._label_provider = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				if (element instanceof CloudAccountUsage) {
					// Only account rows get a count; configuration rows leave this cell empty.
					cell.setText(NumberFormat.getIntegerInstance().format(((CloudAccountUsage) element).getEngineCount()));
				}
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				// Tying this column to CLOUD_TABLE_PROPERTY_ENGINES lets
				// updateCloudEngineCountDisplay refresh the count without relabelling the whole
				// row.
				return element instanceof CloudAccountUsage && CLOUD_TABLE_PROPERTY_ENGINES.equals(property);
			}
		};
		config._heading = TextFactory.getText("Engines");
		// The width is the heading length times the average character width, plus 4 pixels.
		config.setWidth(fm.getAverageCharWidth() * config._heading.length() + 4);
		config.createColumn(_cloud_account_viewer).setEditingSupport(new EditingSupport(_cloud_account_viewer) {
			private SpinnerCellEditor _editor;

			@Override
			protected void setValue(Object element, Object value) {
				CloudAccountUsage usage = (CloudAccountUsage) element;
				int engines = ((Number) value).intValue();
				// Goes through setEnginesOnAccount so the checked configurations follow the new
				// count; a negative value makes it throw IllegalArgumentException.
				setEnginesOnAccount(usage, engines);
				_owner.selectedEngineCountChanged();
			}

			@Override
			protected Object getValue(Object element) {
				return Integer.valueOf(((CloudAccountUsage) element)._engines);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				if (element instanceof CloudAccountUsage) {
					if (_editor == null) {
						// One spinner editor is created on first use and then shared by every
						// account row.
						_editor = new SpinnerCellEditor((Composite) getViewer().getControl());
					}
					return _editor;
				} else {
					return null;
				}
			}

			@Override
			protected boolean canEdit(Object element) {
				// A count can be edited only on an account whose box is checked.
				return element instanceof CloudAccountUsage && ((CloudAccountUsage) element)._enabled;
			}
		});
		// The input is set before registering as a listener, so the tree already holds the current
		// accounts when reload callbacks start.
		accountsReloaded();
		_owner._cloud_accounts.addListener(this);
	}

	@Override
	public void addEngine(EngineConfiguration engine_configuration) {
		CloudEngineConfiguration cloud_config = (CloudEngineConfiguration) engine_configuration;
		// The new configuration is inserted under its account's row, which must already be in the
		// tree.
		_cloud_account_viewer.add(_owner._cloud_accounts.getUsage(cloud_config.getAccount()), cloud_config);
	}

	@Override
	public void removeEngine(EngineConfiguration cloud_config) {
		_cloud_account_viewer.remove(cloud_config);
		// It's possible we removed the last selected engine from an account.  That
		// leaves the account still actually checked.  So we won't change its
		// checked state for the sake of consistency and we won't try to change the
		// request engine count.
	}

	@Override
	public int countRequestedEngines() {
		int server_count = 0;
		for (CloudAccountUsage usage : getUsages()) {
			server_count += usage.getEngineCount();
		}
		return server_count;
	}

	@Override
	protected CheckboxTreeViewer getViewer() {
		return _cloud_account_viewer;
	}

	/**
	 * Returns the whole requested count when there are no cloud accounts and 0 otherwise; for
	 * example, asking for 10 while 7 are requested makes increaseEngineCount add 3.
	 */
	@Override
	public int setSelectionCount(int chosen_engine_count) {
		if (_owner._cloud_accounts.isEmpty()) {
			return chosen_engine_count;
		}
		int count_change = chosen_engine_count - countRequestedEngines();
		if (count_change == 0) {
			// Easy.  No change
		} else {
			increaseEngineCount(count_change);
		}
		return 0;
	}

	/**
	 * Change the number of engines requested for the selected cloud accounts. 
	 * 
	 * @param change_in_engine_count positive to increase engines, negative to decrease engines.
	 * Should not be 0.
	 */

	private void increaseEngineCount(int change_in_engine_count) {
		// The list of disabled accounts is built only when adding engines, because removing
		// engines never touches a disabled account.
		LinkedList<CloudAccountUsage> disabled_accounts = null;
		if(change_in_engine_count > 0) {
			disabled_accounts = new LinkedList<CloudAccountUsage>();
		}
		LinkedList<CloudAccountUsage> enabled_accounts_without_configs = new LinkedList<CloudAccountUsage>();
		LinkedList<CloudAccountUsage> enabled_accounts_with_configs = new LinkedList<CloudAccountUsage>();
		for (CloudAccountUsage usage : getUsages()) {
			@SuppressWarnings("synthetic-access")
			Collection<CloudAccountUsage> collection;
			if (!usage._enabled) {
				collection = disabled_accounts;
			} else if (usage.hasExistingEngineConfigurations()) {
				collection = enabled_accounts_with_configs;
			} else {
				collection = enabled_accounts_without_configs;
			}
			// The collection is null only for a disabled account while engines are being removed,
			// so that account is skipped.
			if (collection != null) {
				@SuppressWarnings("synthetic-access")
				CloudAccountUsage usage2 = usage;
				collection.add(usage2);
			}
		}

		// The check listener is detached while counts and boxes are rewritten, and the finally
		// block reattaches it even if an exception escapes.
		_cloud_account_viewer.removeCheckStateListener(_cloud_selection_listener);
		try {
			if (change_in_engine_count < 0) {
				// First, get rid of any engines that have not been created yet
				for (CloudAccountUsage usage : enabled_accounts_without_configs) {
					if (usage._engines == 0) {
						continue;
					}
					// For example, with a change of -5, an account holding 3 leaves -2 and drops
					// to 0; the next account holding 4 gives 2, keeps 2 and the method returns.
					change_in_engine_count += usage._engines;
					if (change_in_engine_count > 0) {
						usage._engines = change_in_engine_count;
					} else {
						usage._engines = 0;
					}
					updateCloudEngineCountDisplay(usage);
					if (change_in_engine_count >= 0) {
						return;
					}
				}

				// Next drop requested engines beyond the checked configurations
				for (CloudAccountUsage usage : enabled_accounts_with_configs) {
					// This counts requested engines that no checked configuration covers. For
					// example, 5 engines with 2 checked configurations gives 3.
					int checked_count = usage._engines - countCheckedConfigurations(usage);

					if (checked_count == 0) {
						continue;
					}

					change_in_engine_count += checked_count;
					if (change_in_engine_count > 0) {
						// For example, with 3 spare engines and a change of -2, the change becomes
						// 1, so only 2 engines are removed and the account keeps 3.
						checked_count -= change_in_engine_count;
					}
					usage._engines -= checked_count;

					updateCloudEngineCountDisplay(usage);
					if (change_in_engine_count >= 0) {
						return;
					}
				}

				// As a last resort, engines backed by checked configurations are removed, and
				// setEnginesOnAccount unchecks the configurations beyond the new count.
				for (CloudAccountUsage usage : enabled_accounts_with_configs) {
					if (usage._engines == 0) {
						continue;
					}
					change_in_engine_count += usage._engines;
					int num_accounts = 0;
					if (change_in_engine_count > 0) {
						num_accounts = change_in_engine_count;
					}
					setEnginesOnAccount(usage, num_accounts);
					if (change_in_engine_count >= 0) {
						return;
					}
				}
			} else {
				// go up
				// First go up on accounts with configurations that were deselected
				for (CloudAccountUsage usage : enabled_accounts_with_configs) {
					int num_configurations = usage.getExistingEngineConfigurations().length;
					int checked_configurations = countCheckedConfigurations(usage);
					// The unchecked configurations on an account are the first to be turned back
					// on.
					int up_candidates = num_configurations - checked_configurations;
					if (up_candidates == 0) {
						// No checked candidates on this account
						continue;
					}

					change_in_engine_count -= up_candidates;
					if (change_in_engine_count < 0) {
						// For example, with 3 candidates and a change of 2, the change goes to -1,
						// so only 2 are added.
						up_candidates += change_in_engine_count;
					}

					setEnginesOnAccount(usage, usage._engines + up_candidates);
					if (change_in_engine_count <= 0) {
						// We're done changing the count
						break;
					}
				}

				if (change_in_engine_count > 0) {
					// Any engines still to add are spread over every enabled account. Only when
					// none is enabled do they go to the disabled accounts, which
					// spreadEnginesAcrossAccounts then enables and checks.
					enabled_accounts_without_configs.addAll(enabled_accounts_with_configs);
					if(enabled_accounts_without_configs.isEmpty()) {
						spreadEnginesAcrossAccounts(disabled_accounts, change_in_engine_count);
					} else {
						// Now spread among all valid accounts.
						spreadEnginesAcrossAccounts(enabled_accounts_without_configs, change_in_engine_count);
					}
				}
			}
		} finally {
			_cloud_account_viewer.addCheckStateListener(_cloud_selection_listener);
		}
	}

	void updateCloudEngineCountDisplay(CloudAccountUsage usage) {
		_cloud_account_viewer.update(usage, new String[] { CLOUD_TABLE_PROPERTY_ENGINES });
	}

	private Collection<CloudAccountUsage> getUsages() {
		return _owner._cloud_accounts.getUsages();
	}

	@Override
	public void accountsReloaded() {
		_cloud_account_viewer.setInput(getUsages());
	}

	private void spreadEnginesAcrossAccounts(List<CloudAccountUsage> available_usages, int count) {
		int per_account = 1;
		int extra = 0;
		int ac = available_usages.size();
		// With fewer engines than accounts, only the first count accounts get one each; for
		// example, 2 engines over 3 accounts gives 1, 1 and 0.
		if (count < ac) {
			available_usages = available_usages.subList(0, count);
		} else {
			per_account = count / ac;
			// For example, 7 engines over 3 accounts gives 2 each with 1 left over, so the first
			// account gets 3.
			extra = count % ac;
		}

		for (ListIterator<CloudAccountUsage> iter = available_usages.listIterator(); iter.hasNext();) {
			CloudAccountUsage usage = iter.next();

			if (!usage._enabled) {
				usage._enabled = true;
				_cloud_account_viewer.setChecked(usage, true);
			}

			int count_for_this_account = per_account;
			// If this is one of the first ones we encounter, add one for the
			// extra.
			if (iter.previousIndex() < extra) {
				count_for_this_account++;
			}
			// Engines are added to the account's existing count rather than replacing it.
			usage._engines += count_for_this_account;
		}
		// There are some engine counts available.  We may have added enabled accounts.
		_cloud_account_viewer.update(available_usages.toArray(), new String[] { CLOUD_TABLE_PROPERTY_ENGINES });
	}

	void setEnginesOnAccount(CloudAccountUsage usage, final int number_of_engines) {
		if (number_of_engines < 0) {
			throw new IllegalArgumentException(Integer.toString(number_of_engines));
		}
		// The loop_count budget is the number of configurations that may stay or become checked;
		// engines beyond the number of configurations stay as a bare count.
		int loop_count = number_of_engines;
		usage._engines = number_of_engines;
		Queue<CloudEngineConfiguration> unchecked_configs = new LinkedList<CloudEngineConfiguration>();
		for (CloudEngineConfiguration config : usage.getExistingEngineConfigurations()) {
			if (_cloud_account_viewer.getChecked(config)) {
				// Checked configurations keep their box until the budget runs out. For example,
				// with a budget of 2 and c1, c3 and c4 checked, c4 is unchecked and the budget
				// ends at -1, so nothing further is checked.
				if (loop_count-- <= 0) {
					_cloud_account_viewer.setChecked(config, false);
				}
			} else {
				unchecked_configs.add(config);
			}
		}
		CloudEngineConfiguration config;
		// Any budget left over checks unchecked configurations in tree order until either the
		// budget or the queue runs out.
		while (loop_count-- > 0 && (config = unchecked_configs.poll()) != null) {
			_cloud_account_viewer.setChecked(config, true);
		}

		updateCloudEngineCountDisplay(usage);
	}

	int countCheckedConfigurations(CloudAccountUsage usage) {
		int checked = 0;
		for (CloudEngineConfiguration config : usage.getExistingEngineConfigurations()) {
			if (_cloud_account_viewer.getChecked(config)) {
				checked++;
			}
		}
		return checked;
	}

	private final ICheckStateListener _cloud_selection_listener = new ICheckStateListener() {
		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			Object element = event.getElement();
			if (element instanceof CloudAccountUsage) {
				@SuppressWarnings("hiding")
				CloudAccountUsage usage = (CloudAccountUsage) element;
				// Toggling an account sets its flag and sets all of its configurations to the same
				// state.
				usage._enabled = event.getChecked();

				_cloud_account_viewer.setSubtreeChecked(usage, event.getChecked());

				updateCloudEngineCountDisplay(usage);

				_owner.selectedEngineCountChanged();
			} else if (element instanceof CloudEngineConfiguration) {
				CloudEngineConfiguration engine = (CloudEngineConfiguration) element;
				CloudAccountUsage usage = _owner._cloud_accounts.getUsage(engine.getAccount());
				if (_cloud_account_viewer.getChecked(usage)) {
					int engines_for_parent = countCheckedConfigurations(usage);
					// Checking or unchecking a configuration under a checked account can only
					// raise the count, up to the number of checked configurations; it never lowers
					// it.
					if (usage._engines < engines_for_parent) {
						usage._engines = engines_for_parent;
						updateCloudEngineCountDisplay(usage);
						_owner.selectedEngineCountChanged();
					}
				} else {
					// Checking a configuration under an unchecked account enables the account with
					// a count of 1. The listener is detached meanwhile so the account's own check
					// does not run the account branch above.
					usage._engines = 1;
					usage._enabled = true;
					_cloud_account_viewer.removeCheckStateListener(this);
					_cloud_account_viewer.setChecked(usage, true);
					_cloud_account_viewer.addCheckStateListener(this);
					updateCloudEngineCountDisplay(usage);
					_owner.selectedEngineCountChanged();
				}
			}
		}
	};

	final CheckboxTreeViewer _cloud_account_viewer;
	/**
	 * The property key is shared by the engines column's isLabelProperty and the viewer update
	 * calls, so the two must match.
	 */
	static final String CLOUD_TABLE_PROPERTY_ENGINES = "engines";
}
