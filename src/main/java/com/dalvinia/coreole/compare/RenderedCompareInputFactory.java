/*
 * Supplies the visual compare option. Given a baseline selection and another test case, it finds
 * the matching transaction there and builds a RenderedCompareInput over the two. The matching is
 * done by test id: it tries the page at the same step index first and then falls back to whichever
 * page contains the match. It then decides whether to render a whole page or a single transaction.
 * A baseline replay-error selection becomes a page selection when the match is a page selection,
 * so both sides render alike.
 */
package com.dalvinia.coreole.compare;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.coreole.content.OleContentViewer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.CompareInputFactory;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

public class RenderedCompareInputFactory extends CompareInputFactory {
	public RenderedCompareInputFactory() {
		super(false);
	}

	@Override
	public Image getImage() {
		WPImageCache wpCache = WPImageCache.getInstance();
		return wpCache.getImage("browser.gif");
	}

	@Override
	public String getItemText() {
		return TextFactory.getText("Visual_Compare");
	}

	@Override
	public CompareEditorInput createEditorInput(CompareConfiguration configuration, HTTPTestCase baseLine,
			iTransactionSelection baseline_selection, HTTPTestCase trend) {
		iTransactionSelection trend_selection = findComparableSelection(baseline_selection, trend);
		// No matching transaction means no compare input.
		if (trend_selection == null)
			return null;
		
		if (baseline_selection instanceof ReplayErrorSelection && trend_selection instanceof WebPageSelection) {
			// For example, a replay error matched to a page selection is wrapped as a page
			// selection, so both sides render as whole pages.
			baseline_selection = new WebPageSelection(baseline_selection, null);
		}
		
		return new RenderedCompareInput(configuration, baseline_selection, trend_selection);
	}

	@Override
	public CompareEditorInput createEmbeddedEditorInput(CompareConfiguration configuration, ErrorSelection error) {
		// search within the error for the selected transaction.
		iTransactionSelection trend_selection = findComparableSelection(error, error.getRootTestcase());
		if (trend_selection == null)
			return null;
		
		iTransactionSelection baseline_selection = error;
		if (trend_selection instanceof WebPageSelection
			&& baseline_selection instanceof ReplayErrorSelection) {
			
			baseline_selection = new WebPageSelection(error, null);
		}
	
		return new RenderedCompareInput(configuration, baseline_selection, trend_selection);
	}

	private static iTransactionSelection findComparableSelection(iTransactionSelection baseline_selection, HTTPTestCase test_case) {
		HttpTransaction transaction = baseline_selection.getTransaction();
		// Transactions are matched across test cases by test id.
		HttpTransaction match = test_case.findTransactionByTestId(transaction.getTestId());
		if (null == match)
			return null;
		
		WebPage baseline_page = baseline_selection.getWebPage();
		WebPage selected_page = null;
		
		// Reference equality: this is true only when the selected transaction is its page's main
		// transaction.
		boolean baseline_is_transaction = baseline_page.getPageTransaction() == transaction;
		
		// Try the page at the same index in the other test case first.
		int step_idx = baseline_selection.getTestcase().indexOf(baseline_page);
		// A negative index or one past the end skips the lookup. For example, a baseline step 2
		// against a two-page test case goes straight to the containing-page search.
		if (0 <= step_idx && step_idx < test_case.getCompositeSize()) {
			selected_page = test_case.getPage(step_idx);
		}
		
		if (null == selected_page || selected_page.findTransaction(match) < 0) {
			// if we didn't find the transaction - then it could be some other page within the composite.
			step_idx = test_case.findContainingPageIndex(match);
			if (step_idx < 0) {
				return null;
			}
			
			selected_page = test_case.getPage(step_idx);
		}
		
		boolean match_is_transaction = selected_page.getPageTransaction() == match;

		iTransactionSelection selection;
		
		// render the whole page if either transaction is its page's main transaction,
		// unless the original selection was on a single transaction.
		boolean render_whole_page = baseline_is_transaction | match_is_transaction;
		if (baseline_selection instanceof TransactionSelection || !render_whole_page) {
			selection = new TransactionSelection(match, selected_page, test_case, baseline_selection.getRepository(), null);
		} else {
			selection = new WebPageSelection(selected_page, test_case, baseline_selection.getRepository(), null);
		}
		
		return selection;
	}

	@Override
	public boolean canCompare(iTransactionSelection selection) {
		// Checks only whether the response can be viewed.
		return OleContentViewer.isResponseViewable(selection);
	}

	@Override
	public boolean canCompare(iTransactionSelection selection, HTTPTestCase trend) {
		iTransactionSelection match = findComparableSelection(selection, trend);
		// Requires both a match in the trend test case and that the match itself can be viewed.
		return match != null && canCompare(match);
	}
	
	
}
