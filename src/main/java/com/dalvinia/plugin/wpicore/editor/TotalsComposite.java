/*
 * Shows a testcase's totals (size, recorded time and overall time) on one page of a stack layout,
 * and its differences from a comparison testcase on a second page. calculateAndDisplayTotals,
 * removeComparison and clearComparison bring the totals page to the top, while updateComparison
 * fills the comparison page and raises it. The comparison testcase is kept as the widget data of
 * the comparison title label, set by showComparison, so checkComparison can ask the editor to show
 * it again. Each difference is shown as an absolute value or a percentage, as the editor's table
 * manager chooses.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorContentProvider;
import com.dalvinia.plugin.wpicore.editor.view.WPEditorTableManager;
import com.dalvinia.swt.text.NumberFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A Composite with a StackLayout that displays total information about a testcase
 * and any comparison information.
 *
 */
public class TotalsComposite extends Composite
{
	/**
	 * Totals page: size, recorded time and overall time labels, laid out in one row of a
	 * three-column grid.
	 */
	private Composite _testcase_data;
	/**
	 * Comparison page: the title label and the three difference labels, in one row of a
	 * four-column grid.
	 */
	private Composite _comp_data;
	private StackLayout _stackLayout;
	/**
	 * _compText also carries the comparison testcase as its widget data; the other labels hold
	 * only text and tooltips.
	 */
	private Label _compText, _size, _time, _elapsedTime, _compSize, 
		_compTime, _compElapsedTime;

	private WPEditor _editor;
	
