/*
 * Replays a testcase several times through a MultipleReplayController while a monitor dialog shows
 * progress. The constructor only stores its arguments. execute builds the controller, hands a
 * non-blocking monitor dialog to AsyncUpdater, then starts the controller. The command cannot be
 * undone and claims no referenced object.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.widgets.Shell;

public class StartMultipleReplayCommand 
    extends Command
{
    //======================================
    // Methods

    public StartMultipleReplayCommand( Repository repository, HTTPTestCase httptc, boolean exhaust_datasets, final Shell shell)
    {
        super(StartMultipleReplayCommand.class.getName(), Replayer.class);
        _repository = repository;
        _testcase = httptc;
        _exhaust_datasets = exhaust_datasets;
        _shell = shell;
    }

    public void execute() throws Exception
    {
        MultipleReplayController mrc = new MultipleReplayController(_repository,_testcase,_exhaust_datasets);
        // create the monitor dialog
        MultipleReplayMonitorDialog mrmd = new MultipleReplayMonitorDialog(_shell,mrc);
        // do not block now
        mrmd.setBlockOnOpen(false);
        // With blocking turned off, opening the dialog returns at once, so execute goes on to
        // start the controller instead of waiting for the dialog to close.
        AsyncUpdater.getInstance().openDialog(mrmd);
        
        // do not block on anybody
        mrc.start();
    }


    public boolean canUndo()
    {
        return false;
    }


    protected void doUndo()
    {
        // nothing to do 
    }


    public boolean referencesObject(Object obj)
    {
        return false;
    }

    public String getName()
    {
        // The cast requires the repository to be a WptRepository; any other Repository type throws
        // ClassCastException here.
        return TextFactory.getText("StartMultipleReplay.name",new Object[]{((WptRepository)_repository).getShortName()});
    }


    //======================================
    // Variables

    private Repository _repository;
    private HTTPTestCase _testcase;
    /**
     * Passed unchanged to the MultipleReplayController when execute runs.
     */
    private boolean _exhaust_datasets;
    private Shell _shell;
}
