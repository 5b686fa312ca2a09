/*
 * Presents statistics for a selected test result in a selection-driven view. createView builds the
 * TestStatsPanel, and showSelection passes each ResultsSelection's result to it, returning false
 * for any other selection. validateId accepts the same type and shows the no-display message for
 * anything else. clearSel forwards clearing to the panel while it is still alive.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StatisticsView extends WPSelectionView
{
	public final static String ID = "com.dalvinia.plugin.wpicore.view.statistics.StatisticsView";

	// **********************************************************************************
	// * Overridden members from WPView
	// **********************************************************************************

	private final String _no_display_message = TextFactory.getText("StatisticsView.message.nodisplay");
	private final String _title_tooltip = TextFactory.getText("StatisticsView.tooltip.title");

	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.metrics_view";
	}

	public String getToolTipForTitle()
	{
		return _title_tooltip;
	}

	public Control createView(Composite parent)
	{
		_test_stats_panel = new TestStatsPanel(parent);
		return _test_stats_panel;
	}

	public String getUpdatePendingMessage()
	{
		return "<error>";
	}

	@Override
	public boolean showSelection(Object selection) throws LengthyOperationException
	{
		if (!(selection instanceof ResultsSelection))
			return false;

		// createView must have run first, since the panel is used here without a null check.
		_test_stats_panel.setTestResults(((ResultsSelection) selection).getResult());

		return true;
	}

	public String getNoDisplayMessage()
	{
		return _no_display_message;
	}

	public boolean validateId(Object selection)
	{
		if (selection instanceof ResultsSelection)
		{
			return true;
		}
		else
		{
			showMessage(_no_display_message);
			return false;
		}
	}

	@Override
	public void clearSel()
	{
		// The base class clears first, and then the panel drops its data, unless dispose comes
		// after the panel is gone.
		super.clearSel();
		if (!_test_stats_panel.isDisposed())
			_test_stats_panel.clearSelection();
	}

	// **********************************************************************************
	// * MEMBER DATA
	// **********************************************************************************

	public TestStatsPanel _test_stats_panel;
}
