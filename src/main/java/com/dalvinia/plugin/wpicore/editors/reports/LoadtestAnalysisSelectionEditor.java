/*
 * Builds a panel of checkboxes that chooses which duration and failure-rate analyses a load test
 * report runs. The panel is seeded from a LoadtestAnalysisSettings object, and saveSettings writes
 * it back to one. Two of the checkboxes each govern a row of sub-checkboxes: one row per
 * standard-deviation factor and one per detailed percentage. The panel listens to both of those
 * parents and enables each row only while its parent is checked. On save, a parent whose row has
 * nothing selected is stored as off, and settings.save() runs only when _editing_preferences is
 * true.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The constructor builds every widget, so all fields are set before any listener fires or
 * saveSettings is called.
 */
public class LoadtestAnalysisSelectionEditor extends Composite implements SelectionListener
{
	public LoadtestAnalysisSelectionEditor(Composite parent, LoadtestAnalysisSettings settings)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		Group group;
		Label label;
		{
			group = new Group(this, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			group.setText(TextFactory.getText("Duration_Goal"));
			// Two columns: full-width rows span both, while the factor and percentage rows put a
			// spacer in the first column as an indent and their checkbox grid in the second.
			group.setLayout(new GridLayout(2, false));

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("PerformanceAnalysisPage.duration_prompt"));
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));

			_maximum_duration = new Button(group, SWT.CHECK);
			_maximum_duration.setText(TextFactory.getText("Maximum_Duration"));
			_maximum_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_maximum_duration.setSelection(settings.isMaxDurationAnalysisEnabled());

			_average_duration = new Button(group, SWT.CHECK);
			_average_duration.setText(TextFactory.getText("Average_Duration"));
			_average_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_average_duration.setSelection(settings.isAvgDurationAnalysisEnabled());

			_average_wait_time = new Button(group, SWT.CHECK);
			_average_wait_time.setText(TextFactory.getText("Average_Wait_Time"));
			_average_wait_time.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_average_wait_time.setSelection(settings.isAvgWaitAnalysisEnabled());

			_average_plus_stddev = new Button(group, SWT.CHECK);
			_average_plus_stddev.setText(TextFactory.getText("PerformanceAnalysisPage.std_dev"));
			_average_plus_stddev.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			// Registered so toggling this box enables or disables the factor checkboxes; the
			// maximum, average and wait-time boxes have no listener because nothing depends on
			// them.
			_average_plus_stddev.addSelectionListener(this);
			_average_plus_stddev.setSelection(settings.isAvgPlusStdDevAnalysisEnabled());

			Spacer spacer = new Spacer(group, 10, 10);
			spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

			Composite comp = new Composite(group, SWT.NULL);
			comp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			comp.setLayout(new GridLayout(4, true));

			// Raw List of the stored factors; contains(factor) autoboxes the int to an Integer, so
			// a box starts checked only if the list holds an equal Integer.
			List stddev = settings.getStandardDeviationFactors();

			_stddev_factors = new ArrayList<Button>();
			// One checkbox per available factor, labelled with the plain integer so saveSettings
			// can turn the label back into the factor with Integer.parseInt.
			for( int factor: LoadtestAnalysisSettings.AVAILABLE_STDDEV_FACTORS )
			{
				Button fb = new Button(comp, SWT.CHECK);
				fb.setText(Integer.toString(factor));
				if( stddev.contains(factor) )
					fb.setSelection(true);
				_stddev_factors.add(fb);
			}

			_percent_duration = new Button(group, SWT.CHECK);
			_percent_duration.setText(TextFactory.getText("PerformanceAnalysisPage.detailed_durations"));
			_percent_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_percent_duration.addSelectionListener(this);
			_percent_duration.setSelection(settings.isPercentageDurationAnalysisEnabled());

			spacer = new Spacer(group, 10, 10);
			spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("PerformanceAnalysisPage.detailed_percentage"));
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

			spacer = new Spacer(group, 10, 10);
			spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

			comp = new Composite(group, SWT.NULL);
			comp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			comp.setLayout(new GridLayout(4, true));

			List perclist = settings.getDetailedDurationPercentages();

			_percentage_fields = new ArrayList<Button>();
			for( int pct: LoadtestAnalysisSettings.AVAILABLE_DETAILED_PERCENTAGES )
			{
				Button pf = new Button(comp, SWT.CHECK);
				// The stored percentage is in thousandths: pct/1000 makes a fraction, e.g. 500
				// becomes 0.5, which is then formatted as the label; saveSettings reverses this by
				// parsing the label and multiplying by 1000.
				pf.setText(NumberUtil.formatFractionAsPercent1DecimalDigitOptional(pct/1000.0f));
				if( perclist.contains(pct) )
					pf.setSelection(true);
				_percentage_fields.add(pf);
			}

			// Runs after both rows exist, since it walks both lists; it sets each row's initial
			// enabled state from the parent selections loaded above.
			updateButtonStates();
		}

		{
			group = new Group(this, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			group.setText(TextFactory.getText("Failure_Rate_Goal"));
			group.setLayout(new GridLayout(2, false));

			label = new Label(group, SWT.NONE);
			label.setText(TextFactory.getText("PerformanceAnalysisPage.failure_rate_prompt"));
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));

			_summary_failure_rate = new Button(group, SWT.CHECK);
			_summary_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.summary_page_failure_rate"));
			_summary_failure_rate.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_summary_failure_rate.setSelection(settings.isSummaryLevelPageFailureAnalysisEnabled());

			_page_failure_rate = new Button(group, SWT.CHECK);
			_page_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.page_failure_rate"));
			_page_failure_rate.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_page_failure_rate.setSelection(settings.isPageLevelFailureAnalysisEnabled());

			_txn_failure_rate = new Button(group, SWT.CHECK);
			_txn_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.txn_failure_rate"));
			_txn_failure_rate.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
			_txn_failure_rate.setSelection(settings.isTransactionLevelFailureAnalysisEnabled());

		}
	}

	/**
	 * Copies every checkbox into the given settings object and always returns true. The factor and
	 * percentage lists are rebuilt only when their parent box is checked; otherwise the stored
	 * lists are left as they were and the parent analysis is turned off.
	 */
	public boolean saveSettings(LoadtestAnalysisSettings settings)
	{
		settings.setMaxDurationAnalysisEnabled(_maximum_duration.getSelection());
		settings.setAvgDurationAnalysisEnabled(_average_duration.getSelection());
		settings.setAvgWaitAnalysisEnabled(_average_wait_time.getSelection());
		// n counts the checked factor boxes, including any whose label fails to parse, and decides
		// below whether the std-dev analysis stays on.
		int n = 0;
		if( _average_plus_stddev.getSelection() )
		{
			ArrayList list = new ArrayList();
			for( Button fb: _stddev_factors )
			{
				if( fb.getSelection() )
				{
					try
					{
						String text = fb.getText();
						list.add(Integer.parseInt(text));
					}
					catch( NumberFormatException e )
					{
						Debug.log.out("PerformanceAnalysisPage.performOk() - unable to parse label: " + fb.getText());
					}
					n++;
				}
			}

			// Replaces the stored factors with only the checked ones, in display order.
			settings.setStandardDeviationFactors(list);
		}
		// With the parent checked but every factor box cleared, n is 0 and the analysis is stored
		// as off rather than on with an empty list.
		if( n > 0 )
			settings.setAvgPlusStdDevAnalysisEnabled(_average_plus_stddev.getSelection());
		else
			settings.setAvgPlusStdDevAnalysisEnabled(false);

		n = 0;
		if( _percent_duration.getSelection() )
		{
			ArrayList list = new ArrayList();
			// Parsing uses the default locale's percent format, so the label has to parse back
			// under the same locale it was shown in.
			NumberFormat nf = NumberFormat.getPercentInstance(Locale.getDefault());
			for( Button pf: _percentage_fields )
			{
				if( pf.getSelection() )
				{
					try
					{
						float value = nf.parse(pf.getText()).floatValue();
						// Converts back to thousandths, e.g. a parsed 0.5 gives 500; the int cast
						// truncates rather than rounds.
						list.add((int)(value * 1000));
					}
					catch( ParseException e )
					{
						Debug.log.out("PerformanceAnalysisPage.performOk() - unable to parse label: " + pf.getText());
					}
					n++;
				}
			}

			settings.setDetailedDurationPercentages(list);
		}
		if( n > 0 )
			settings.setPercentageDurationAnalysisEnabled(_percent_duration.getSelection());
		else
			settings.setPercentageDurationAnalysisEnabled(false);

		settings.setSummaryLevelPageFailureAnalysisEnabled(_summary_failure_rate.getSelection());
		settings.setPageLevelFailureAnalysisEnabled(_page_failure_rate.getSelection());
		settings.setTransactionLevelFailureAnalysisEnabled(_txn_failure_rate.getSelection());

		// Writes the settings to storage only in preference-editing mode; a save failure is logged
		// and the method still returns true.
		if( _editing_preferences )
		{
			try
			{
				settings.save();
			}
			catch( IOException e )
			{
				Debug.log.out("PerformanceAnalysisPage.performOk() - unable to save settings", e);
			}
		}

		return true;
	}

	/**
	 * Enables each row of sub-checkboxes to match its parent; disabled boxes keep their checked
	 * state, which saveSettings ignores while the parent is unchecked.
	 */
	private void updateButtonStates()
	{
		boolean buttonsEnabled;

		buttonsEnabled = _percent_duration.getSelection();
		for( Button pf: _percentage_fields )
		{
			pf.setEnabled(buttonsEnabled);
		}

		buttonsEnabled = _average_plus_stddev.getSelection();
		for( Button fb: _stddev_factors )
		{
			fb.setEnabled(buttonsEnabled);
		}
	}

	/**
	 * Empty implementation of the SelectionListener method
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Implementation of the SelectionListener method which enables checkbox lists when their respective enabling
	 * checkbox is activated.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		// Selections from any other source leave the rows untouched.
		if( e.getSource() == _percent_duration
			|| e.getSource() == _average_plus_stddev )
		{
			updateButtonStates();
		}
	}

	/**
	 * Set to show that the report settings are being edited in the preferences, in which case the settings
	 * are saved.
	 */
	private boolean _editing_preferences = false;

	private Button _maximum_duration;

	private Button _average_duration;

	private Button _average_wait_time;

	private Button _average_plus_stddev;

	/**
	 * One checkbox per entry of AVAILABLE_STDDEV_FACTORS, in that order.
	 */
	private List<Button> _stddev_factors;

	private Button _percent_duration;

	/**
	 * One checkbox per entry of AVAILABLE_DETAILED_PERCENTAGES, in that order.
	 */
	private List<Button> _percentage_fields;

	private Button _summary_failure_rate;

	private Button _page_failure_rate;

	private Button _txn_failure_rate;
}
