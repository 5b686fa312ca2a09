/*
 * Ends whatever is running: an active recording, a replay, or a load test. When recording, run
 * stops the recorder, resets the bandwidth limit, closes the recording browser and cancels a
 * pending browser launch. If post-recording dialogs are enabled, it first registers a one-shot
 * recorder listener. On stop, that listener discards an empty testcase or opens the configuration
 * wizard and then a completion dialog that can open the report. checkState enables the action from
 * the load-test status and application state, and dispose performs the recording cleanup when the
 * action goes away.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.aldelix.browser.Browser;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.editor.OpenReportListener;
import com.dalvinia.plugin.wpicore.editor.RecordingCompleteDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class StopAction extends AppStateAction  
{
	
	public StopAction() 
	{		
	}
	
	/**
	 * Leaves no recording running: turns recording off, drops a testcase that received no
	 * composites, and closes the recorder's browser.
	 */
	public void dispose()
	{		
		Recorder recorder = Recorder.getInstance();
		
		if (recorder != null) {
			
			final HTTPTestCase testcase = recorder.getTestcase();
						
			final Repository repository = recorder.getRepository();
						
			recorder.setRecording(false);
			
			// If the testcase was not recorded, then discard it
			
			if (testcase != null && testcase.getCompositeSize() == 0) {
				
				repository.removeTestcase(testcase);
			}
			
			Browser browser = recorder.getBrowser();
			
			if (browser != null) {
				
				browser.close(true);
			}		
		}
		
		super.dispose();		
	}


	public void run(IAction action)
	{		
		final Recorder recorder = Recorder.getInstance();
		
		if (recorder.getRecording())
		{			
			final HTTPTestCase testcase = recorder.getTestcase();
			
			if (testcase != null)
			{
				final Repository repository = recorder.getRepository();
				
				// Dialogs are shown only if the flag is set and the testcase is actually in the
				// repository's testcase list.
				boolean show_post_recording_options = 
					_show_post_recording_dialogs && repository != null && repository.getTestcaseList().contains(testcase);
				
				if (show_post_recording_options)
				{					
					// Registered before recording is switched off further down.
					recorder.addRecorderListener(new iHTTPRecorderListener()
					{
						public void started() {}						
						public void finishedWebPage(WebPage page) { }						
						public void finishedCommand(HttpTransaction command) {}

						
						public void stopped()
						{							
							// The stop notification's UI work is posted to the workbench display
							// thread.
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() 
							{
								public void run() 
								{									
									// A testcase that recorded nothing is removed instead of being
									// offered for configuration.
									if (testcase.getCompositeSize() == 0) {
										
										repository.removeTestcase(testcase);									
									}
									else {	
										
										IShellProvider shellProvider = ActiveWindowShellProvider.INSTANCE;
										
										TestcaseSelection selection = new TestcaseSelection(testcase, repository, null);
										
										Dialog wizard = OpenConfigurationWizardAction.createWizard(selection, shellProvider);
										
										// The wizard blocks, so the non-blocking completion dialog
										// appears only after the wizard closes.
										wizard.setBlockOnOpen(true);
										
										wizard.open();
										
										RecordingCompleteDialog dialog = new 
												RecordingCompleteDialog(shellProvider.getShell(), new OpenReportListener() 
										{
											public void openReport() 
											{
												try {
													EditorManager.getInstance().
														openTestcaseReportEditor(repository, testcase, null);
												}
												catch (PartInitException e) {
													Debug.log.out("NavigatorView.handleViewBaselineReport()", e);
												}
											}
										});
										
										dialog.setBlockOnOpen(false);
										
										dialog.open();
									}									
								}

							});
							
							// Removes itself so the dialogs are shown once, for this recording
							// only.
							recorder.removeRecorderListener(this);
						}						
					});					
				}
			}
			
			recorder.setRecording(false);
			
			// Bandwidth throttling set for the recording is lifted once recording stops.
			recorder.getNetworkContext().setIncomingBandwidthLimit(NetworkSpeedSettingManager.UNLIMITED);
	
			Browser browser = recorder.getBrowser();
			
			if (browser != null) {
				
				browser.close(true);
			}
			
			Thread.yield();
			
			BrowserLaunchSynchronizer.cancelLastBrowserLaunch();
		}

		/*
		  Stop an active replay (if in progress).
		*/
		
		Replayer replayer = Replayer.getInstance();
		// The replay and load-test checks run whether or not a recording was stopped.
		if (!replayer.isStopped()) {
			replayer.requestStop();
		}

		/*
		  If the load test is still running or initializing, then terminate it too.
		*/
		
		LoadtestController controller = LoadtestController.getInstance();
		
		if (controller.getStatus() == LoadtestController.RUNNING ||
		   controller.getStatus() == LoadtestController.INITIALIZING) {
			controller.endTest();

			// immediately update stop button
			if (action != null) {
				// Disabled at once instead of waiting for the next checkState call.
				action.setEnabled(false);
			}
		}
	}

	
	/**
	 * Load-test status comes first: running or initializing enables the action, stopping disables
	 * it. Otherwise it is disabled only when the application state is IDLE.
	 */
	public void checkState(AppState state, ISelection selection)
	{
		IAction action = getAction();

		if (action != null) {
			
			LoadtestController controller = LoadtestController.getInstance();
			
			if (controller.getStatus() == LoadtestController.RUNNING 
						|| controller.getStatus() == LoadtestController.INITIALIZING) {
				action.setEnabled(true);
			}
			else if (controller.getStatus() == LoadtestController.STOPPING) {
				action.setEnabled(false);
			}
			else if(state.equals(AppState.IDLE)) {
				action.setEnabled(false);
			}
			else {						
				action.setEnabled(true);
			}
		}
	}
	
	
	/**
	 * Read at the time run executes, so it affects only later stops.
	 */
	public void setShowRecordingCompletionDialogs(boolean show)
	{
		_show_post_recording_dialogs = show;
	}
	
	
	private boolean _show_post_recording_dialogs = true;
}
