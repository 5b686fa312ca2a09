/*
 * Abstract base for workbench preference pages that builds one shared two-column layout: a
 * full-width top label, a table with a vertical button column to its right, and a full-width
 * details group below. Subclasses fill these widgets through the getters, which return null until
 * createContents has run. performOk hands off to the subclass's okPressed and then always reports
 * success.
 */
package com.dalvinia.plugin.wpicore.prefs;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class WPPreferencePage
extends PreferencePage
implements IWorkbenchPreferencePage
{
	public Group details_area;
	private Composite button_column;
	public WPPreferencePage mySubclass;
	public WPPreferencePage wpprefPage;
	private Composite mainComposite;
	public Label topLabel;
	private Table _table;

	/**
	 * Read only when createContents builds the table, so a change made after that leaves the
	 * existing table unchanged.
	 */
	public int tableStyle = SWT.BORDER;


	/**
	 * Column count of the details group's GridLayout; with single-cell children, every eighth
	 * control starts a new row.
	 */
	public static final int DETAILS_COLUMNS = 7;  


	@Override
	protected Control
	createContents(Composite parent)
	{
		Font dialogFont = parent.getFont();

		mainComposite = new Composite(parent, SWT.NONE);
		if (dialogFont != null) {
			mainComposite.setFont(dialogFont);
		}

		mainComposite.setLayout( new GridLayout(2, false) );
		// Stores the page on its composite, so code holding only the widget can reach the page
		// through getData().
		mainComposite.setData(this);

		//----------------- Top Label Section -----------------
		topLabel =
			new Label(mainComposite, SWT.NONE);
		if (dialogFont != null) {
			topLabel.setFont(dialogFont);
		}
		topLabel.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER,
							 false, false, 2, 1));
	
		//----------------- Table -----------------
		_table = 
			new Table (mainComposite, tableStyle);

		// The table grabs extra space in both directions, while the button column grabs only
		// vertical space, so the table takes all spare width.
		_table.setLayoutData(new GridData(SWT.FILL,
									     SWT.FILL,
									     true, true, 1,	1));
		
		//----------------- Simple Button Column -----------------
		button_column =
			new Composite(mainComposite, SWT.NONE);
		button_column.setLayoutData(
				new GridData(SWT.FILL,
							 SWT.FILL,
							 false, true, 1,1));
		
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		// With fill set, every control in the vertical column is stretched to the width of the
		// widest one.
		rowLayout.fill = true;
		button_column.setLayout(rowLayout);
		
		//----------------- Details Section -----------------
		details_area =
			new Group(mainComposite, SWT.NONE);
		details_area.setLayout(new GridLayout(DETAILS_COLUMNS, false));		
		
		// The horizontal span of 2 stretches the details group under both the table and the button
		// column.
		GridData gridData = 
			new GridData(SWT.FILL,
						SWT.FILL, true, true, 2, 1);

		details_area.setLayoutData(gridData);

		return mainComposite;
	}

	public Group getDetailsArea() {
		return details_area;
	}

	public void setPage(WPPreferencePage page) {
		wpprefPage = page;
	}

	public abstract void okPressed();

	public Composite getMainComposite() {
		return mainComposite;
	}

	/**
	 * Returns null unless a subclass overrides it, so callers must handle null.
	 */
	public LabelProvider getLabelProvider() {
		return null;
	}


	@Override
	protected void
	performDefaults()
	{
		super.performDefaults();
	}

	@Override
	public boolean performOk()
	{
		// Returning true lets the dialog accept the change after the subclass has saved its state.
		okPressed();

		return true;
	}

	public void init(IWorkbench workbench)
	{return;}


	//----------------------------------------------
	//
	// Some convenient member methods
	//
	//----------------------------------------------

	public Table getTable() {
		return _table;
	}

	public Composite getButtonColumn() {
		return button_column;
	}
}
