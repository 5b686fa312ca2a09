package com.dalvinia.plugin.wpicore.wizards.validators;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;
import com.dalvinia.net.http.validator.global.RuleConflictCollector;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Page listing validation rules and any conflicts found among them. The content is not built in
 * createControl(); analyzeAndDisplay() builds and rebuilds it under the fixed top control.
 */
public class ValidationRuleSelectionPage extends WizardPage 
{

	public ValidationRuleSelectionPage()
	{
		super(NAME, TextFactory.getText("ValidationRuleSelectionPage.title"), null);
	}
	
	@Override
	public void createControl(Composite parent) 
	{
		// Empty container whose single child is replaced on each analysis.
		Composite new_control = new Composite(parent, SWT.NONE);
		new_control.setLayout(new FillLayout());

		// A wizard is not allowed a null control.  It will generate NPE's in UI codes.
		setControl(new_control);
	}

	/**
	 * Reuses the existing section by reparenting it. Where setParent() returns false, the section
	 * is disposed and rebuilt. The table handler is created only once, so the loaded rules and
	 * their enabled states survive a rebuild.
	 */
	private void createRulesSection(Composite ui_parent)
	{
		// first try and reuse.
		if (_rules_section != null)
		{
			if (!_rules_section.setParent(ui_parent))
			{
				_rules_section.dispose();
				_rules_section = null;
			}
		}
		
		
		if (_rules_section == null)
		{
			_rules_section = new Section(ui_parent, ExpandableComposite.EXPANDED);
			_rules_section.setText(TextFactory.getText("ValidationRuleSelectionPage.rules_title"));
	
			if (_table_handler == null)
			{
				_table_handler = new ValidationRuleTableHandler(PlatformUI.getWorkbench(), _reanalyzer);
	
				try 
				{
					// A load failure only sets the page error. The handler is kept and the table
					// is still built from whatever the list holds.
					_table_handler._validators.loadFromFile();
				} 
				catch (Exception x) 
				{
					_load_error_msg = _table_handler.getFileLoadFailureMessage(x);
					setErrorMessage(_load_error_msg);
				}
			}
	
			IMessageProvider message = new SimpleMessageProvider(TextFactory.getText("ValidationRuleSelectionPage.message", new Object[] {((ValidationWizard)getWizard())._testcase.getName()}), IMessageProvider.NONE);
			Table table = _table_handler.createTable(_rules_section, this, message);
	
			_rules_section.setClient(table);
	
			// Fills the rows and checks the enabled rules.
			_table_handler.resetTable();
		}
		else
		{
			// _first reset_ parent so we don't get problems with layouts
			// (each control is allowed only one layout)
			_rules_section.setLayoutData(null);
		}
	}
	
	
	/**
	 * If the no-errors label is present, the layout is already rules-only and only the label goes.
	 * Otherwise a new BorderLayout child is built and the rules section is moved into it.
	 */
	private void showOnlyRulesSection()
	{
		Composite existing_control = (Composite) getControl();
		
		if (_no_errors_label != null)
		{
			_no_errors_label.dispose();
			_no_errors_label = null;
		}
		else
		{
			Composite old_child = _control_child;
			
			_control_child = new Composite(existing_control, SWT.NONE);
			_control_child.setLayout(new BorderLayout());
			
			createRulesSection(_control_child);
			_rules_section.setLayoutData(BorderLayout.CENTER);
			
			
			// The old child is disposed only after the section has been moved out of it; otherwise
			// the section would be disposed along with it.
			if (old_child != null)
				old_child.dispose();
		}

		existing_control.layout();
	}
	
	
	/**
	 * As in showOnlyRulesSection(), the section is moved into the new sash before the old child is
	 * disposed.
	 */
	private void showRulesAndConflicts(RuleConflictCollector conflicter)
	{
		Composite existing_control = (Composite) getControl();
		SashForm new_sash = new SashForm(existing_control, SWT.VERTICAL | SWT.SMOOTH);

		createRulesSection(new_sash);
		_control_child.dispose();
		_control_child = new_sash;

		
		Section conflict_section = new Section(new_sash, ExpandableComposite.EXPANDED);
		conflict_section.setText(TextFactory.getText("ValidationRuleSelectionPage.conflicts_found", new Object[] {Integer.valueOf(conflicter.getConflictCount())}));

		Composite contents = new Composite(conflict_section, SWT.NONE);
		contents.setLayout(new GridLayout());

		final Text text = new Text(contents, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		text.setText(conflicter.getConflictDescription());
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Button copy_button = new Button(contents, SWT.PUSH);
		copy_button.setText(TextFactory.getText("ValidationRuleSelectionPage.copy_conflicts"));
		copy_button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		copy_button.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				text.selectAll();
				text.copy();
			}
		});
		
		conflict_section.setClient(contents);
		
		// Splits the sash 2:3, giving the rules about 40% and the conflicts about 60% of the
		// height.
		new_sash.setWeights(new int[] {2, 3});

		existing_control.layout();
	}
	
	private void showNoErrorsLabel()
	{
		_no_errors_label = new Label(_control_child, SWT.LEFT);
		_no_errors_label.setText(TextFactory.getText("ValidationRuleSelectionPage.conflicts_none"));
		_no_errors_label.setLayoutData(BorderLayout.SOUTH);
		_control_child.layout();
	}
	
	
	/**
	 * This is called by the {@link ConflictReAnalyzer} to rebuild the UI and show the analysis results.
	 */
	void analyzeAndDisplay()
	{
		// Always drops back to the rules-only layout first, so the results of the previous
		// analysis are replaced rather than stacked.
		showOnlyRulesSection();
		
		RuleConflictCollector conflicts = performAnalysis();
		if (conflicts.getConflictCount() > 0)
			showRulesAndConflicts(conflicts);
		else
			showNoErrorsLabel();
	}
	
	
	private RuleConflictCollector performAnalysis()
	{
		final RuleConflictCollector conflicter = new RuleConflictCollector();
		String error_msg = _load_error_msg;
		
		try
		{
			// Runs forked with no cancel button. The analysis works on the handler's rule list and
			// fills the collector.
			getContainer().run(true, false, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) 
				{
					monitor.beginTask(TextFactory.getText("ValidationRuleSelectionPage.analyzing"), IProgressMonitor.UNKNOWN);
					ValidationWizard the_wizard = (ValidationWizard) getWizard();
					the_wizard.discoverValidators(_table_handler._validators, conflicter);
			        monitor.done();
				}
			});
		}
		catch(Exception x)
		{
			// Any failure is shown as the page error. On success, a rule load failure stays shown,
			// otherwise the null message clears an earlier error. The collector is returned either way, possibly holding only part of
			// the results.
			error_msg = x.toString();
		}
		
		this.setErrorMessage(error_msg);

		return conflicter;
	}
	
	
	
	// ----------------------
	//    Events
	// ----------------------
	
	class ConflictReAnalyzer implements Runnable, ICheckStateListener, IPageChangedListener
	{
		/**
		 * Reacts only when the intro page becomes selected. The listener then removes itself, so
		 * this fires once.
		 */
		public void pageChanged(PageChangedEvent event) 
		{
			if (event.getSelectedPage() != ((ValidationWizard) getWizard())._intro_page)
				return;
			
			// really can't analyze until table is constructed ... which can't occur until we're turned visible.
			PlatformUI.getWorkbench().getDisplay().asyncExec(this);

			// now clean up on isle 1.
			event.getPageChangeProvider().removePageChangedListener(this);
		}
		
		public void run()
		{
			// Results are shown before the intro page is marked complete.
			analyzeAndDisplay();
			
			// push _for sure_ to next page
			((ValidationWizard) getWizard())._intro_page.setPageComplete(true);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
		 */
		public void checkStateChanged(CheckStateChangedEvent event) 
		{
			// Every check toggle re-runs the full analysis over all rules.
			analyzeAndDisplay();
		}
		
	}
	

	
	// ------------------
	//    Data
	// ------------------

	private Section _rules_section = null;
	private Composite _control_child = null;
	private Label _no_errors_label = null;
	private String _load_error_msg = null;
	
	/**
	 * One instance serves as both the check-state listener given to the table handler and the
	 * page-change listener.
	 */
	final ConflictReAnalyzer _reanalyzer = new ConflictReAnalyzer();
	/* stored here - in the 'parent' page of the table - to reuse whenever the UI is closed and reopened --> and the table is partially created. */
	ValidationRuleTableHandler _table_handler;
	
	// name of this wizard page
	static final String NAME = "validatorSelection";
}
