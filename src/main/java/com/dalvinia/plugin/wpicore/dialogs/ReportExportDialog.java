package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * <p><code>ReportExportDialog</code> wraps a minimal <code>TitleAreaDialog</code> needed to
 * capture the target export location for a report.  This dialog requires a
 * <code>CompoundReport</code> instance, representing an exportable report.</p>
 */
public class ReportExportDialog extends TitleAreaDialog implements SelectionListener
{

	/**
	 * Prepare a selected report for external export.  This dialog will capture the export 
	 * location for this report and record it using the SystemProperties interface.  Depending
	 * on the selected option, the report is written to the selected folder, to a new folder
	 * inside of it, or to a zip file inside of it.
	 * 
	 * @param shell the parent shell for this dialog.
	 * @param report the report being exported.
	 */
    public ReportExportDialog(Shell shell, final CompoundReport report)
    {
        super(shell);
		_report = report;
    }
	
    /**
     * <p>Creates the top level content for the <code>ReportExportDialog</code>.  The task
     * of this method is to set the title and a message naming the
     * <code>CompoundReport</code> being exported.</p>
     */
    protected Control createContents(final Composite parent)
    {
        Control c = super.createContents(parent);
        setTitle(TextFactory.getText("Export_Report"));
        setMessage(TextFactory.getText("ReportExportDialog.message", new Object[] { _report.getName() }), IMessageProvider.INFORMATION);
        return c;
    }
    
	/**
	 * <p>Creates the dialog area and returns the control for it.  This layout uses a single column layout
	 * with a preferred header to provide the location selection user action</p>
	 * 
	 * @param parent the top level composite for this dialog
	 * @return the top level dialog area
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite top_area = (Composite) super.createDialogArea(parent);
		
		// map the border layout
		Composite border_layout = new Composite(top_area, SWT.NONE);
		border_layout.setLayout(new BorderLayout());
        
        // map the virtual body
        Composite sub_panel = new Composite(border_layout, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
        layout.marginWidth = 20;
		sub_panel.setLayout(layout);
        
        // map the text panel to headline the container
        Composite options_panel = new Composite(sub_panel, SWT.NONE);
        options_panel.setLayout(new GridLayout(2, false));
        options_panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        Label label = new Label(options_panel, SWT.NONE);
        label.setText(TextFactory.getText("Select_the_destination_folder:"));
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        _selected_folder = new ValidatedText(options_panel, SWT.BORDER);
        // Not editable, so only the Choose Folder button changes the location, and the text stays
        // in step with _folder.
        _selected_folder.setEditable(false);
        _selected_folder.setPreferredWidth(40);
        // An empty stored location means none was saved. _folder then stays null, and OK does
        // nothing until a folder is chosen.
        String old_location = SystemProperties.getInstance().getExportReportLocation();
        if (!old_location.equals(""))
        {
        	_folder = new File(old_location);
        }
        _selected_folder.setText(old_location);
        _selected_folder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
       
        _dest = new Button(options_panel, SWT.PUSH);
        _dest.setText(TextFactory.getText("Choose_Folder..."));
        _dest.addSelectionListener(this);
        _dest.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        Composite grp = new Composite(options_panel, SWT.NONE);
        // Spans both columns of the options panel and three rows.
        grp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 3));
        grp.setLayout(new GridLayout(2, false));
        
        Button write_to = new Button(grp, SWT.RADIO);
        write_to.setText(TextFactory.getText("ReportExportDialog.write_to"));
        write_to.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
        // The stored target type selects the radio: 1 writes into the folder, 2 creates a new
        // folder, 3 creates a zip. Any other value leaves all three unselected, and okPressed then
        // writes into the folder.
        write_to.setSelection(SystemProperties.getInstance().getReportExportTargetType() == 1);
        
        _new_folder = new Button(grp, SWT.RADIO);
        _new_folder.setText(TextFactory.getText("ReportExportDialog.create_new"));
        _new_folder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
        _new_folder.setSelection(SystemProperties.getInstance().getReportExportTargetType() == 2);
        
        _new_folder_name = new Text(grp, SWT.BORDER);
        _new_folder_name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        _new_folder_name.setText(FileUtilities.suggestFileName(_report.getName()));
        
        _zip_file = new Button(grp, SWT.RADIO);
        _zip_file.setText(TextFactory.getText("ReportExportDialog.create_zip"));
        _zip_file.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
        _zip_file.setSelection(SystemProperties.getInstance().getReportExportTargetType() == 3);
        
        _zip_name = new Text(grp, SWT.BORDER);
        _zip_name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        _zip_name.setText(FileUtilities.suggestFileName(_report.getName()) + ".zip");
        
        sub_panel.layout();
        return top_area;
    }
    
    /**
     * This dialog poses no specific handling of the close function.
     */
    public boolean close()
    {
        return super.close();
    }
    
    /**
     * Returns an empty string.
     */
    public String getTitle()
    {
        return "";
    }

