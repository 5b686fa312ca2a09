/*
 * Shows a load test result in a LoadtestResultsPanel placed in the body composite that the base
 * editor hands over. When results arrive, a live test whose controller has not yet started
 * producing data shows a waiting message and registers this editor as a process listener.
 * Otherwise the panel is built at once. Each build runs on the display thread and replaces any
 * earlier panel. A process event that signals completion triggers the build and unregisters the
 * listener. The current result and its repository are exposed as the workbench selection.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;

public class LoadtestResultEditor extends BaseTestResultEditor implements LoadtestResultsPanelListener, iProcessListener{
    
    /**
     * Passed as the source id of every ResultsSelection this editor publishes.
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor";
    
    /**
     * Keeps the body and gives it a fill layout.
     */
    @Override
    protected void fillUserPanel(Composite body){
        _body = body;
        _body.setLayout(new FillLayout());
    }
    
    @Override
    public String getHelpContextId(){
        return "com.dalvinia.analyzer.help.loadtest_editor";
    }
    
    /**
     * Called when the results are available.  Once the results are available, display
     * the waiting message or the results.
     */
    @Override
    public void testresultsAvailable(LoadtestResult testresults){
        _result = testresults;
        
        LoadtestResultEditorInput input = (LoadtestResultEditorInput) getEditorInput();
        // Read again on each call, so the input's new-test flag decides between waiting and
        // building.
        _live_test = input.isNewTest();
        
        LoadtestController controller = LoadtestController.getInstance();
        // Waits only for a live test whose controller is neither RUNNING nor INITIALIZING with
        // progress above zero; e.g. INITIALIZING at 0% waits, INITIALIZING at 5% builds
        // immediately.
        if (_live_test
            && controller.getStatus() != LoadtestController.RUNNING
            && !(controller.getStatus() == LoadtestController.INITIALIZING && controller.getPercentageDone() > 0)){
            // Removed again in update once the build is triggered, and in dispose if the test
            // never finishes.
            controller.addListener(this);
            showErrorMessage(TextFactory.getText("LoadtestResultEditor.waiting"));
        }
        else{
            buildGUI();
        }
        
        // Published in both branches, so the result is selectable while the waiting message is
        // still shown.
        setSelection(new ResultsSelection(_result,
            RepositoryManager.getInstance().getRepository(((LoadtestResultEditorInput) getEditorInput()).getRepositoryName()),
            LoadtestResultEditor.ID));
    }
    
    private void buildGUI(){
        // SWT widgets may only be touched on the display thread, so panel work is queued there;
        // buildGUI returns before the panel exists.
        getSite().getShell().getDisplay().asyncExec(new Runnable(){
            
            @Override
            public void run(){
                // A rebuild, for example after editProperties, first unhooks and disposes the old
                // panel so only one panel and one listener registration remain.
                if (_results_panel != null){
                    _results_panel.removeLoadtestResultsPanelListener(LoadtestResultEditor.this);
                    _results_panel.setVisible(false);
                    _results_panel.dispose();
                    _body.layout(true);
                }
                // _result and _live_test are read when the runnable runs, not when buildGUI is
                // called; a live test that has completed is built as a finished one.
                _results_panel = new LoadtestResultsPanel(_body, _result, _live_test && !_result.isComplete());
                _results_panel.addLoadtestResultsPanelListener(LoadtestResultEditor.this);
                _body.layout(true);
                showContentPanel();
            }
        });
    }
    
    public void setTestResultName(String testresultName){
        ((LoadtestResultEditorInput) getEditorInput()).setTestResultName(testresultName);
        setPartName(testresultName);
    }
    
    /**
     * Show the Load Test report.
     */
    @Override
    public void showReport(){
        try{
            getEditorSite()
                .getPage()
                .openEditor(
                    new LoadTestReportEditorInput(getRepository().getFilePath(), getTestResult().getName()),
                    "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor");
        }
        catch(PartInitException e){
            Debug.log.out("LoadtestResultEditor.showReport()", e);
        }
    }
    
    @Override
    public void editProperties(){
        // Rebuilds only when the properties edit reports a change; the rebuild uses the current
        // _result.
        if (_results_panel.editProperties(getInput().getProperties())){
            // Something changed so refresh the UI
            buildGUI();
        }
    }
    
    @Override
    public void saveState(){
        // The panel is null until results arrive and the build has run, so there may be nothing to
        // save yet.
        if (_results_panel != null){
            _results_panel.saveSettings();
        }
    }
    
    @Override
    public ISelection getSelection(){
        // Null before testresultsAvailable and after dispose, and then no selection is offered.
        if (_result == null)
            return null;
        
        return new ResultsSelection(_result,
            RepositoryManager.getInstance().getRepository(((LoadtestResultEditorInput) getEditorInput()).getRepositoryName()),
            LoadtestResultEditor.ID);
    }
    
    @Override
    public void updateModifyItems(){
        if (_isModifiable){
            setTitleImage(WPImageCache.getInstance().getImage("loadtest.gif")); //$NON-NLS-1$
        }
        else{
            setTitleImage(WPImageCache.getInstance().getImage("loadtest-readonly.gif")); //$NON-NLS-1$
        }
    }
    
    @Override
    public void dispose(){
        LoadtestController.getInstance().removeListener(this);
        super.dispose();
        // Cleared after super.dispose, so later getSelection calls return null.
        _result = null;
    }
    
    public void update(ProcessEvent event){
        // Type 0 under 100% is ignored; type 0 at 100% falls through to the type 1 case, builds
        // the panel and stops listening; any other type is ignored.
        switch(event.getType()){
            case 0:
                if (event.getPercentFinished() < 100)
                    break;
                // fall through once progress has reached 100%
            case 1:
                buildGUI();
                LoadtestController.getInstance().removeListener(this);
                break;
            default:
                break;
        }
        
    }
    
    private LoadtestResult _result;
    private Composite _body;
    private LoadtestResultsPanel _results_panel;
    /**
     * The panel is built in live mode only when this is set and the result is not yet complete.
     */
    private boolean _live_test;
    
    public static final String SETTINGS = "editor.loadtestresult";
}
