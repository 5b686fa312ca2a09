package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.utils.TaskCompletionHandler;
import com.dalvinia.plugin.wpicore.utils.TaskWithDeferredDisplayUpdate;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The page for selecting a server.
 */
class SelectServerPage extends WizardPage implements CompletablePage {
	protected SelectServerPage(String page_name, NetworkSpeedSetting defaultSpeed) {
		super(page_name);
		// Local copy of network speeds
		SortedSet<NetworkSpeedSetting> speeds = new TreeSet<NetworkSpeedSetting>(NetworkSpeedSettingManager
				.getInstance().getSettings().subSet(NetworkSpeedSettingManager.ETHERNET_SPEED, defaultSpeed));
		// subSet and headSet both exclude defaultSpeed, so it has to be added separately. The
		// TreeSet drops speeds that appear in both sources.
		speeds.addAll(NetworkSpeedSettingManager.SERVER_PROVIDER_SPEEDS.headSet(defaultSpeed));
		speeds.add(defaultSpeed);
		// This page gets its own manager, so the speed combo offers only this narrowed set.
		_speed_manager = new NetworkSpeedSettingManager(speeds);
	}

	public void createControl(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(2, false);
		control.setLayout(layout);
		final Label server_label = new Label(control, SWT.NONE);
		{
			server_label.setText(TextFactory.getText("Server"));
		}
		// The combo is read-only, so only hosts found in the recording can be chosen.
		_server_selection = new Combo(control, SWT.DROP_DOWN | SWT.READ_ONLY);
		createConnectivityGroup(control).setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		final Label bandwidth_label = new Label(control, SWT.NONE);
		{
			bandwidth_label.setText(TextFactory.getText("BandwidthWizard.SelectServerPage.expected_bandwidth"));
		}
		_speed_selection = new NetworkSpeedCombo(control, _speed_manager);
		// This must come after the radio buttons and the speed combo exist, because it may call
		// notifyServerSelected and updatePageComplete, which read both.
		populateServerCombo();
		_server_selection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				final String selected_server = ((Combo) e.widget).getText();
				notifyServerSelected(selected_server);
			}

		});
		setControl(control);
	}

	private Control createConnectivityGroup(Composite parent) {
		Group control = new Group(parent, SWT.NONE);
		{
			control.setText(TextFactory.getText("BandwidthWizard.SelectServerPage.connectivity_group"));
		}
		control.setLayout(new RowLayout(SWT.VERTICAL));
		SelectionAdapter recompute_selection_status_listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A manual choice cancels the background analysis, so a late result cannot
				// overwrite what the user picked.
				cancelConnectivityAnalyzer();
				updatePageComplete();
			}
		};
		final ServerTestConnectivity values[] = ServerTestConnectivity.values();
		// Buttons are created in values() order, so a button's index equals its constant's
		// ordinal. setSelectedConnectivityType relies on this.
		_connectivity_types = new Button[values.length];
		for (int i = 0; i < values.length; i++) {
			_connectivity_types[i] = createConnectivityButton(control, values[i], recompute_selection_status_listener);
		}
		return control;
	}

	private Button createConnectivityButton(Composite control, ServerTestConnectivity value,
			SelectionListener default_listener) {
		final Button connectivity = new Button(control, SWT.RADIO);
		connectivity.setText(TextFactory.getText("BandwidthWizard.SelectServerPage." + value.name()));
		connectivity.setData(value);
		connectivity.addSelectionListener(default_listener);
		return connectivity;
	}

	/**
	 * Analyze an enumeration of recorded test cases for their server names with respect to a baseline transaction.
	 * 
	 * @param test_cases
	 *            The enumerable test cases. Note that it is possible that no transactions will be examined if there are
	 *            no test cases in this set. There are no recorded servers if this is the case. The test cases are also
	 *            not enumerated more than once. Factor your analysis of the enumeration accordingly.
	 * @param embedded_transaction
	 *            An embedded transaction selected as a basis for the test selection. This argument can be null. A null
	 *            value indicates that there is no embedded transaction.
	 */
	void analyzeTestcases(Collection<HTTPTestCase> test_cases, HttpTransaction embedded_transaction) {
		// The map is cleared so that analysing again does not add to counts from an earlier run.
		_server_bandwidth.clear();
		final BandwidthUpdater updater = new BandwidthUpdater(embedded_transaction);
		final TestCaseEnumerator tce = new TestCaseEnumerator(test_cases, updater);
		tce.enumerate();
		// Adding in the embedded transaction, if not already accounted for
		if (embedded_transaction != null) {
			// The embedded transaction is counted only once: it is added here only if the
			// enumeration did not already reach it.
			if (!updater._selected_transaction_processed) {
				updater.transaction(embedded_transaction, 0);
			}
		}
		// Before createControl runs, only the data is gathered. createControl fills the combo
		// later from the same map.
		if (_server_selection != null) {
			populateServerCombo();
			_server_selection.getParent().layout(new Control[] { _server_selection });
		}
	}

	/**
	 * Update the internal data model with the host names and bandwidth observations that we have from the recording.
	 */
	class BandwidthUpdater extends TestCaseEnumerationAdapter {
		BandwidthUpdater(HttpTransaction selected_transaction) {
			_selected_transaction = selected_transaction;
			// Without a selected transaction, every host is accepted
			_host_match = selected_transaction == null ? null : BandwidthTestWizard.getHost(selected_transaction.getRequest());
		}

		private ServerCharacteristics getCharacteristics(HttpTransaction Transaction) {
			final String host_string = BandwidthTestWizard.getHost(Transaction.getRequest());
			// With a host filter set, transactions to any other host are ignored entirely.
			if (_host_match != null && !_host_match.equals(host_string)) {
				return null;
			}
			ServerCharacteristics characteristics = _server_bandwidth.get(host_string);
			// A host gets an entry the first time it is seen.
			if (characteristics == null) {
				characteristics = new ServerCharacteristics();
				_server_bandwidth.put(host_string, characteristics);
			}
			return characteristics;
		}

		public void webPage(WebPage page, int depth) {
			final HttpTransaction Transaction = page.getPageTransaction();
			if (Transaction == null) {
				return;
			}
			final ServerCharacteristics characteristics = getCharacteristics(Transaction);
			if (characteristics != null) {
				// Page hit counts decide which server is selected by default.
				characteristics._page_hit_count++;
			}
		}

		public void transaction(HttpTransaction Transaction, int depth) throws RuntimeException {
			final ServerCharacteristics characteristics = getCharacteristics(Transaction);
			if (characteristics == null) {
				return;
			}
			characteristics._bandwidth_estimate.update(Transaction);
			// The object identity comparison here is correct for embedded transactions
			_selected_transaction_processed |= Transaction == _selected_transaction;
		}

		private final String _host_match;
		private final HttpTransaction _selected_transaction;
		boolean _selected_transaction_processed = false;
	}

	private void populateServerCombo() {
		final String servers[] = _server_bandwidth.keySet().toArray(
				new String[_server_bandwidth.size()]);
		_server_selection.setItems(servers);
		// The server with the most page hits is chosen. Because of the strict >, a tie goes to the
		// first host in sorted order. Example: hits a=3, b=5, c=5 selects index 1 (b). TreeMap
		// values iterate in the same order as keySet, so the index matches servers.
		int max_hits = -1;
		int first_max_hit_index = -1;
		int index = 0;
		for (final ServerCharacteristics characteristics : _server_bandwidth.values()) {
			if (characteristics._page_hit_count > max_hits) {
				max_hits = characteristics._page_hit_count;
				first_max_hit_index = index;
			}
			index++;
		}
		// An empty map leaves the index at -1, so nothing is selected and the page stays
		// incomplete.
		if (first_max_hit_index >= 0) {
			_server_selection.select(first_max_hit_index);
			notifyServerSelected(servers[first_max_hit_index]);
		} else {
			updatePageComplete();
		}
	}

	void updatePageComplete() {
		// The page is complete when exactly one connectivity type, a server and a bandwidth are selected.
		int connectivity_types_completed = 0;
		for (Button button : _connectivity_types) {
			if (button.getSelection()) {
				connectivity_types_completed++;
			}
		}
		// The page needs exactly one radio ticked, a combo index of 0 or more, and a non-null
		// speed.
		boolean page_complete = connectivity_types_completed == 1 && 0 <= _server_selection.getSelectionIndex()
				&& _speed_selection.getSelection() != null;
		setPageComplete(page_complete);
	}

	/**
	 * Configure the controls on the page when a server has been selected
	 * 
	 * @param selected_server
	 *            A hostname representing the selected server.
	 */
	void notifyServerSelected(String selected_server) {
		// Any analysis still running for the previous host is dropped first.
		cancelConnectivityAnalyzer();
		final RecordedBandwidthEstimator estimate = getEstimatedRecordingBandwidthToServer(selected_server);
		// For a host with no recorded data, nothing changes, including page completeness.
		if (estimate == null) {
			return;
		}
		final NetworkSpeedSetting target_speed = _speed_manager.getSettingForValue(estimate
				.getBandwidthFromServerInBitsPerSecond());
		// When no setting matches the estimate, the speed combo keeps its current choice.
		if (target_speed != null) {
			_speed_selection.setSelection(target_speed);
		}
		// If the default connectivity selection is not known, we evaluate it here in the background.
		final ServerTestConnectivity host_recommended_connectivity = _server_default_connectivity.get(selected_server);
		// Update the marked illustration of selected connectivity
		setSelectedConnectivityType(host_recommended_connectivity);
		// A null lookup has just cleared every radio, so the page stays incomplete until the
		// background result arrives or the user picks a type.
		if (host_recommended_connectivity == null) {
			final String host = selected_server;
			final Callable<ServerTestConnectivity> eval_connectivity = new Callable<ServerTestConnectivity>() {
				public ServerTestConnectivity call() {
					return ServerTestConnectivity.evaluateConnectivity(host);
				}
			};
			final TaskCompletionHandler<ServerTestConnectivity> handle_connectity_analysis = new TaskCompletionHandler<ServerTestConnectivity>() {
				public void handleResult(ServerTestConnectivity task_value) {
					// A race condition exists where the user can control changes to the server selection faster than
					// the network timeouts, so check the report against the current selection.
					final String current_selection = getSelectedServer();
					// This guards against stale results: if the user has moved on to another host,
					// the result is discarded.
					if (!host.equals(current_selection)) {
						// It is possible we are processing this evaluation from a previous selection
						return;
					}
					// The background operation may have been canceled during interactive operation.
					if (_connectivity_analysis_task == null || _connectivity_analysis_task.isCancelled()) {
						return;
					}
					// It may also be the case that the host selection is recent, but the page has been changed while the
					// IP resolution happened.
					if (getContainer().getCurrentPage() != SelectServerPage.this) {
						return;
					}
					setSelectedConnectivityType(task_value);
					updatePageComplete();
				}
			};
			final ExecutorService bgexec = CoreThreadUtils.getBackgroundTaskExecutorService();
			// The future is kept so that cancelConnectivityAnalyzer and the handler can both
			// detect cancellation.
			_connectivity_analysis_task = bgexec.submit(new TaskWithDeferredDisplayUpdate<ServerTestConnectivity>(
					eval_connectivity, handle_connectity_analysis, getControl()));
		}
		// Validate the selected host in the background
		final boolean hosts_are_up = false;
		String default_url = "http://" + selected_server + "/";
		((BandwidthTestWizard) getWizard()).backgroundValidateSelection(selected_server, hosts_are_up, default_url);
		// Completion is recomputed because the speed and connectivity may have just changed.
		updatePageComplete();
	}

	void cancelConnectivityAnalyzer() {
		if (_connectivity_analysis_task != null) {
			// cancel(true) may interrupt the task. Nulling the field also makes any late handler
			// return early.
			_connectivity_analysis_task.cancel(true);
			_connectivity_analysis_task = null;
		}
	}

	// #region Accessors

	public String getSelectedServer() {
		if (_server_selection == null) {
			return null; // page not initialized
		}
		final int index = _server_selection.getSelectionIndex();
		if (index < 0) {
			// No server is selected yet.
			return null;
		}
		return _server_selection.getItem(index);
	}

	public ServerTestConnectivity getConnectivity() {
		if (_connectivity_types != null) {
			for (Button button : _connectivity_types) {
				if (button.getSelection()) {
					return (ServerTestConnectivity) button.getData();
				}
			}
		}
		// This returns null before createControl has run, or when no radio is ticked.
		return null;
	}

	RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer(String server) {
		RecordedBandwidthEstimator characteristics = null;
		if (server != null) {
			ServerCharacteristics server_characteristics = _server_bandwidth.get(server);
			if (server_characteristics != null) {
				characteristics = server_characteristics._bandwidth_estimate;
			}
		}
		return characteristics;
	}

	public RecordedBandwidthEstimator getEstimatedRecordingBandwidthToServer() {
		return getEstimatedRecordingBandwidthToServer(getSelectedServer());
	}

	public NetworkSpeedSetting getTargetBandwidth() {
		if (_speed_selection == null) {
			return null; // page not initialized
		}
		return _speed_selection.getSelection();
	}

	/**
	 * Ensure the selection of the connectivity type is updated on the page. Calling this method when you have not
	 * initialized the page is not allowed. Pass null to clear the selection.
	 */
	void setSelectedConnectivityType(ServerTestConnectivity selected_connectivity_type) {
		// Buttons are matched by ordinal. A null argument gives -1, which clears every button.
		final int selected_index = selected_connectivity_type == null ? -1 : selected_connectivity_type.ordinal();
		int index = _connectivity_types.length - 1;
		while (index >= 0) {
			_connectivity_types[index].setSelection(index == selected_index);
			index--;
		}
	}

	// #endregion
	public void complete() {
		final BandwidthTestWizard wizard = (BandwidthTestWizard) getWizard();
		// complete pushes the host and connectivity into the wizard; revert clears both.
		wizard.setSelectedHost(getSelectedServer());
		wizard.setConnectivity(getConnectivity());
	}

	public void revert() {
		BandwidthTestWizard wizard = (BandwidthTestWizard) getWizard();
		wizard.setSelectedHost(null);
		wizard.setConnectivity(null);
	}

	// #region Data
	static class ServerCharacteristics {
		public int _page_hit_count = 0;
		public final RecordedBandwidthEstimator _bandwidth_estimate = new RecordedBandwidthEstimator();
	}

	private Combo _server_selection;
	private Button _connectivity_types[];
	final NetworkSpeedSettingManager _speed_manager;
	NetworkSpeedCombo _speed_selection;
	Future<ServerTestConnectivity> _connectivity_analysis_task = null;
	// Known default connectivity by host name
	final Map<String, ServerTestConnectivity> _server_default_connectivity = new HashMap<String, ServerTestConnectivity>();
	/**
	 * The sorted map keeps the combo items and the values iteration in the same order.
	 */
	final SortedMap<String, ServerCharacteristics> _server_bandwidth = new TreeMap<String, ServerCharacteristics>();
	// #endregion
}
