/*
 * A dialog picks a destination file for exporting a load test result's statistics and then starts
 * the export. The last used path is read from SystemProperties to prefill the field, and it is
 * stored back when OK is confirmed. Pressing OK with no file does nothing, and an existing file
 * must be confirmed in FileExistsDialog. The export is posted with asyncExec and the dialog closes
 * right away, so an IOException is reported later in a DetailedErrorDialog parented to the active
 * workbench window.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.statistics.TestResultsExporter;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class StatisticsExportDialog
       extends TitleAreaDialog
       implements SelectionListener
{
	private LoadtestResult        _result;
	/**
	 * Set from the stored path or from the file dialog; while null, OK is ignored and the dialog
	 * stays open.
	 */
	private File                  _file;
	private ValidatedText         _text;
	private Button                _dest;

	
	public StatisticsExportDialog
	(
		Shell       parent,
		LoadtestResult result
	)
	{
		super(parent);
		
		_result = result;
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Control							result;
		
		result = super.createContents(parent);
		
		setTitle(TextFactory.getText("Export_Metrics"));

		String							msg;
		
		msg = TextFactory.getText("StatisticsExportDialog.message", new Object[]{_result.getName()});
		setMessage(msg, IMessageProvider.INFORMATION);
		
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// Create a contents area for the dialog
		Composite            content = (Composite) super.createDialogArea(parent);
		
		// Use border layout to allow sizing
		Composite		border_comp = new Composite(content, SWT.NONE);
		border_comp.setLayout(new BorderLayout());
		
		// Create the destination UI
		Composite					composite = new Composite(border_comp, SWT.NONE);
		GridLayout					layout;
		layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
        Composite					dest = new Composite(composite, SWT.NONE);
		GridLayout					dest_lay;
        dest_lay = new GridLayout(2, false);
		dest.setLayout(dest_lay);
        dest.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false));
        
        Label						label = new Label(dest, SWT.NONE);
        String						prompt = TextFactory.getText("Select_the_destination_file:");
        label.setText(prompt);
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        _text = new ValidatedText(dest, SWT.BORDER);
        // Not editable, so the path changes only through the Choose File button.
        _text.setEditable(false);
        _text.setPreferredWidth(40);
        String             sel = SystemProperties.getInstance().getExportStatFile();
        // An empty stored path leaves _file null; the empty text is still shown.
        if (!sel.equals(""))
        	_file = new File(sel);
        _text.setText(sel);
        _text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        
        _dest = new Button(dest, SWT.PUSH);
        String title = TextFactory.getText("Choose_File...");
        _dest.setText(title);
        _dest.addSelectionListener(this);
        _dest.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		composite.layout();
		
		return content;
	}

	@Override
	public boolean close()
	{
		return super.close();
	}
	
	public String getTitle()
	{
		return "";
	}

	@Override
	protected void okPressed()
	{
		// Starts true and is cleared only when the file exists and the user does not confirm the
		// overwrite.
		boolean  	ok = true;
		if (_file != null)
		{
			// check if file exists
			if (_file.exists())
			{
				ok = false;
				
				// dialog to warn overwrite
				FileExistsDialog   dialog = new FileExistsDialog(getShell(), _file.getAbsolutePath());
				// For example, if the file already exists and the user cancels the overwrite
				// prompt, ok stays false, nothing is exported and this dialog stays open.
				if (dialog.open() == Window.OK)
					ok = true;
			}
			
			if (ok)
			{
				// The path is stored before the export runs, so it is remembered even if the
				// export later fails.
				SystemProperties.getInstance().setExportStatFile(_file.getAbsolutePath());
				
				// The runnable runs on the display thread after okPressed returns and the dialog
				// has closed; the export then runs on that thread.
				getShell().getDisplay().asyncExec(
					new Runnable() {
						public void run() {
							// _file and _result are read when the runnable runs, through the
							// dialog instance, which is already closed by then.
							TestResultsExporter   exp = new TestResultsExporter(_result, _file);
							
							try {
								exp.export();
							}
							catch (final IOException e) {
								DetailedError			err;
								String					title;
								String					message;
								String					causes;
								
								title   = TextFactory.getText("Error_Saving_File");
								message = TextFactory.getText("Error_Saving_File");
								causes  = TextFactory.getText("An_error_occurred_saving_file", 
										new Object[]{_file.getAbsolutePath()});
			
								String        msg1 = TextFactory.getText("export-error.message",
										new Object[]{_result.getName(), _file.getAbsolutePath()});
								String        sol1 = TextFactory.getText("export-error.solution1");
								String        sol2 = TextFactory.getText("export-error-solution2");
					
								err = new DetailedError(title, message, causes, msg1, new String[]{sol1, sol2});
								
								// display error
								DetailedErrorDialog    dialog = 
									new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										err);
								
								dialog.open();
							}
						}
					}
				);
				
				
				// Sets the OK return code and closes directly, without calling super.okPressed().
				setReturnCode(Dialog.OK);	
				
				close();		
			}
		}
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		if (event.getSource() == _dest)
		{				
			FileDialog      dialog;
			String          path;
			String          sel;
			String          prompt;
			
			prompt = TextFactory.getText("Select_the_destination_file:");
			dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setText(prompt);
			// Lists CSV and XLS files first, with an all-files choice for other names.
			dialog.setFilterExtensions(new String[] { "*.csv", "*.xls", "*.*" }); 
			
			path = dialog.open();
			
			// A cancelled or empty selection keeps the previous file and text.
			if (path != null && !path.equals(""))
			{
				sel = path;
				_file = new File(sel);
				_text.setText(sel);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(
		SelectionEvent event
	)
	{
	}
}
