/*
 * Shows live progress of a replay: a grid of status labels at the top and, below it, tabs holding
 * a connection table and a parameter provider tree. The constructor registers the view with the
 * Replayer singleton. aboutToStartReplay then attaches it to that run's virtual user and starts a
 * 100 ms ticker that drives updateClocks. stop() and dispose() detach both again. Every label
 * change goes through the shared AsyncUpdater rather than setting the widget directly.
 * _error_count grows with each failed transaction during the run and is replaced by the replay
 * result's error list size on stop.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.Timer;
import com.aldelix.util.TimerListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ElapsedTimer;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

public class ReplayView	
extends ViewPart
implements ReplayerListener, VUEventListener, TimerListener
{
	public static final String ID = "com.dalvinia.plugin.wpicore.playback.ReplayView";

	/**
	 * Non-null only from aboutToStartReplay until stop or dispose, so it is also the flag dispose
	 * uses to decide whether listeners must be detached.
	 */
	private VirtualUser			_vuser;
	private ConnectionTable		_connection_list;
	private AsyncUpdater		_updater;
	private Label				_testcase_label;
	private Label				_status;
	private Label				_duration_field;
	private Label				_errors_field;
	private Label				_current_page;
	private Label				_page_progress;
	private Label 				_url_progress;
	private CTabFolder			_folder;

	/**
	 * Registers with the Replayer here and unregisters in dispose. Status words are looked up once
	 * and kept in instance fields, so each tick only concatenates cached text.
	 */
	public ReplayView() {
		Replayer.getInstance().addReplayerListener(this);
		_updater = AsyncUpdater.getInstance();

		STATUS_PAUSE		= TextFactory.getText("pausing...");
		STATUS_PLAYING		= TextFactory.getText("playing");
		STATUS_PAUSED		= TextFactory.getText("paused");
		STATUS_STOPPED		= TextFactory.getText("stopped");
		STATUS_THINKING		= TextFactory.getText("thinking");
		// Padded with spaces on both sides so progress text reads like "3 of 10" when a number is
		// joined on each side.
		STATUS_OF			= " " + TextFactory.getText("of") + " ";
	}

	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		setTitleToolTip(TextFactory.getText("ReplayView.tooltip"));
	}

	/**
	 * The tabbed section must be built before any replay starts, because aboutToStartReplay and
	 * setFocus use _connection_list and _param_tree, which exist only after createTabbedSection.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new BorderLayout());
		createStatusSection(parent);
		createTabbedSection(parent);
		createMenu();
		parent.forceFocus();
		Workbench.getInstance().getHelpSystem().setHelp(
			parent, "com.dalvinia.analyzer.help.replay_view");
	}

	private Composite createStatusSection(Composite parent) {
		_body = new Composite(parent, SWT.NONE);
		_body.setLayoutData(BorderLayout.NORTH);
		// Six columns hold three caption/value pairs per row. Testcase, Duration and Pages make
		// the first row, Status, Errors and URLs the second, and Current Page with its value
		// spanning five columns the third.
		_body.setLayout(new GridLayout(6, false));

		//.... field names 

		new Label(_body, SWT.NONE).setText(TextFactory.getText("Testcase:"));
		_testcase_label = new Label(_body, SWT.NONE);
		_testcase_label.setText("");
		_testcase_label.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("Duration:"));
		_duration_field = new Label(_body, SWT.NONE);
		_duration_field.setText("");
		_duration_field.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("Pages:"));
		_page_progress = new Label(_body, SWT.NONE);
		_page_progress.setText(EMPTY_STRING);
		_page_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("Status:"));
		_status = new Label(_body, SWT.NONE);
		_status.setText("");
		_status.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// This caption alone is kept in a field so aboutToStartReplay and updateErrorCount can
		// recolour it along with the error value.
		_errors_label = new Label(_body, SWT.NONE);
		_errors_label.setText(TextFactory.getText("Errors:"));
		_errors_field	= new Label(_body, SWT.NONE);
		_errors_field.setText("");
		_errors_field.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("URLs:"));
		_url_progress = new Label(_body, SWT.NONE);
		_url_progress.setText("");
		_url_progress.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(_body, SWT.NONE).setText(TextFactory.getText("Current_Page:"));
		_current_page = new Label(_body, SWT.NONE);
		// The run of spaces gives the label a wide preferred size at layout, reserving room before
		// any page title arrives.
		_current_page.setText(LONG_EMPTY_STRING);
		GridData data = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// Spanning five columns fills the rest of the third row beside its one-column caption.
		data.horizontalSpan = 5;
		_current_page.setLayoutData(data);

		_body.layout();
		return _body;
	}

	private Composite createTabbedSection(Composite parent) {
		//...... tabs

		_folder = new CTabFolder(parent, SWT.BOTTOM);

		//...... connections tab

		createConnectionsTab();
		
		createDatasetStateTab();

		//....... select the initial tab
		
		_folder.setSelection(0);

		return parent;
	}

	private void createConnectionsTab() {
		ScrolledComposite sc;
		sc = new ScrolledComposite(_folder, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setLayoutData(BorderLayout.CENTER);
		_connection_list = new ConnectionTable(sc, null);
		sc.setContent(_connection_list.getTable());
		sc.setExpandHorizontal(true);
		// With expand enabled, the table stretches to the viewport and scrollbars appear only
		// below 100 by 50 pixels.
		sc.setMinWidth(100);
		sc.setExpandVertical(true);
		sc.setMinHeight(50);

		//....... add as a tab

		CTabItem tab;
		tab = new CTabItem(_folder, SWT.NONE);
		tab.setText(TextFactory.getText("ReplayView.tab.connection.label"));
		tab.setToolTipText(TextFactory.getText("ReplayView.tab.connection.tooltip"));
		tab.setControl(sc);
	}
	
	private void createDatasetStateTab() {
		// The tree gets its provider and listener registration in aboutToStartReplay, not here.
		_param_tree = new ParameterProviderStateTree(_folder);
		
		//....... add as a tab

		CTabItem tab;
		tab = new CTabItem(_folder, SWT.NONE);
		tab.setText(TextFactory.getText("ReplayView.tab.dataset.label"));
		tab.setToolTipText(TextFactory.getText("ReplayView.tab.dataset.tooltip"));
		tab.setControl(_param_tree.getControl());
	}

	private void createMenu() {
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		_remember_dataset_action = new RememberDatasetStateAction(
			TextFactory.getText("ReplayView.menu.remember_dataset"), 
			TextFactory.getText("ReplayView.menu.remember_dataset.tooltip"), 
			this);
		// The initial check state comes from the persisted SystemProperties setting, so it
		// survives restarts of the view.
		_remember_dataset_action.setChecked(SystemProperties.getInstance().isRememberDatasetStateEnabled());
		menu.add(_remember_dataset_action);
		menu.add(new ResetDatasetStateAction(
			TextFactory.getText("ReplayView.menu.reset_dataset"), 
			TextFactory.getText("ReplayView.menu.reset_dataset.tooltip"), 
			this));
	}

	public void resetDatasetState() {
		Replayer.getInstance().resetParameterProvider();
	}

	/**
	 * Copies the action's current check state into SystemProperties, so the next createMenu starts
	 * from it.
	 */
	public void toggleRememberDatasetState() {
		boolean state = _remember_dataset_action.isChecked();
		_remember_dataset_action.setChecked(state);
		SystemProperties.getInstance().setRememberDatasetStateEnabled(state);
	}
	
	public void setFocus() {
		_connection_list.getTable().setFocus();
	}

	/**
	 * Mirrors stop's detaching and also drops the Replayer registration from the constructor. This
	 * way, closing the view mid-run leaves no listener on the virtual user and no ticker running.
	 */
	public void dispose() {
		Replayer.getInstance().removeReplayerListener(this);
		if (_duration_updater != null) {
			_duration_updater.stopTimer();
			_duration_updater = null;
		}
		if (_vuser != null) {
			_vuser.removeVUEventListener(this);
			_vuser.getUserState().getParameterProvider().removeListener(_param_tree);
			_vuser = null;
		}
		super.dispose();
	}

	//............................................... Replayer

	public void aboutToPauseReplay() {
		// Shows the transitional text until paused() replaces it with the paused status.
		_updater.updateLabel(_status, STATUS_PAUSE);
	}

	public void replayStarted() {}

	public void replayStopped() {}

	public void replayPaused() {}

	public void pageCompleted(int number) {}

	public void isThinking(boolean flag) {}

	/**
	 * Binds the view to the new run's virtual user, then resets every progress widget before the
	 * clocks start.
	 */
	public void aboutToStartReplay() {
		_vuser = (VirtualUser) Replayer.getInstance().getVirtualUser();
		_vuser.addVUEventListener(this);
		_vuser.getUserState().getParameterProvider().addListener(_param_tree);
		_connection_list.clear();
		_error_count = 0;

		_updater.updateLabel(_page_progress, EMPTY_STRING);
		_updater.updateLabel(_url_progress, "");
		_updater.updateLabel(_current_page, LONG_EMPTY_STRING);
		_updater.updateLabel(_errors_field, Integer.toString(_error_count));
		// The colour overload resets the value and the caption to black, since a previous run may
		// have left them red.
		_updater.updateLabel(_errors_field, ColorCache.BLACK);
		_updater.updateLabel(_errors_label, ColorCache.BLACK);

		// Re-lays the grid so the reset placeholder text sizes take effect.
		_updater.layout(_body);

		// The tree is cleared before the new provider is set, so no rows from the previous run
		// remain.
		_param_tree.clear();
		_param_tree.setProvider(_vuser.getUserState().getParameterProvider());

		//.......... duration progress

		_duration_timer.reset();
		// The elapsed timer restarts from zero here, which is the origin of the Duration field.
		_duration_timer.start();
		// A fresh ticker is created per run and discarded in stop(). Its 100 ms period
		// refreshes the clocks about ten times a second.
		_duration_updater = new Timer(100L);
		_duration_updater.addListener(this);
		_duration_updater.start();
	}

	public void started() {
		_updater.updateLabel(_testcase_label, 
			Replayer.getInstance().getReplayTestcase().getName());
		_updater.updateLabel(_status, STATUS_PLAYING);
	}

	public void thinking(boolean flag) {
	
	}

	public void paused() {
		_updater.updateLabel(_status, STATUS_PAUSED);
	}

	/**
	 * The running tally is overwritten by the size of the replay result's error list, so the final
	 * count comes from the result rather than from the callbacks.
	 */
	public void stop() {
		if (_vuser != null) {
			_vuser.removeVUEventListener(this);
			_vuser.getUserState().getParameterProvider().removeListener(_param_tree);
			_vuser = null;
		}
		_duration_timer.stop();
		if (_duration_updater != null) {
			_duration_updater.stopTimer();
			_duration_updater = null;
		}
		_was_thinking = false;
		_updater.updateLabel(_status, STATUS_STOPPED);

		_error_count = Replayer.getInstance().getResult().getErrors().size();
		updateErrorCount();
		updateClocks();
	}

	/**
	 * Runs on every ticker tick and returns at once unless the elapsed timer is running. The
	 * status label changes only while thinking, or once on leaving it, so other status texts such
	 * as paused are not overwritten each tick.
	 */
	private void updateClocks() {
		if (_duration_timer.isRunning() == false) {
			return;
		}
		
		//............ duration

		String duration = DateUtil.toDurationString(
								_duration_timer.getElapsedTime(), 0);
		_updater.updateLabel(_duration_field, duration);
		
		//............ status: playing or thinking?
		
		if (_vuser != null && _vuser.isThinking()) {
			// Capacity allows for the think text plus a space and a short duration. StringBuffer
			// grows if the duration is longer.
			StringBuffer buf = new StringBuffer(STATUS_THINKING.length() + 10);
			buf.append(STATUS_THINKING).append(' ');
			DateUtil.toDurationString(
				_vuser.getThinkWakeupTime() - System.currentTimeMillis(), 0, buf);
			_updater.updateLabel(_status, buf);
			_was_thinking = true;
		}
		else if (_was_thinking) {
			_was_thinking = false;
			_updater.updateLabel(_status, STATUS_PLAYING);
		}
	}

	//................................................................ VUEventListener

	public void bcStarted() {
		if (_debug_progress) Debug.log.out("ReplayView.bcStarted() - ");
	}

	public void loopStarted() {
		
	}

	public void loopEnded(boolean success) {
		
	}

	public void bcEnded(boolean success) {
		if (_debug_progress) Debug.log.out("ReplayView.bcEnded() - ");
	}
	
	public void pageStarted(Object id) {
		if (_debug_progress) Debug.log.out("ReplayView.pageStarted() - ");
		// The virtual user identifies pages by their index.
		int number = ((Integer) id).intValue();
		WebPage page = _vuser.getCurrentPage();

		//...... page title and URL

		String label = _vuser.getTestCase().getTitle(page) + " (" + page.getURL() + ")";
		_updater.updateLabel(_current_page, label);
		_updater.updateTooltip(_current_page, page.getURL());

		//...... page index/count

		String index = (number + 1) + STATUS_OF + _vuser.getTestCase().getCompositeSize();
		_updater.updateLabel(_page_progress, index);

		//...... url index/count

		index = 0 + STATUS_OF + page.getCompositeSize();
		_updater.updateLabel(_url_progress, index);

		// Re-layout happens only on the first page of a run, once real text has replaced the
		// placeholders.
		if (number == 0) {
			_updater.layout(_body);
		}
	}

	public void pageEnded(Object id, boolean complete) {
		if (_debug_progress) Debug.log.out("ReplayView.pageEnded() - ");
	}

	public void errorRecorded(com.aldelix.util.Error error) {
		if (_debug_progress) Debug.log.out("ReplayView.errorRecorded() - " + error);
	}
	
	public void connectionInitiated(ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionInitiated() - ");
		_connection_list.connectionInitiated(connection);
	}

	public void connectionOpened(ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionOpened() - ");
		_connection_list.connectionOpened(connection);
	}

	public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error error) {
		if (_debug_progress) Debug.log.out("ReplayView.connectionClosed() - ");
		_connection_list.connectionClosed(connection, error);
	}
	
	public void requestStarted(HttpTransaction trans, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.requestStarted() - ");
		_connection_list.requestStarted(trans, connection);
	}

	public void requestCompleted(HttpTransaction trans, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.requestCompleted() - ");
		_connection_list.requestCompleted(trans, connection);
	}
	
	public void responseStarted(HttpTransaction trans, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.responseStarted() - ");
		_connection_list.responseStarted(trans, connection);
	}

	public void responseCompleted(HttpTransaction trans, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.responseCompleted() - ");
		_connection_list.responseCompleted(trans, connection);
		WebPage page = _vuser.getCurrentPage();

		//...... url index/count

		int index = _vuser.getBCState().getCompletedUrlCount();
		String indexStr = index + STATUS_OF + page.getCompositeSize();
		_updater.updateLabel(_url_progress, indexStr);

		// Only transactions carrying an error are counted, and each one immediately refreshes the
		// display.
		if (trans.getError() != null) {
			_error_count++;
			updateErrorCount();
		}
	}

	public void transactionRestartedForCAN(
		HttpTransaction trans, ChannelConnectionHandler connection) {
		if (_debug_progress) Debug.log.out("ReplayView.transactionRestartedForCAN() - ");
	}

	public void transactionFailure(
		HttpTransaction trans, ChannelConnectionHandler connection, com.aldelix.util.Error error) {
		if (_debug_progress) Debug.log.out("ReplayView.transactionFailure() - ");
		_connection_list.transactionFailure(trans, connection, error);
		// Uses the same rule as responseCompleted: the tally grows only when the transaction
		// itself has an error.
		if (trans.getError() != null) {
			_error_count++;
			updateErrorCount();
		}
	}

	/**
	 * Does nothing at zero, so the black reset from aboutToStartReplay stays. Any positive count
	 * shows the number and turns both value and caption red.
	 */
	public void updateErrorCount() {
		if (_error_count > 0) {
			_updater.updateLabel(_errors_field, Integer.toString(_error_count));
			_updater.updateLabel(_errors_field, ColorCache.RED);
			_updater.updateLabel(_errors_label, ColorCache.RED);
		}
	}
	
	//............................ Timer

	public void timeElapsed(Timer tmr) {
		// Invoked by the 100 ms ticker created in aboutToStartReplay.
		updateClocks();
	}

	//............................................................................ variables

	private ElapsedTimer		_duration_timer = new ElapsedTimer();
	private Timer				_duration_updater;
	/**
	 * True once a thinking status has been shown, so updateClocks knows to restore the playing
	 * text.
	 */
	private boolean				_was_thinking;
	private int					_error_count;

	/**
	 * Static and read once at class load. It gates every progress log line in the listener
	 * callbacks.
	 */
	public static boolean 		_debug_progress = DebugProperties.getDebugState("ReplayView.progress");

	//...... status text is cached

	private String				STATUS_PAUSE;
	private String				STATUS_PLAYING;
	private String				STATUS_PAUSED;
	private String				STATUS_STOPPED;
	private String				STATUS_THINKING;
	private String				STATUS_OF;

	private Composite			_body;

	/**
	 * Spaces used as placeholder text so labels reserve width before real values arrive.
	 */
	private static String		EMPTY_STRING = "          ";
	private static String		LONG_EMPTY_STRING = "                                                                                                                                         ";

	private ParameterProviderStateTree _param_tree;

	private RememberDatasetStateAction _remember_dataset_action;
	
	private Label				_errors_label;
}
