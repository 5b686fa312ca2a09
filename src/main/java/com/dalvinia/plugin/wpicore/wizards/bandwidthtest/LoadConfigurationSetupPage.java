/*
 * Wizard page where the user picks how many virtual users, connections per user and load engines
 * to run, choosing engines from a manual list and a cloud section. setTransaction derives
 * recommended users, connections and engine totals from a recorded transaction and the network
 * speed, and moves each spinner along only while it still shows the earlier recommendation. The
 * total-engines spinner and the two tables stay in step: editing the total calls selectEngines,
 * and selection changes in a table come back through selectedEngineCountChanged, with listeners
 * detached during programmatic changes to avoid loops. prepareEngines applies the choice by
 * enabling and disabling engine configurations and launching cloud engines in the wizard
 * container, and the engine manager registration made in createControl is undone in dispose.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.ConfigurationAddAndEnableTask;
import com.aldelix.trainer.controller.engines.ConfigurationEnableTask;
import com.aldelix.trainer.controller.engines.DisableConfigurationsTask;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.progress.ConcurrentOperationsRunnable;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.RecordedBandwidthEstimator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

class LoadConfigurationSetupPage
	extends WizardPage
{
	/**
	 * cloud_accounts is kept for the page's lifetime; its usages feed both the engine count used
	 * in validation and the number of cloud engines to launch.
	 */
	LoadConfigurationSetupPage(String name, CloudAccountModel cloud_accounts)
	{
		super(name);
		_cloud_accounts = cloud_accounts;
	}

	/**
	 * Builds the row of users, connections and the user recommendation label. The user spinner
	 * starts at the current user recommendation and is bounded by the wizard's maximum potential
	 * virtual users.
	 */
	private Control createUsersControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		RowLayout row = new RowLayout(SWT.HORIZONTAL);
		row.center = true; // vertically center contents
		composite.setLayout(row);
		new Label(composite, SWT.NONE).setText(TextFactory.getText("Users"));
		_user_selection = new Spinner(composite, SWT.BORDER);
		_user_selection.setValues(_user_recommendation.getValue(),
		                          1, getMaxVus(), 0, 1, 10);
		_user_selection.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent event)
			{
				// The user count matters for completeness because the page accepts no more engines
				// than users.
				validatePage();
			}
		});
		new Label(composite, SWT.NONE).setText(TextFactory.getText("with"));
		_connection_selection = new Spinner(composite, SWT.BORDER);
		// The connection spinner starts at the previous connections-per-user recommendation and is
		// limited to 1 through 100, a limit setTransaction also applies.
		_connection_selection.setValues(_connection_recommendation,
		                                1, 100, 0, 1, 2);
		new Label(composite, SWT.NONE).setText(
		        TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionsperuser"));
		// The label after the spinners shows the recommended user count and is refreshed whenever
		// setValue is called.
		_user_recommendation.createLabel(composite);
		return composite;
	}

	/**
	 * The wizard is cast to BandwidthTestWizard, so the page works only inside that wizard.
	 */
	private int getMaxVus()
	{
		return ((BandwidthTestWizard)getWizard()).getMaximumPotentialVus();
	}

	/**
	 * Unlike the users spinner, the total may go down to zero; it is capped by
	 * MAX_ENGINES_WITH_CLOUD, and its listener spreads the chosen total over the two tables.
	 */
	private Control createEngineTotalControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		RowLayout row = new RowLayout(SWT.HORIZONTAL);
		row.center = true; // vertically center contents
		composite.setLayout(row);
		new Label(composite, SWT.NONE).setText(TextFactory.getText("Total_Engines"));
		_engine_total_selection = new Spinner(composite, SWT.BORDER);
		_engine_total_selection.setValues(1, 0, MAX_ENGINES_WITH_CLOUD, 0, 1, 5);
		_engine_total_selection.addModifyListener(_engine_total_listener);
		_engine_recommendation.createLabel(composite);
		return composite;
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite top = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		top.setLayout(gl);
		GridDataFactory gdf = GridDataFactory.fillDefaults();

		// The two spinner rows grab only horizontal space; the engine sections below grab both
		// directions so the lists take up the spare height.
		gdf.grab(true, false);
		createUsersControl(top).setLayoutData(gdf.create());
		createEngineTotalControl(top).setLayoutData(gdf.create());

		gdf.grab(true, true);
		// Each table is built inside its section and then handed back to it; until this point
		// validatePage and updateExpansion see null tables and treat the page as not ready.
		_internal_engines_selected =
		        new ManualEngineSelectionTable(this, _internal_engines_section.createSection(top,
		                                                                                     gdf.create()));
		_internal_engines_section.setTable(_internal_engines_selected);
		_cloud_engines_selected =
		        new CloudEngineSelectionTable(this, _cloud_engines_section.createSection(top,
		                                                                                 gdf.create()));
		_cloud_engines_section.setTable(_cloud_engines_selected);
		// Registered only after both tables exist, since its callbacks write into them.
		attachEngineConfigurationListener(top);
		setControl(top);
	}

	/**
	 * Keeps the tables in step with engine configurations added to or removed from the engine
	 * manager after the page is built.
	 */
	private void attachEngineConfigurationListener(final Control body)
	{
		_engine_listener = new EngineActivationListener()
		{
			@Override
			public void engineConfigurationAdded(final EngineConfiguration config)
			{
				// The table change is run through AsyncUpdater against body instead of directly
				// inside the manager callback.
				AsyncUpdater.asyncIfNotDisposed(body, new Runnable()
				{
					@Override
					public void run()
					{
						EngineSelectionTable table;
						// Cloud configurations go to the cloud table and remote ones to the manual
						// table; any other kind is ignored.
						if (config instanceof CloudEngineConfiguration)
							table = _cloud_engines_selected;
						else if (config instanceof RemoteEngineConfiguration)
							table = _internal_engines_selected;
						else
							return;
						table.addEngine(config);
					}
				});
			}

			@Override
			public void engineConfigurationRemoved(final EngineConfiguration config)
			{
				AsyncUpdater.asyncIfNotDisposed(body, new Runnable()
				{
					@Override
					public void run()
					{
						EngineSelectionTable table;
						if (config instanceof CloudEngineConfiguration)
							table = _cloud_engines_selected;
						else if (config instanceof RemoteEngineConfiguration)
							table = _internal_engines_selected;
						else
							return;
						table.removeEngine(config);
					}
				});
			}

			// The remaining activation and state events need no change on this page.
			@Override
			public void engineActivationStateChanged(EngineConfiguration configuration)
			{
			}

			@Override
			public void engineConfigurationStateChanged(CloudEngineConfiguration configuration)
			{
			}

			@Override
			public void engineForcablyDisabled(EngineConfiguration configuration, EngineMetricSetDefinition definitions, Exception error)
			{
			}

			@Override
			public void engineConfigurationStateChangeFailed(CloudEngineConfiguration configuration,
			                                                 Exception exc)
			{
			}

			@Override
			public void engineAutoActivationFailed(EngineConfiguration configuration, Exception exc)
			{
			}
		};
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
	}

	/**
	 * Nothing happens when the connectivity is unchanged; _connectivity starts null, so the first
	 * call always applies. The section matching the test type is expanded and given the
	 * recommended engine count, the other is collapsed and cleared, and the cloud section is shown
	 * only for non-internal tests when at least one cloud account exists.
	 */
	void setConnectivity(ServerTestConnectivity connectivity)
	{
		if (_connectivity == connectivity)
			return;

		updateExpansion(_internal_engines_section,
		                _internal_engines_selected,
		                connectivity != ServerTestConnectivity.EXTERNAL_TEST);
		updateExpansion(_cloud_engines_section,
		                _cloud_engines_selected,
		                connectivity == ServerTestConnectivity.EXTERNAL_TEST);

		_cloud_engines_section.setVisible(connectivity != ServerTestConnectivity.INTERNAL_TEST &&
		                                  !_cloud_accounts.isEmpty());

		// Only the two sections are laid out again, since their visibility and expansion are what
		// changed.
		Control control = getControl();
		if (control instanceof Composite)
			((Composite)control).layout(new Control[] {
				_internal_engines_section.getControl(),
				_cloud_engines_section.getControl()
			});

		_connectivity = connectivity;
	}

	/**
	 * On expanding, the table is asked for the recommended count and the unfilled part it returns
	 * is subtracted, so the total spinner shows what was really selected: a recommendation of 4
	 * with only 3 listed engines returns 1 and the spinner shows 3. Collapsing asks for 0, which
	 * clears the selection and leaves the spinner alone.
	 */
	private void updateExpansion(EngineSelectionSection section,
	                             EngineSelectionTable selection,
	                             boolean expand)
	{
		section.setExpanded(expand);
		if (selection != null)
		{
			int selected = expand ? _engine_recommendation.getValue() : 0;
			selected -= selection.setSelectionCount(selected);
			if (expand && _engine_total_selection != null)
				_engine_total_selection.setSelection(selected);
			validatePage();
		}
	}

	void setTransaction(HttpTransaction txn,
	                    RecordedBandwidthEstimator bandwidth_estimator,
	                    NetworkSpeedSetting network_speed)
	{
		// The selection is updated automatically only while it still matches the recommendation.
		boolean autoset = checkAutoSet(_user_selection, _user_recommendation);

		// Estimate the duration using the lower of the cloud engine speed and the download
		// speed, together with the recorded bandwidth from the server.
		_estimated_txn_duration_ms =
		        txn.estimateDuration(Math.min(BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS,
		                                      network_speed.getDownloadSpeedBitsPerSec()),
		                             bandwidth_estimator.getBandwidthFromServerInBitsPerSecond());

		// Engines needed to cover the download speed, never more than the cloud allows.
		int max_engines = (int)Math.ceil(network_speed.getDownloadSpeedBitsPerSec()
		                                 / BandwidthTestWizard.ESTIMATED_CLOUD_ENGINE_SPEED_bpS);
		// For a download speed 2.5 times the estimated engine speed, the division gives 2.5 and
		// ceil makes it 3 engines.
		if (max_engines > MAX_ENGINES_WITH_CLOUD)
			max_engines = MAX_ENGINES_WITH_CLOUD;
		// The response size is in bytes and the duration in milliseconds, hence the
		// factor of 1000 * 8.  Twice the download speed is used, and there are never
		// fewer users than engines.
		int max_users = (int)Math.ceil((2.0 * network_speed.getDownloadSpeedBitsPerSec() *
		                                _estimated_txn_duration_ms) /
		                               (1000.0 * 8 * txn.getMetrics().getResponseSize()));
		// With a download speed of 8,000,000 bits/s, a 1000 ms duration and 100,000-byte
		// responses, max_users is ceil(2 * 8,000,000 * 1000 / (8000 * 100,000)) = 20.
		if (max_users < max_engines)
			max_users = max_engines;
		int connections_per_user = 1;
		int max_vus = getMaxVus();
		// When more users are needed than virtual users allow, the load is folded into connections
		// per user: 250 users with 100 virtual users gives 250 / 100 = 2, the remainder of 50
		// raises it to 3, and the users become 100. At 100 or more, the value is held at 100
		// without rounding up.
		if (max_users > max_vus)
		{
			// Spread the needed users over connections per user
			connections_per_user = max_users / max_vus;
			if (connections_per_user >= 100)
				connections_per_user = 100; // the spinner is limited to a max of 100
				// Adjust for rounding error
			else if (max_users % max_vus != 0)
				++connections_per_user;
			max_users = max_vus;

			// Never more engines than users
			if (max_engines > max_users)
				max_engines = max_users;
		}
		if (autoset)
			_user_selection.setSelection(max_users);
		_user_recommendation.setValue(max_users);
		// The connection spinner follows the new value when it still showed the old recommendation
		// or is below what is now needed; a larger value the user chose is kept.
		if (_connection_selection != null)
		{
			int current = _connection_selection.getSelection();
			if (current == _connection_recommendation || current < connections_per_user)
				_connection_selection.setSelection(connections_per_user);
		}
		// Stored only after the comparison above, which needs the previous recommendation.
		_connection_recommendation = connections_per_user;

		// Same auto-recommendation for the engines.
		autoset = checkAutoSet(_engine_total_selection, _engine_recommendation);
		_engine_recommendation.setValue(max_engines);
		if (autoset)
			_engine_total_selection.setSelection(max_engines);
	}

	/**
	 * True only when the spinner exists and currently shows the recommended value; a null spinner
	 * means the controls are not built yet.
	 */
	private static boolean checkAutoSet(Spinner engine_selection,
	                                    RecommendationMessage user_recommendation)
	{
		return engine_selection != null &&
		       engine_selection.getSelection() == user_recommendation.getValue();
	}

	/**
	 * Called by the manual table when its selection changes, and by selectEngines when the tables
	 * could not match the requested count.
	 */
	void selectedEngineCountChanged()
	{
		// Update the total without triggering selectEngines through the listener.
		int total = countEnginesSelected();
		_engine_total_selection.removeModifyListener(_engine_total_listener);
		_engine_total_selection.setSelection(total);
		_engine_total_selection.addModifyListener(_engine_total_listener);

		validatePage();
	}

	/**
	 * The page is complete only when the controls exist, at least one engine is selected and there
	 * are no more engines than users; for example 5 engines with 4 users blocks the wizard.
	 */
	void validatePage()
	{
		boolean enabled = _internal_engines_selected != null && _user_selection != null;
		if (enabled)
		{
			int engines = countEnginesSelected();
			enabled = engines > 0 && engines <= _user_selection.getSelection();
		}
		setPageComplete(enabled);
	}

	/**
	 * Spreads count over the two tables, filling the one for the current connectivity (cloud for
	 * external tests, manual otherwise) after what the other already holds. Count 7 with 2 in the
	 * secondary asks the primary for 5; count 3 with 5 in the secondary cuts the secondary to 3
	 * and clears the primary.
	 */
	void selectEngines(final int count)
	{
		EngineSelectionTable primary, secondary;

		if (_connectivity == ServerTestConnectivity.EXTERNAL_TEST)
		{
			primary = _cloud_engines_selected;
			secondary = _internal_engines_selected;
		}
		else
		{
			primary = _internal_engines_selected;
			secondary = _cloud_engines_selected;
		}
		int primary_count = count - secondary.countRequestedEngines();
		int excess = 0;
		if (primary_count < 0)
		{
			excess = secondary.setSelectionCount(count);
			primary_count = 0;
		}
		int shortfall = primary.setSelectionCount(primary_count);
		// A nonzero leftover means the tables now hold a different total than count, so the total
		// spinner is reset to the real number.
		if (shortfall + excess != 0)
			selectedEngineCountChanged();
	}

	/**
	 * Adds the manual selection to the engine counts of every cloud account usage; the checked
	 * rows of the cloud table are not counted here.
	 */
	private int countEnginesSelected()
	{
		int engines = _internal_engines_selected.countRequestedEngines();
		for (CloudAccountUsage usage : _cloud_accounts.getUsages())
			engines += usage.getEngineCount();
		return engines;
	}

	/**
	 * Before createControl, the recommendation stands in for the spinner value.
	 */
	public int getConnectionsPerUser()
	{
		return _connection_selection == null
		               ? _connection_recommendation : _connection_selection.getSelection();
	}

	public int getUsers()
	{
		// Before createControl, the user recommendation is returned instead.
		return _user_selection == null ? _user_recommendation.getValue() : _user_selection.getSelection();
	}

	public long getEstimatedTransactionDurationMs()
	{
		return _estimated_txn_duration_ms;
	}

	/**
	 * Every selected manual configuration and every checked cloud configuration ends up enabled,
	 * every other configuration known to the engine manager is disabled, and each enabled cloud
	 * account launches the engines it still needs. Returns the launched cloud engines, or null on
	 * cancellation or on a failed task, whose message is then shown on the page.
	 */
	public List<CloudEngineConfiguration> prepareEngines()
	{
		final Collection<EngineConfiguration> configurations = new HashSet<EngineConfiguration>();
		configurations.addAll(_internal_engines_selected.getSelectedConfigurations());
		// Number of engines to start for each enabled cloud account.
		final Map<CloudAccountConfiguration, AtomicInteger> engines_per_account =
		        new HashMap<CloudAccountConfiguration, AtomicInteger>();
		for (CloudAccountUsage usage : _cloud_accounts.getUsages())
			if (usage._enabled)
				engines_per_account.put(usage._account, new AtomicInteger(usage._engines));
		// Checked cloud engines are to be enabled as well.
		for (Object obj : _cloud_engines_selected.getViewer().getCheckedElements())
			if (obj instanceof EngineConfiguration)
			{
				EngineConfiguration config = (EngineConfiguration)obj;
				configurations.add(config);
				// From that also subtract an engine needing to be started from the appropriate
				// account.
				if (config instanceof CloudEngineConfiguration)
				{
					// Each checked engine counts toward its account's quota, so the number to
					// launch drops by one; an account whose quota reaches 0 is removed and
					// launches nothing.
					CloudAccountConfiguration account = ((CloudEngineConfiguration)config).getAccount();
					AtomicInteger needed = engines_per_account.get(account);
					if (needed == null)
						Debug.log.out("BandwidthTestWizard:LoadConfigurationSetupPage.prepareEngines"
						              + " - using an engine from an unconfigured account?");
					else if (needed.decrementAndGet() == 0)
						engines_per_account.remove(account);
				}
			}

		try
		{
			// The list is synchronized because it is filled inside the runnable, which the
			// container runs forked and cancelable.
			final List<CloudEngineConfiguration> started_cloud_engines =
			        Collections.synchronizedList(new ArrayList<CloudEngineConfiguration>(_cloud_engines_selected.countRequestedEngines()));
			getContainer().run(true, true, new ConcurrentOperationsRunnable()
			{
				@Override
				protected void submitTasks()
				{
					// Start with configurations which should be disabled
					Collection<EngineConfiguration> to_disable = new LinkedList<EngineConfiguration>();
					for (EngineConfiguration config : EngineConfigurationManager.INSTANCE.getConfigurations())
					{
						// Removing from the set both tells whether the configuration should be
						// enabled and leaves behind only configurations the manager does not yet
						// know, for the add step below.
						boolean should_enable = configurations.remove(config);
						// The XOR holds only when the wanted state differs from the current one,
						// so matching configurations get no task; enables are submitted one by
						// one, disables are gathered into a single task.
						if (should_enable ^ config.isEnabled())
						{
							if (should_enable)
								submitTask(new ConfigurationEnableTask(config));
							else
								to_disable.add(config);
						}
					}
					if (!to_disable.isEmpty())
						submitTask(new DisableConfigurationsTask(to_disable));

					// Add all of the configurations which don't yet exist as enabled
					for (EngineConfiguration config : configurations)
						submitTask(new ConfigurationAddAndEnableTask(config));

					// Lastly, start up engines in the cloud
					for (Map.Entry<CloudAccountConfiguration, AtomicInteger> prov : engines_per_account.entrySet())
					{
						int count = prov.getValue().intValue();
						// Accounts with nothing left to start are skipped, and only Amazon
						// accounts can launch engines; other account types are logged and skipped.
						if (count <= 0)
							continue;
						CloudAccountConfiguration account = prov.getKey();
						if (!(account instanceof AmazonConfiguration))
						{
							Debug.log.out("Unable to start engines for unsupported account type: "
							              + account);
							continue;
						}
						// The launcher future is remembered so completeTask can collect the list
						// of engines it started.
						_cloud_engine_tasks.add(submitTask(new CloudEngineLauncher((AmazonConfiguration)account,
						                                                          count)));
					}
				}

				@Override
				protected void completeTask(Future<?> task) throws ExecutionException,
				                                           CancellationException,
				                                           InterruptedException
				{
					// Launcher futures hand their engine lists to started_cloud_engines, and get
					// rethrows a launcher failure; every other task goes to the default handling.
					int index = _cloud_engine_tasks.indexOf(task);
					if (index >= 0)
						started_cloud_engines.addAll(_cloud_engine_tasks.remove(index).get());
					else
						super.completeTask(task);
				}

				private final List<Future<List<CloudEngineConfiguration>>> _cloud_engine_tasks =
				        new LinkedList<Future<List<CloudEngineConfiguration>>>();

				@Override
				protected String getName()
				{
					return TextFactory.getText("BandwidthTestWizard.connectEngineTask");
				}
			});
			return started_cloud_engines;
		}
		catch (InterruptedException exc)
		{
			// cancelled by the user
			Debug.log.out("LoadConfigurationSetupPage.prepareEngines() - cancelled by user", exc);
		}
		catch (InvocationTargetException exc)
		{
			Debug.log.out("LoadConfigurationSetupPage.prepareEngines()", exc);
			setErrorMessage(ExceptionUtils.getMessageForUser(exc));
		}
		// Reached after cancellation or failure; callers must handle null.
		return null;
	}

	@Override
	public void dispose()
	{
		// Removing the listener stops table updates from the engine manager once the page is gone;
		// clearing the field makes a second dispose do nothing.
		if (_engine_listener != null)
		{
			EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
			_engine_listener = null;
		}
		super.dispose();
	}

	private final EngineSelectionSection _internal_engines_section =
	        new EngineSelectionSection("BandwidthWizard.LoadConfigurationSetupPage.internalEnginesSection");
	private final EngineSelectionSection _cloud_engines_section =
	        new EngineSelectionSection("BandwidthWizard.LoadConfigurationSetupPage.cloudEnginesSection");
	ManualEngineSelectionTable _internal_engines_selected;
	CloudEngineSelectionTable _cloud_engines_selected;
	private Spinner _engine_total_selection;
	/**
	 * Fires on every change of the total spinner except those made by selectedEngineCountChanged,
	 * which detaches it first.
	 */
	private final ModifyListener _engine_total_listener = new ModifyListener()
	{
		@Override
		public void modifyText(ModifyEvent e)
		{
			selectEngines(((Spinner)e.widget).getSelection());
			validatePage();
		}
	};

	/**
	 * Null until the first setConnectivity call.
	 */
	private ServerTestConnectivity _connectivity;

	static final String PROPERTY_NAME = "name";

	/**
	 * These start at 1 engine and 25 users until setTransaction replaces them.
	 */
	private final RecommendationMessage _engine_recommendation =
	        new RecommendationMessage(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.engineRecommendation"),
	                                  1);
	private final RecommendationMessage _user_recommendation =
	        new RecommendationMessage(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.connectionRecommendation"),
	                                  25);
	/**
	 * The last connections-per-user recommendation, compared with the spinner to decide whether to
	 * move it.
	 */
	private int _connection_recommendation = 1;
	private Spinner _user_selection;
	private Spinner _connection_selection;
	final CloudAccountModel _cloud_accounts;
	private EngineActivationListener _engine_listener;
	private long _estimated_txn_duration_ms;

	/**
	 * Upper bound of both the engine total spinner and the computed engine recommendation.
	 */
	private static final int MAX_ENGINES_WITH_CLOUD = 9999;

	/**
	 * Holds a recommended value and, once created, a label showing it through a MessageFormat
	 * pattern that gets the value as argument {0}.
	 */
	static class RecommendationMessage
	{
		RecommendationMessage(String recommendation_pattern, int recommendation)
		{
			_format = new MessageFormat(recommendation_pattern);
			_recommended_value = recommendation;
		}
		/**
		 * Before createLabel only the value is stored; afterwards the text is redone and the
		 * parent laid out again, since the new text may change the label's width.
		 */
		public void setValue(int value)
		{
			_recommended_value = value;
			if (_label != null)
			{
				updateText();
				_label.getParent().layout();
			}
		}
		public int getValue()
		{
			return _recommended_value;
		}

		/**
		 * Renders the current value at once, so a value set before the label existed is shown.
		 */
		public Control createLabel(Composite parent)
		{
			_label = new Label(parent, SWT.NONE);
			updateText();
			return _label;
		}
		/**
		 * Only reached once _label exists.
		 */
		private void updateText()
		{
			_label.setText(_format.format(new Object[] { _recommended_value }));
		}

		private int _recommended_value;
		private final MessageFormat _format;
		private Label _label;
	}
}
