package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * Starts a normal-speed replay. The toolbar button has a pulldown with a plain replay item and an
 * item that opens the replay options dialog.
 */
public class StartPlaybackAction 
    extends StartReplayBaseAction
    implements IWorkbenchWindowPulldownDelegate2, SelectionListener
{

    //======================================
    // Methods

    protected void startReplay(Repository repository, HTTPTestCase testcase) 
    {
        Replayer replayer = Replayer.getInstance();
        replayer.setTestcase(repository, testcase);
        replayer.setFastMode(false); // do not replay quickly
        replayer.setPlayMode(1);
        // _ttg stays null until the options dialog has been accepted once. After that, its
        // think-time generator is reused for every later replay from this action.
        if ( _ttg == null ) {
            // user did not use dialog!
            replayer.setThinkTimeGenerator(ThinkTimeGenerator.getDefaultGenerator());
        } else {
            // get the TTG setup on the replay dialog
            replayer.setThinkTimeGenerator(_ttg);
        }
        // The feature is counted only when the replayer actually started.
        if ( play() ) {
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
        }
    }

    protected void resumeReplay() 
    {
        Replayer replayer = Replayer.getInstance();
        // The same settings as startReplay, so a resumed replay runs the same way.
        replayer.setFastMode(false); // do not replay quickly
        replayer.setPlayMode(1);
        play();
    }

    /*
     * The user has selected the advanced menu.
     */
    private void showOptionsDialog()
    {
        // Display the options dialog.
        // If the ok button is pressed, the settings chosen in the
        // dialog are used for the replay.
        ISelection selection = getSelection();

        // The dialog may change the selection. The selection saved above is restored after it
        // closes.
        StartReplayDialog dialog = new StartReplayDialog(getWindow().getShell(),getSelection());
        dialog.open();
        // after the dialog, restore the original selection
        selectionChanged(null,selection);
        
        if ( dialog.isAccepted() )
        {
            Replayer replayer  = Replayer.getInstance();

            // The network speed is set on the shared replayer whichever path is taken below,
            // including the multiple-replay path.
            replayer.setNetworkSpeed(dialog.getSelectedNetworkSpeed());

            // save the info from the Advanced options dialog
            // as we are going to need it later
            // 
            _ttg = dialog.getSelectedTTG();
            // A scheduled run takes precedence. The command goes to the schedule dialog instead of
            // being executed. Otherwise it runs now, and any exception is only logged.
            if ( dialog.isAllTestcases() || dialog.isScheduleExecution() ) {
                // replay multiple testcases, either now or on a schedule
                StartMultipleReplayCommand cmd = new StartMultipleReplayCommand(
                    dialog.getRepository(),
                    dialog.getTestcase(),
                    dialog.isExhaustDatasets(),
                    getWindow().getShell());
                if (dialog.isScheduleExecution()) {
                    ScheduledCommandDialog scd = new ScheduledCommandDialog(getWindow().getShell(),cmd);
                    scd.open();
                } else {
                    try {
                        cmd.execute();
                    } catch (Exception e) {
                        Debug.log.out("StartPlaybackAction.showOptionsDialog()",e);
                    }
                }
            }
            else
            {
                // replay through one testcase, told of its end as run() is
                Replayer.getInstance().addReplayerListener(this);
                startReplay(dialog.getRepository(),dialog.getTestcase());
            }
        }
    }
    
    private Menu _toolbar_menu;

    private MenuItem _replay_item;

    private MenuItem _advanced_item;

    public Menu getMenu(Menu parent) {
        // Nothing is offered as a submenu. Only the toolbar pulldown has a menu.
        return null;
    }

    /*
     * The toolbar button has a pulldown menu where there
     * are options to play through a single testcase or
     * configure the replay.
     */
    public Menu getMenu(Control parent) {
        // The menu is built once and reused on later calls.
        if ( _toolbar_menu != null )
            return _toolbar_menu;
        
        _toolbar_menu = new Menu(parent);
        
        _replay_item = new MenuItem(_toolbar_menu, SWT.NONE);
        _replay_item.setText(TextFactory.getText("StartPlaybackAction.replay"));
        _replay_item.addSelectionListener(this);
        
        new MenuItem(_toolbar_menu, SWT.SEPARATOR);

        _advanced_item = new MenuItem(_toolbar_menu, SWT.NONE);
        _advanced_item.setText(TextFactory.getText("StartPlaybackAction.config"));
        _advanced_item.addSelectionListener(this);

        return _toolbar_menu;
    }


    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    public void widgetSelected(SelectionEvent e)
    {
        // Menu items are told apart by identity, using the source of the event.
        if ( e.getSource() == _replay_item )
        {
            // behave like the main menu item for this function
            run(getSelection());
        }
        else if ( e.getSource()==_advanced_item )
        {
            showOptionsDialog();
        }

    }

    //======================================
    // Variables

    private ThinkTimeGenerator _ttg;

}
