package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.plugin.wpicore.view.statistics.TestMetricChooser;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a panel where a user can choose which 
 * timers and/or measurements should be shown in the chart.
 */
public class ChartPanelConfigDialog extends Dialog {
    
    /**
     * Standard constructor
     * 
     * @param shell the parent shell.
     */
    public ChartPanelConfigDialog(Shell shell){
        super(shell);
    }
    
    /**
     * Creates the contents of the dialog.
     * 
     * @param parent the parent composite.
     * @return the new dialog area.
     */
    @Override
    protected Control createDialogArea(Composite parent){
        // The title and chooser are built only when the dialog opens, so the result and selection
        // must be set before then.
        getShell().setText(TextFactory.getText("Choose_metric..."));
        Composite panel = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, true, true);
        gridData.widthHint = 250;
        panel.setLayoutData(gridData);
        panel.setLayout(new FillLayout());
        _chooser = new TestMetricChooser(panel, true);
        _chooser.setTestStats(_result);
        // A selection set before the chooser existed is only stored by setSelection and is applied
        // here.
        if (_selection != null)
            _chooser.setSelection(_selection);
        return panel;
    }
    
    /**
     * Set the data for the panel to choose from
     * 
     * @param result the test result data
     */
    public void setTestResults(LoadtestResult result){
        _result = result;
    }
    
    /**
     * Set the selected values for the initial selection for the dialog.
     */
    public void setSelection(MetricSelection selection){
        _selection = selection;
        // Once the dialog is open, a new selection goes straight to the chooser as well.
        if (_chooser != null)
            _chooser.setSelection(selection);
    }
    
    /**
     * Marks the selection as accepted and keeps the chooser's selection
     */
    @Override
    protected void okPressed(){
        _accepted = true;
        // Read before super.okPressed(), which closes the dialog and disposes the chooser's
        // widgets.
        _selection = _chooser.getSelection();
        super.okPressed();
    }
    
    /**
     * Did the user hit the OK button and accept the selection?
     *  
     * @return true if the user hit OK, false otherwise
     */
    public boolean isAccepted(){
        return _accepted;
    }
    
    /**
     * Returns the metrics that were chosen by the user
     * 
     * @return the selected metrics
     */
    public MetricSelection getSelection(){
        return _selection;
    }
    
    /**
     * Stays false on cancel or close and is never reset, so a reused dialog keeps a true from an
     * earlier OK.
     */
    private boolean _accepted = false;
    private MetricSelection _selection;
    private TestMetricChooser _chooser;
    private LoadtestResult _result;
}