	/**
	 * Override the default implementation of this <code>Dialog</code> method in order to build the export
	 * configuration from the selected options, confirm the use of an existing destination and start the export.
	 */
    protected void okPressed()
    {
    	
    	// With no folder chosen, the OK press is ignored and the dialog stays open.
    	if (_folder != null)
    	{
    		ReportExportConfig export_config = new ReportExportConfig(_report);
    		
    		if (_new_folder.getSelection())
    		{
    			export_config._name = _new_folder_name.getText();
    			export_config._destination = new File(_folder, export_config._name);
    		}
    		else if (_zip_file.getSelection())
    		{
    			String zipname = _zip_name.getText();
    			export_config._destination = new File(_folder, zipname);
    			
    			// The report name is the text before the first dot, so "daily.v2.zip" gives
    			// "daily". A name without a dot is used as it is.
    			if (zipname.contains("."))
    			{
    				export_config._name = zipname.substring(0, zipname.indexOf("."));
    			}
    			else
    			{
    				export_config._name = zipname;
    			}

    			export_config._zip = true;
    		}
    		else
    		{
    			// Writing directly into the folder uses the folder's own name as the report name.
    			export_config._name = _folder.getName();
    			export_config._destination = _folder;
    		}

    		boolean ready = true;

    		// Any existing destination, folder or zip, needs overwrite confirmation. Declining
    		// leaves the dialog open with nothing saved.
    		if (export_config._destination.exists())
    		{
    			ready = false;
    			
				FileExistsDialog overwrite_dialog = 
					new FileExistsDialog(getShell(), export_config._destination.getAbsolutePath());

				if (overwrite_dialog.open() == OK)
				{
					ready = true;
				}
			}
			else if (!export_config._zip)
			{
				// check to see if the directory exists
				if(export_config._destination.exists() || export_config._destination.mkdir())
				{
		            // check to see if the folder contains any files
                    File[] files = export_config._destination.listFiles();
                    if (files.length > 0)
                    {
                        ready = false;
                        
                        // ask the user whether to export into the folder that is not empty
                        FolderNotEmptyDialog error_dialog = 
                            new FolderNotEmptyDialog(getShell(), export_config._destination.getAbsolutePath());
                        if(error_dialog.open() == OK)
                            ready = true;
                    }
				}
				else
				{
					
					// The directory could not be created.  Show a detailed error dialog and return.
		            DetailedError error = new DetailedError(TextFactory.getText("Error_Creating_Folder"),
		            		TextFactory.getText("Error_Creating_Folder"),      	
		            		TextFactory.getText("Unable_to_create_the_folder", 
		            		new Object[] {export_config._destination.getAbsolutePath()}),
		            		TextFactory.getText("export-error.message", 
		            				new Object[] {_report.getName(), export_config._destination.getAbsolutePath()}),
		            		new String[] 
		            		{
		            		TextFactory.getText("export-error.solution1"),
		            		TextFactory.getText("export-error-solution2")
		            		});
		            
					(new DetailedErrorDialog(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(), error)).open();
		            
					// Returns with the dialog still open and no settings saved.
					return;
				}
			}
			// The target type and folder are saved only when the export actually starts.
			if (ready)
			{
				
				if (_new_folder.getSelection())
				{
					SystemProperties.getInstance().setReportExportTargetType(2);
				}
				else if (_zip_file.getSelection())
				{
					SystemProperties.getInstance().setReportExportTargetType(3);
				}
				else
				{
					SystemProperties.getInstance().setReportExportTargetType(1);
				}
		

				// The chosen parent folder is stored, not the destination, so the next export
				// starts from the same place.
				SystemProperties.getInstance().setExportReportLocation(_folder.getAbsolutePath());
				exportReport(export_config);      
				setReturnCode(OK);
				close();
			}
		}
    }

    /**
     * Schedules the report export job.
     * 
     * @param export_config the initialized <code>ReportExportConfig</code> instance, ready for use in exporting
     * html pages from the <code>CompoundReport</code> controlled by this instance of <code>ReportExportDialog</code>.
     */
    private void exportReport(ReportExportConfig export_config)
    {
    	// setUser(true) marks this as a user job, so Eclipse shows its progress. The export runs
    	// after this method returns, and the dialog closes without waiting for it.
    	ReportExportJob export_job = new ReportExportJob(export_config, getShell());
    	export_job.setUser(true);
    	export_job.schedule();
    }

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// ignore default selection
	}

	/**
	 * This method will be called when the choose folder button is pressed.  It lets the user pick the
	 * destination folder.  Events from any other source are ignored.
	 * 
	 * @param e the <code>SelectionEvent</code> received from the UI layer and dispatched to this method.
	 */
	public void widgetSelected(SelectionEvent e)
	{
        if (e.getSource() == _dest)
        {
        	DirectoryDialog folder_dialog = new DirectoryDialog(getShell(), SWT.SAVE);
        	folder_dialog.setText(TextFactory.getText("Select_the_destination_folder:"));
        	folder_dialog.setFilterPath(_selected_folder.getText());
        	String selected_location = folder_dialog.open();
        	// The directory dialog returns null when cancelled. The previous folder and text are
        	// then kept.
        	if (selected_location != null && !selected_location.equals(""))
        	{
        		_folder = new File(selected_location);
        		_selected_folder.setText(selected_location);
        	}
        }
	}
	
	private CompoundReport _report;
    private Button _dest;
    private File _folder;
    private ValidatedText _selected_folder;
    private Button _new_folder;
    private Button _zip_file;
    private Text _new_folder_name;
    private Text _zip_name;
}