	public TotalsComposite(Composite parent, WPEditor editor)
	{
		super(parent, SWT.NONE);
		_editor = editor;
		_stackLayout = new StackLayout();
		setLayout(_stackLayout);
		_testcase_data = new Composite(this, SWT.NONE);
		_testcase_data.setLayout(new GridLayout(3, false));
		
		_size = new Label(_testcase_data, SWT.BORDER);
		_size.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_time = new Label(_testcase_data, SWT.BORDER);
		_time.setToolTipText( TextFactory.getText("TotalsComposite.recorded_time_tip"));
		_time.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_elapsedTime = new Label(_testcase_data, SWT.BORDER);		
		_elapsedTime.setToolTipText( TextFactory.getText("TotalsComposite.total_time_tip"));		
		_elapsedTime.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));

		_comp_data = new Composite(this, SWT.NONE);
		_comp_data.setLayout(new GridLayout(4, false));

		_compText = new Label( _comp_data, SWT.NONE);
		_compText.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_compSize = new Label( _comp_data, SWT.BORDER);		
		_compSize.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_compSize.setToolTipText( TextFactory.getText("TotalsComposite.comp_size_tip"));
		_compTime = new Label( _comp_data, SWT.BORDER);
		_compTime.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_compTime.setToolTipText( TextFactory.getText("TotalsComposite.comp_recorded_time_tip"));
		_compElapsedTime = new Label( _comp_data, SWT.BORDER);
		_compElapsedTime.setLayoutData( new GridData(GridData.FILL, GridData.CENTER, true, false));
		_compElapsedTime.setToolTipText( TextFactory.getText("TotalsComposite.comp_time_tip"));
		
		// The totals page stays on top until updateComparison raises the comparison page.
		_stackLayout.topControl = _testcase_data;
	}

	public void calculateAndDisplayTotals()
	{

		HTTPTestCase testcase = _editor.getDisplayedTestcase();
		long total=0;
		// Reads the testcase under its modification lock; with no testcase there is nothing to
		// guard, so the composite itself serves as the monitor.
		synchronized(testcase == null ? this : testcase.getModificationLock())
		{
			// A null testcase, or one with no pages, shows zero size and zero times and drops the
			// size tooltip.
			if(testcase == null || testcase.getCompositeSize()==0)
			{
				_size.setText(NumberFormatter.formatAsBytesString(0));
				_size.setToolTipText(null);
				String s = NumberFormatter.formatAsShortSecondsString(
						DateUtil.toDurationString(0L, 2, null));
				_elapsedTime.setText(
						TextFactory.getText("TotalsComposite.total_time", new Object[] {s}));
				_time.setText(s);
			}
			else
			{
				String size = NumberFormatter.formatAsBytesString(testcase.getSize());
				String toolTip = TextFactory.getText("TotalsComposite.total_size_tip", 
						new Object[] { size, testcase.getCompositeSize(),  testcase.getNumHits() });
				

				_size.setText( size );
				_size.setToolTipText( toolTip );

				_elapsedTime.setText( 
					TextFactory.getText("TotalsComposite.total_time", new Object[] {
						NumberFormatter.formatAsShortSecondsString(
								DateUtil.toDurationString(testcase.getDuration(), 2, null))
				}));
				
				// recorded time is the sum of the page durations
				for( int i = 0; i < testcase.getCompositeSize(); i++)
				{
					// Each child is cast to WebPage; for example, pages of 1200 and 800 give a
					// recorded total of 2000, kept apart from the testcase's own duration shown as
					// the overall time.
					total += ((WebPage)testcase.childAt(i)).getDuration();
				}
				_time.setText(NumberFormatter.formatAsShortSecondsString(
						DateUtil.toDurationString(total, 2, null)));
			}
		
			// Both branches end on the totals page, hiding any comparison shown before.
			_stackLayout.topControl = _testcase_data;
			_testcase_data.layout();
			layout();
		}
		
	}
	
	/**
	 * Still works after removeComparison, which clears only the texts, but does nothing after
	 * clearComparison, which drops the stored testcase.
	 */
	public void checkComparison()
	{
		if(_compText.getData() != null)
		{		
			_editor.showComparison( (HTTPTestCase)_compText.getData() );
		}
	}
	
	/**
	 * Matches on the end of the title text, which showComparison builds as the Versus text
	 * followed by the name; after the title is blanked it is false for any non-empty name.
	 */
	public boolean isComparing(HTTPTestCase httptc)
	{
		return _compText.getText().endsWith(httptc.getName());
	}
	
	/**
	 * Needs the comparison testcase already stored as the title label's data.
	 */
	private String getComparisonText()
	{
		return TextFactory.getText("Versus") +
			((HTTPTestCase)_compText.getData()).getName();
	}
	
	/**
	 * Sets only the title; the comparison page is filled and raised by updateComparison.
	 */
	public void showComparison(HTTPTestCase comparison)
	{
		_compText.setEnabled(true);
		_compText.setData(comparison);
		_compText.setText(getComparisonText());
	}
	
	/**
	 * Updates the comparison information between the displayed testcase
	 * and the given comparison testcase.
	 */
	public void updateComparison(HTTPTestCase comparison, 
		WPEditorContentProvider provider)
	{
		HTTPTestCase currentlyDisplayed = _editor.getDisplayedTestcase();
		WPEditorTableManager mgr = _editor.getTableManager();
		
		// When viewingOldest is true, the displayed testcase is the base aa and the comparison is
		// bb; otherwise the roles swap. In both cases sub ends up equal to bb - aa.
		boolean viewingOldest = provider.getViewingOldest();
		
		long a = comparison.getSize();
		long b = currentlyDisplayed.getSize();
		long sub = viewingOldest ? a - b : b - a;
		long aa, bb;
		if(viewingOldest)
		{
			aa = b;
			bb = a;
		}
		else
		{
			aa = a;
			bb = b;
		}
		
		// For example, a base of 200 bytes and another of 250 give 25; equal sizes give 0 and fall
		// to the sizeup tooltip because aa is not greater than bb.
		float percent = calculatePercent(aa, bb);
		
		if(mgr.isPercentage())
		{
			_compSize.setText(NumberFormatter.formatAsPercentage(Float.toString(percent)));
		}
		else
		{
			_compSize.setText(NumberFormatter.formatAsBytesString(sub));
		}
		
		if(aa > bb)
		{
			_compSize.setToolTipText( TextFactory.getText("WPEditor.sizedown", new Object[] { 
					NumberFormatter.formatLong(aa), NumberFormatter.formatLong(bb), NumberFormatter.formatAsPercentage(Float.toString(percent))}));
		}
		else
		{
			_compSize.setToolTipText( TextFactory.getText("WPEditor.sizeup", new Object[] { 
					NumberFormatter.formatLong(aa), NumberFormatter.formatLong(bb),  NumberFormatter.formatAsPercentage(Float.toString(percent))}));
		}
				
		// Second figure: the testcases' own durations, shown in the overall time label.
		a = comparison.getDuration();
		b = currentlyDisplayed.getDuration();
		sub = viewingOldest ? a - b : b - a;
		
		if(viewingOldest)
		{
			aa = b;
			bb = a;
		}
		else
		{
			aa = a;
			bb = b;
		}
		
		// Both durations are divided by 1000 with integer division before the percentage is taken,
		// so 5400 and 6900 become 5 and 6, a change of 20.
		percent = calculatePercent(aa/1000, bb/1000);
		
		boolean negative = false;
		if(sub < 0)
			negative = true;
		
		// The magnitude is formatted first and the minus sign is put in front, so a sub of -3000
		// is formatted as 3000 and then prefixed with '-'.
		StringBuffer sb = DateUtil.toDurationString(Math.abs(sub), 2, null);
		if(negative)
			sb.insert(0, '-');
		
		if(mgr.isPercentage())
		{
			_compElapsedTime.setText(NumberFormatter.formatAsPercentage(Float.toString(percent)));
		}
		else
		{
			_compElapsedTime.setText(TextFactory.getText("WPEditor.total_time", new Object[] {
					NumberFormatter.formatAsShortSecondsString( sb )}));
		}
		
		if(aa > bb)
		{
			_compElapsedTime.setToolTipText( TextFactory.getText("WPEditor.rec_time_down", new Object[] {
					DateUtil.toDurationString(aa, 2), DateUtil.toDurationString(bb, 2), NumberFormatter.formatAsPercentage(Float.toString(percent))}));
		
		}
		else
		{
			_compElapsedTime.setToolTipText( TextFactory.getText("WPEditor.rec_time_up", new Object[] {
					DateUtil.toDurationString(aa, 2), DateUtil.toDurationString(bb, 2),  NumberFormatter.formatAsPercentage(Float.toString(percent))}));
		}
		
		// Third figure: recorded time as the sum of each testcase's page durations, computed the
		// same way as in calculateAndDisplayTotals.
		a = 0;
		for( int i = 0; i < comparison.getCompositeSize(); i++)
		{
			a += ((WebPage)comparison.childAt(i)).getDuration();
		}

		b = 0;
		for( int i = 0; i < currentlyDisplayed.getCompositeSize(); i++)
		{
			b += ((WebPage)currentlyDisplayed.childAt(i)).getDuration();
		}
		
		sub = viewingOldest ? a - b : b - a;

		if(viewingOldest)
		{
			aa = b;
			bb = a;
		}
		else
		{
			aa = a;
			bb = b;
		}
		
		percent = calculatePercent(aa/1000, bb/1000);
		
		negative = false;
		if(sub < 0)
			negative = true;
		
		sb = DateUtil.toDurationString(Math.abs(sub), 2, null);
		if(negative)
			sb.insert(0, '-');
		
		if(mgr.isPercentage())
		{
			_compTime.setText(NumberFormatter.formatAsPercentage(Float.toString(percent)));
		}
		else
		{			
			_compTime.setText(NumberFormatter.formatAsShortSecondsString( sb ));
		}
		
		if(aa > bb)
		{
			_compTime.setToolTipText( TextFactory.getText("WPEditor.durdown", new Object[] { 
					DateUtil.toDurationString(aa, 2), DateUtil.toDurationString(bb, 2),  NumberFormatter.formatAsPercentage(Float.toString(percent))}));
		}
		else
		{
			_compTime.setToolTipText( TextFactory.getText("WPEditor.durup", new Object[] { 
					DateUtil.toDurationString(aa, 2), DateUtil.toDurationString(bb, 2),  NumberFormatter.formatAsPercentage(Float.toString(percent))}));			
		}		
		
		// Ends on the comparison page, whatever was on top before.
		_stackLayout.topControl = _comp_data;
		_comp_data.layout();
		layout();
	}
	
	/**
	 * Returns (bb - aa) * 100 / aa in long arithmetic, so the result is truncated toward zero
	 * before it becomes a float: aa 300 and bb 400 give 33, and aa 400 and bb 300 give -25. Equal
	 * values give 0, and a zero base with a non-zero other gives 100, which keeps the division
	 * away from a zero divisor.
	 */
	private float calculatePercent(long aa, long bb)
	{
		boolean zero = false;
		if(aa == bb)
		{
			return 0;
		}
		if(aa == 0)
			zero = true;
		
		long sub = bb - aa;
		return (zero) ? 100 : sub * 100 / aa;
	}
	
	/**
	 * Blanks the comparison texts but keeps the stored testcase and the tooltips, so
	 * checkComparison can bring the comparison back.
	 */
	public void removeComparison()
	{
		_compText.setText("");
		_compSize.setText("");
		_compTime.setText("");
		_compElapsedTime.setText("");

		_stackLayout.topControl = _testcase_data;
		_testcase_data.layout();
		layout();
	}
	
	/**
	 * Forgets the comparison testcase and blanks only the title; the difference labels keep their
	 * old text, hidden under the totals page.
	 */
	public void clearComparison()
	{
		_compText.setText("");	
		_compText.setData(null);
		_stackLayout.topControl = _testcase_data;
		_testcase_data.layout();
		layout();
	}
	
	/**
	 * Represents a request to update the text based on numeric values representing
	 * size elapsed time and recorded time. 
	 */
	public void updateCalculation()
	{
		// Skips recalculation once the labels have been disposed.
		if(!_time.isDisposed())
			calculateAndDisplayTotals();
	}
}
