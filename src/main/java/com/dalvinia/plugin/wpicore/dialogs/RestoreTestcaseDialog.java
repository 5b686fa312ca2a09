/*
 * An error-styled dialog reports that a testcase is missing. On OK, it adds the given testcase
 * back into the given repository under a name chosen against every existing testcase name. The
 * constructor rejects a null testcase or repository up front, because createContents and okPressed
 * both dereference them. Debug logging of the create, close and OK steps is controlled by
 * _debug_progress.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RestoreTestcaseDialog
       extends TitleAreaDialog
{
	/**
	 * Read once when the class loads, from the debug property of the same name.
	 */
	public static boolean         _debug_progress = DebugProperties.getDebugState("RestoreTestcaseDialog.progress");
	
	/** Testcase to be restored */
	private HTTPTestCase          _testcase;
	
	/** Target for restored data */
	private Repository            _repository;
	
	public RestoreTestcaseDialog(
		Shell				parent, 
		HTTPTestCase		tc,
		Repository			repository
	)
	{
		super(parent);
		
		// Checked here so a missing argument fails at construction, not later while the dialog is
		// being drawn or confirmed.
		if (tc == null)
			throw new NullPointerException("tc");
		_testcase = tc;
		
		if (repository == null)
			throw new NullPointerException("repo");
		_repository = repository;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Control						result = super.createContents(parent);
		
		// Set the title
		setTitle(TextFactory.getText("Testcase_Missing"));
		
		// Set the message
		setMessage(TextFactory.getText("RestoreTestcase.message", new Object[]{_testcase.getName()}), IMessageProvider.ERROR);
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		if (_debug_progress)
			Debug.log.out("RestoreTestcaseDialog.createDialogArea() -");
		
		// Create the contents area
		Composite contents	= (Composite) super.createDialogArea(parent);

		Composite		border_comp;
		
		// Use border layout to allow sizing
		border_comp = new Composite(contents, SWT.NONE);
		// The BorderLayout wrapper lets the inner grid composite take the available space when the
		// dialog is resized.
		border_comp.setLayout(new BorderLayout());
		
		Composite		composite = new Composite(border_comp, SWT.NONE);
		GridLayout		layout;
		layout = new GridLayout(1, false);
		// Twenty pixels of padding on each side of the warning text.
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		// Create the warning composite
		Composite		warning = new Composite(composite, SWT.NONE);
		warning.setLayout(new GridLayout(1, false));
		warning.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false));

		Label			lbl_warn_1 = new Label(warning, SWT.NONE);
		lbl_warn_1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		lbl_warn_1.setText(TextFactory.getText("RestoreTestcase.warning_text"));
		
		composite.layout();
		
		return contents;
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close()
	{
		if (_debug_progress)
			Debug.log.out("RestoreTestcaseDialog.close() -");
		
		return super.close();		
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#getTitle()
	 */
	public String getTitle()
	{
		return "";
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		if (_debug_progress)
			Debug.log.out("RestoreTestcaseDialog.okPressed() -");
		
		List<String>		all_names = new ArrayList<String>();
		
		// The repository's list is untyped and is cast twice; each element is read as an
		// HTTPTestCase, so an element of another type throws ClassCastException here.
		for (HTTPTestCase tc : (List<HTTPTestCase>) (List) _repository.getTestcaseList())
		{
			all_names.add(tc.getName());
		}

		String							unique_tc_name;
		
		// NameManager gets the current name together with every existing name, so the name it
		// returns is chosen against all testcases already in the repository.
		unique_tc_name = NameManager.getInstance().getItemName(_testcase.getName(), all_names);
		// The caller's testcase object is renamed in place before it is added, so the caller sees
		// the new name too.
		_testcase.setName(unique_tc_name);
		_repository.addTestcase(_testcase);
		
		// The dialog closes only after the testcase has been added.
		super.okPressed();
	}
}
