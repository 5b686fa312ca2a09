/*
 * Adds a compatibility chart below the text page's primary control, placed in the page container's
 * one-column grid; the chart is created with the page and returned by getProCompatibilityChart.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.dalvinia.plugin.wpicore.wizards.composite.ProCompatibilityChart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class PlainTextWizardPageWithCompatibilityChart extends PlainTextWizardPage{
	
	private final ProCompatibilityChart _compatibility_chart = new ProCompatibilityChart();

	public PlainTextWizardPageWithCompatibilityChart(final String title, final FormToolkitCreator toolkit_creator){
		super(title,toolkit_creator);
	}
	
	@Override
	public void createControl(final Composite parent){
		
		super.createControl(parent);
		final Composite wizard_page = (Composite) getControl();
		// SWT.END keeps the chart at the bottom of its row while the text fills the rest.
		_compatibility_chart.createControl(wizard_page,SWT.NULL).setLayoutData(new GridData(SWT.FILL,SWT.END,true,false));
	}
	
	public ProCompatibilityChart getProCompatibilityChart(){
		return _compatibility_chart;
	}
}
