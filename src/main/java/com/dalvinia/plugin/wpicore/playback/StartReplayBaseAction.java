package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.ExtractorFailedErrorDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

/**
 * Base for actions that start a new replay of the selected testcase
 * or resume a paused one.
 * Subclasses decide how the replayer is started or resumed.
 */
public abstract class StartReplayBaseAction
    extends AppStateAction 
    implements ReplayerListener
{

    //======================================
    // Methods
    

    /**
     * This is called by the IDE when the replay action is run.
     */
    public void run(IAction action)
    {
        // Both entry points use the current selection, not the selection of the action.
        run(getSelection());
    }

    public void run() {
        run(getSelection());
    }

    public void run(ISelection selection)
    {
        AppState state = getState();
        
        // Paused or thinking replays always resume. A running replay resumes only if the subclass
        // allows it. In these states the selection is ignored.
        if ( state.equals(AppState.REPLAYING_THINKING)
                || state.equals(AppState.REPLAYING_PAUSED)
                || (state.equals(AppState.REPLAYING) && isEnabledWhilePlaying())
              )
        {
            resumeReplay();
            return; // the rest of this is already set up
        }
        else 
        {
            if ( selection instanceof iTestcaseSelection ) 
            {
                iTestcaseSelection tcs = (iTestcaseSelection) selection;
                // The root testcase is replayed here, while checkState enables the action based on
                // getTestcase.
                HTTPTestCase testcase = tcs.getRootTestcase(); // this is the top-level testcase (list based)
                Repository repository = tcs.getRepository();

                // if the testcase supports dynamic content,
                // the application mode must allow it,
                // so offer an upgrade
                if ( testcase != null && testcase.getDynamicContentSupport() ) {
                    boolean okay = ApplicationMode.getInstance().requestDemo(testcase);
                    if ( ! okay )
                        return; // cancel hit
                }

                if ( testcase==null )
                {
                    Debug.log.out("StartReplayBaseAction.run() - null testcase in selection: "+selection);
                    MessageDialog.openError(getWindow().getShell(),
                            TextFactory.getText("StartReplayBaseAction.no_selection.title"),
                            TextFactory.getText("StartReplayBaseAction.no_selection.message"));
                    return;
                }

                // If the editor fails to open, this is only logged and the replay still proceeds.
                try {
                    // This will work doing a replay regardless whether
                    // a testcase has been previously opened in an
                    // editor.
                    EditorManager.getInstance().openWPEditor(repository,testcase);
                } catch (PartInitException pie) {
                    Debug.log.out("StartReplayBaseAction.run() - unable to open editor",pie);
                }
                
                // make sure this is safe to replay!
                if ( ! ReplayStatusCheck.validToReplay(testcase,repository) ) {
                    return;
                }
                
                // have interest now: the action that starts the replay tells of its end
                Replayer.getInstance().addReplayerListener(this);
                startReplay(repository,testcase);
            }
            else {
                Debug.log.out("StartReplayBaseAction.run() - Replay selected, but should not have been enabled due to selection type: "+selection);
                // Do not start the replay, but tell the user.
                MessageDialog.openError(getWindow().getShell(),
                        TextFactory.getText("StartReplayBaseAction.no_selection.title"),
                        TextFactory.getText("StartReplayBaseAction.no_selection.message"));
            }
        }
    }

    /**
     * Start the replayer, showing an error if the replay could not be prepared.
     * 
     * @return true if the replay was started.
     */
    protected boolean play()
    {
        // Only IOException is reported to the user. Other exceptions from play propagate to the
        // caller.
        boolean started = false;
        try {
            Replayer.getInstance().play();
            started = true;
        } catch (IOException e) {
            MessageDialog.openError(getWindow().getShell(),
                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error_title"),
                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error",
                    new Object[]{e.getLocalizedMessage()}));
        }
        return started;
    }

    /**
     * Cause the current replay to continue. This is called if the 
     * replay is paused, thinking, or running while this action is enabled.
     */
    abstract protected void resumeReplay();

    /**
     * Cause a new replay to start.
     * 
     * @param testcase the testcase to replay, which has
     *  already been opened in an editor
     */
    abstract protected void startReplay(Repository repository, HTTPTestCase testcase);
    
    /**
     * Override in subclass if the replay control should be enabled
     * while replay is running.
     * By default, it is not.
     * 
     * @return true if it should be, false otherwise.
     */
    protected boolean isEnabledWhilePlaying()
    {
        return false;
    }

    public void checkState(AppState state, ISelection selection)
    {
        IAction action = getAction();
        if ( action == null )
            return;
        if ( _debug_progress )
        {
            Debug.log.out("StartReplayBaseAction.checkState: state = "+state);
            Debug.log.out("   selection = "+((Object) selection).getClass());
            Debug.log.out("    "+selection);
            Debug.log.out("   action = "+action.getText()+" enabled = "+action.isEnabled());
        }

        boolean selection_ok;
        // A read-only repository disables the action in every state, including a paused replay.
        if ( _readOnlyRepo )
        {
            action.setEnabled(false);
        }
        else if ( state.equals(AppState.REPLAYING_PAUSED) 
                || state.equals(AppState.REPLAYING_THINKING) )
        {
            action.setEnabled(true); 
            // this permits the replay to continue
        }
        else if ( state.equals(AppState.REPLAYING) && isEnabledWhilePlaying() )
        {
            action.setEnabled(true);
        }
        else if ( selection instanceof iTestcaseSelection )
        {
            iTestcaseSelection tcs = (iTestcaseSelection) selection;
            HTTPTestCase testcase = tcs.getTestcase();
            
            // A new replay needs an idle state, a testcase and at least one composite element.
            selection_ok = AppState.IDLE.equals(state) && testcase != null && testcase.getCompositeSize() > 0;
            // Selections other than TestcaseSelection must come from the WP editor, judged by
            // comparing its id string.
            if ( ! ( selection instanceof TestcaseSelection ) )
            {
                // Other selections only enable the Replay action
                // if they come from the wpi editor.
                selection_ok = selection_ok && "com.dalvinia.plugin.wpicore.editor.WPEditor".equals(tcs.getSource());
            }
            action.setEnabled(selection_ok);
        }
        else 
        {
            action.setEnabled(false);
        }

        if ( _debug_progress )
            Debug.log.out("   action = "+action+" enabled = "+action.isEnabled());
    }
    
    // Unused methods from ReplayerListener
    public void replayStarted() {}
    public void replayPaused() {}
    public void isThinking(boolean thinking) {}
    public void pageCompleted(int page_no) {}
    public void aboutToStartReplay() {}
    
    
    /**
     * The replayer sends a single replayStopped() message
     * to the listener (this class). From it, we can read everything
     * required.
     * If there are no errors, success.
     * If there are errors, show error details and, if configured,
     * the replay errors view.
     */
    public void replayStopped()
    {
        // The listener is removed at once, so each run that registered it gets this report only
        // once.
        Replayer replayer = Replayer.getInstance();
        replayer.removeReplayerListener(this);

        final LoadtestResult result = replayer.getResult();
        HTTPTestCaseReplay replay = replayer.getReplay();
        
        List<Error> errors = result.getErrors();

        // See if there's anything too serious.
        // The last such error is displayed in detail.
        Error abort_error = checkForAbortError(errors);
        if ( abort_error != null ) {
            DetailedError detailed_error = DetailedErrorFactory.createDetailedReplayError(abort_error);
            if ( detailed_error != null ) {
                Shell shell = getWindow().getShell();
                final DetailedErrorDialog dialog;
                // for an extractor error, show the related transaction along with the error.
                // Otherwise, just display a very simple shell.
                if ( abort_error instanceof ExtractionError ) {
                    // Extraction errors get a selection so the dialog can show the related
                    // transaction.
                    ErrorSelection selection = createSelection((ExtractionError)abort_error,result,replay,replayer.getRepository());
                    dialog = new ExtractorFailedErrorDialog(shell, detailed_error, selection);
                } else {
                    dialog = new DetailedErrorDialog(shell,detailed_error);
                }
                AsyncUpdater.getInstance().openDialog(dialog);
                // After the abort dialog, neither the error view nor the summary dialog is shown.
                return;
            }
        }
        
        ReplayErrorDialog dialog;
        if ( ! errors.isEmpty() ) {
            if ( SystemProperties.getInstance().showErrorViewAfterReplay() )
                AsyncUpdater.getInstance().showReplayErrors(replay);
            
            // a comparison may not be available for any error.
            CompareEditorInput cei = null;
            dialog = null;
            // Only the first PlaybackError that yields a comparison is used. The dialog still
            // reports the total number of errors.
            for (Error e : errors) {
                if ( e instanceof PlaybackError ) {
                    cei = TransactionCompareRegistry.createEmbeddedComparison(createSelection((PlaybackError)e, result, replay, replayer.getRepository()));
                    if ( cei != null ) {
                        dialog = new ReplayErrorDialogWithComparison(getWindow().getShell(),errors.size(),replay,cei);
                        break;
                    }
                }
            }
            if ( dialog == null ) {
                // no comparisons available
                dialog = new ReplayErrorDialog(getWindow().getShell(),errors.size(),replay);
            }
            AsyncUpdater.getInstance().openDialog(dialog);
        } else {
            // post that everything was successful to the user
            AsyncUpdater.getInstance().openDialog(new ReplaySuccessDialog(getWindow()));
        }

    }
    /**
     * Create a selection suitable for use in a comparison of
     * original transaction and error transaction for a
     * PlaybackError.
     * 
     * @return a selection of the error alone if source or target are not available.
     */
    static private ErrorSelection createSelection(PlaybackError pe, LoadtestResult result, HTTPTestCaseReplay replay, Repository repository)
    {
        
        // This falls back to a selection of the error alone when the original transaction or its
        // replayed counterpart cannot be found.
        HttpTransaction source, target;
        
        source = result.findTransaction(pe.getMetricSetId());
        if ( source == null ) {
            Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not identified in recording?");
        } else {
            // The replayed transaction is matched to the recorded one by test id.
            target = replay.getTestcase().findTransactionByTestId(source.getTestId());
            if ( target == null ) {
                Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not found in replay?");
            } else {
                return new ReplayErrorSelection(pe.getDescription(),repository,replay,target,null);
            }
        }

        // just the error
        return new PlaybackErrorSelection(repository,result,null/*no defaultTrxDetail*/,pe);
        
    }
    
    /**
     * Get the web page that contains the specified transaction.
     * 
     * @return null if not part of a page, which ordinarily should never happen.
     */
    static private WebPage getContainingPage(HttpTransaction hxn, HTTPTestCase testcase) {
        // A negative index means the transaction is not in any page.
        int containing_page_idx = testcase.findContainingPageIndex(hxn);
        if ( containing_page_idx < 0 )
            return null;
        
        return testcase.getPage(containing_page_idx);
    }
    
    /**
     * @return true if the specified hxn is the page transaction of the WebPage that contains it.
     */
    static private boolean isPageTransaction(HttpTransaction hxn, HTTPTestCase testcase) {
        WebPage wp = getContainingPage(hxn,testcase);
        // The page transaction is matched by identity, not equals.
        if ( wp != null && wp.getPageTransaction() == hxn )
            return true;
        return false;
    }
    
    /**
     * Returns the last error that should abort the replay (out of data, software or extraction),
     * or null if there is none.
     */
    private Error checkForAbortError(List<Error> errors) {
        // The list is walked from the end, so the last matching error wins. An empty list returns
        // null.
        ListIterator<Error> iter = errors.listIterator(errors.size());
        while ( iter.hasPrevious() ) {
            Error error = iter.previous();
            if ( (Object) error instanceof VUOutOfDataError )
                return error;
            else if ( (Object) error instanceof SoftwareError )
                return error;
            else if ( error instanceof ExtractionError ) {
                return error;
            }
        }
        return null;
    }
    
    //======================================
    // Variables
    
    public static boolean _debug_progress = DebugProperties.getDebugState("StartReplayBaseAction.progress");


}
