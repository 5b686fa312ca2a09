/*
 * Shows load-test progress: a status line with a halt button, user and error counts, and a
 * progress bar with a percentage label. The constructor registers the panel as a process listener
 * on the LoadtestController singleton, then replays the controller's current status once so that a
 * run already under way is picked up. An event of type 1 subscribes the panel to live samples of
 * the test summary metric set and records which columns hold total users and failed pages;
 * sampleAdded then feeds those columns to updateLabels. After construction, widget changes are
 * queued through AsyncUpdater, and cached values skip updates that would not change the display.
 * Disposal removes the controller listener and any live subscription.
 */
package com.dalvinia.plugin.wpicore.status;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class LoadtestStatusPanel extends Composite
implements iProcessListener, MetricSetListener
{
	private final Label _users_label;
	private final Label _errors_label;
	private final Label _progress_label;
	private final Label _status_label;

	private final ImageButton _halt_button;
	
	private final ProgressBar _status_bar;
	private final AsyncUpdater _updater = AsyncUpdater.getInstance();
	
	/**
	 * Last values sent to the widgets. They start at -1 so that the first real value always
	 * differs and forces an update.
	 */
	private int _progress = -1;
	private int _users = -1;
	private int _errors = -1;
	/**
	 * Event type of the previous update call. It lets the halt button be shown only on the first
	 * type-2 event below 100 percent, not on every one.
	 */
	private int _last_state = -1;
	
	/**
	 * Column indices into summary samples. They are -1 while no subscription exists; a non-null
	 * _summary_set marks an active subscription.
	 */
	private int _users_metric_index = -1;
	private int _failures_metric_index = -1;
	private IMetricSet _summary_set;
	
	/**
	 *  Create the load test status panel
	 * @param parent parent UI component
	 * @param title_font font to use for title
	 */

	public LoadtestStatusPanel(Composite parent, Font title_font)
	{
		super(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 1;
		setLayout(layout);


		// Add the title to the panel
		Label title_label = new Label(this, SWT.CENTER);
		title_label.setText(TextFactory.getText("Load_Test"));
		title_label.setFont(title_font);

		GridData grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		title_label.setLayoutData(grid_data);
		
		Composite status_row = new Composite(this, SWT.NONE);

		layout = new GridLayout(2, false);
		status_row.setLayout(layout);

		grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		status_row.setLayoutData(grid_data);
		
		_status_label = new Label(status_row, SWT.LEAD);
		grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		_status_label.setLayoutData(grid_data);
		
		// The halt button starts hidden and is made visible by update once a type-2 event arrives
		// with less than 100 percent finished.
		_halt_button = new ImageButton(status_row, WPImageCache.getInstance().getImage("halt.png"));
		grid_data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		_halt_button.setLayoutData(grid_data);
		_halt_button.setToolTipText(TextFactory.getText("LoadTestStatus.halt_tip"));
		_halt_button.setVisible(false);
		_halt_button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				LoadtestController.getInstance().halt();
			}
		});
		
		Composite row2 = new Composite(this, SWT.NONE);
		row2.setLayout(new FillLayout(SWT.HORIZONTAL));

		grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		row2.setLayoutData(grid_data);
		
		_users_label = new Label(row2, SWT.LEFT);

		_errors_label = new Label(row2, SWT.RIGHT);
		
		// Add a status bar tool to the panel
		_status_bar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		_status_bar.setMinimum(0);
		grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		_status_bar.setLayoutData(grid_data);

		// Add task label			
		_progress_label = new Label(this, SWT.CENTER);
		grid_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		_progress_label.setLayoutData(grid_data);
		
		// After the dispose listener is added, the constructor ends by calling update with type
		// max(0, status - 1) and 0 percent. For example, a controller status of 2 gives type 1 and
		// sets up the summary subscription, while a status of 0 or 1 gives type 0.
		LoadtestController test_controller = LoadtestController.getInstance();
		test_controller.addListener(this);
		
		addDisposeListener(new DisposeListener() {

		     public void widgetDisposed(DisposeEvent event) 
		      {
		    	LoadtestController.getInstance().removeListener(LoadtestStatusPanel.this);
		    	// The guard is needed because the panel may be disposed before any type-1 event
		    	// has subscribed it, or after a finished test has already unsubscribed it.
		    	if(_summary_set != null)
		    	{
		    		LiveMetricService.getActiveInstance().unsubscribeFrom(_summary_set.getSetId(), LoadtestStatusPanel.this);
		    		_summary_set = null;
		    	}
		      }
		    } );
		
		
		// catch up in case we are currently running
    	update(new ProcessEvent(test_controller, Math.max(0, test_controller.getStatus() - 1), 0));
	}

	/**
	 * Each pattern is built once and reused; it is always formatted with a single Integer or
	 * Double argument.
	 */
	private final MessageFormat _users_text = new MessageFormat(TextFactory.getText("LoadTestStatus.label.users"));
	private final MessageFormat _errors_text = new MessageFormat(TextFactory.getText("LoadTestStatus.label.errors"));
	
	private final MessageFormat _progress_text = new MessageFormat(TextFactory.getText("LoadTestStatus.label.progress"));
	
	/**
	 * A label is queued only when its value differs from the cached one. updateLabels(0,0) after
	 * subscribing therefore refreshes both labels only if they showed something else.
	 */
	private void updateLabels(final int num_users, final int num_errors)
	{
		if(num_users != _users)
		{
			_updater.updateLabel(_users_label, _users_text.format(new Object[]{Integer.valueOf(num_users)}));
			_users = num_users;
		}

		if(num_errors != _errors)
		{
			_updater.updateLabel(_errors_label, _errors_text.format(new Object[]{Integer.valueOf(num_errors)}));
			_errors = num_errors;
		}
	}

	/**
	 * The indices come from the type-1 branch of update. If the failures column yields null, the
	 * whole update is skipped, including the users count.
	 */
	public void sampleAdded(IMetricSet set, ISample sample)
	{
		// update the total-users number
		int num_users = ((Number)sample.getMetric(_users_metric_index)).intValue();
		Number num_errors = (Number)sample.getMetric(_failures_metric_index);
		if(num_errors != null)
			updateLabels(num_users, num_errors.intValue());
	}
	
	/**
	 * Indexed by event type: type 0 has no text (null), and types 1 and 2 have a trailing space so
	 * that a following value can be appended.
	 */
	private final String[] _status_type_texts =
	{		null,
			TextFactory.getText("Running_test") + ' ',
			TextFactory.getText("LoadTestStatus.stopping") + ' '
	};

	/**
	 * Types outside 0..2 fall back to an empty string; type 0 returns the null entry.
	 */
	private String getStatusLabelPrefix(int event_type)
	{
		if(_status_type_texts.length > event_type && event_type >= 0)
			return _status_type_texts[event_type];

		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.process.iProcessListener#update(com.aldelix.process.ProcessEvent)
	 */
	public void update(ProcessEvent event)
	{
		LoadtestController controller = LoadtestController.getInstance();
		
		int command = event.getType();
		// event type 1: the test has started
		if(command == 1 && _summary_set == null)
		{
			// get the summary metrics we need
			TestSummaryMetricDefinition summary_def = controller.getTestResult().getDefinition().getTestSummaryDefinition();
			// The summary set is kept so that its id can be used later to unsubscribe, both on
			// completion and on disposal.
			_summary_set = controller.getTestResult().getMetricSetMap().getSet(summary_def.getSetId());
			LiveMetricService.getActiveInstance().subscribeTo(summary_def.getSetId(), this);
			_users_metric_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
			_failures_metric_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
			// The early return means a type-1 event changes neither the status text nor the
			// progress bar.
			updateLabels(0,0); // clear it
			return;
		}
			
		// A non-empty event message takes precedence over the per-type prefix.
		String status_msg = event.getMessage();
		if(status_msg == null || status_msg.length() == 0)
			status_msg = getStatusLabelPrefix(command);
		
		_updater.updateLabel(_status_label, status_msg);
		int num_finished = event.getPercentFinished();

		// prevent excessive async calls
		if(num_finished != _progress)
		{
			_updater.updateProgress(_status_bar, num_finished, 100);
			// The percentage is passed as a fraction, for example 45 finished gives 0.45.
			_updater.updateLabel(_progress_label,_progress_text.format(new Object[]{ Double.valueOf((double)num_finished / 100.0)}));
			_progress = num_finished;
		}
		
		// event type 2: show the halt button while running, hide it and unsubscribe once finished
		if(command == 2)
		{
			// Once 100 percent or more is reached, the halt button is hidden and the status text
			// is replaced. The indices are reset to -1 so that a later type-1 event can subscribe
			// again.
			if(num_finished >= 100)
			{
				_updater.updateVisibility(_halt_button, false);
				_updater.updateLabel(_status_label, TextFactory.getText("Test_stopped"));

				if(_summary_set != null)
				{
					LiveMetricService.getActiveInstance().unsubscribeFrom(_summary_set.getSetId(), this);

					// clear the subscribe info
					_summary_set = null;
					_users_metric_index = -1;
					_failures_metric_index = -1;
				}
			}
			else if(_last_state != 2)
				_updater.updateVisibility(_halt_button, true);
		}
		
		// Recorded after every event except type 1, which returns early above.
		_last_state = command;
	}
}
