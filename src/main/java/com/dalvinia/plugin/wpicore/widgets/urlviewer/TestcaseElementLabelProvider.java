/*
 * Supplies the text and icon for each node of a test-case tree, both by tree path (updateLabel)
 * and by cell (update), and both follow the same branching. Transactions and pages are titled by
 * the nearest HTTPTestCase above them on the node's path. A transaction gets an icon from
 * TransactionImageClassifier, and a page borrows the icon of its page transaction when it has one.
 * Any other node shows its name or toString, and test cases and repositories get fixed images from
 * the shared image cache. Only the "Title" property is reported as affecting labels.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.iNamed;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.view.TransactionImageClassifier;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ITreePathLabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerLabel;

public class TestcaseElementLabelProvider
	extends CellLabelProvider
	implements ITreePathLabelProvider
{
	/**
	 * Property name that viewer updates pass to request relabeling; isLabelProperty answers true
	 * only for it.
	 */
	public static final String PROPERTY_TITLE = "Title";

	/**
	 * Uses the cell's row path, so the test case is found from where the cell sits in the tree.
	 */
	private static HTTPTestCase getTestcase (ViewerCell cell)
	{
		return getTestcase(cell.getViewerRow().getTreePath());
	}

	/**
	 * The pre-decrement makes the first segment checked the one before the last, so the element
	 * itself is skipped and the walk moves toward the root. For the path [repository, testcase,
	 * page, txn], the count is 4, i starts at 3, segment 2 (the page) is checked, then segment 1
	 * returns the test case. Precondition: an HTTPTestCase must appear above the element on the
	 * path.
	 */
	private static HTTPTestCase getTestcase (TreePath path)
	{
		int i = path.getSegmentCount() - 1;
		Object segment;
		while (!((segment = path.getSegment(--i)) instanceof HTTPTestCase))
		{}
		return (HTTPTestCase) segment;
	}

	@Override
	public void updateLabel (ViewerLabel label, TreePath path)
	{
		Object segment = path.getLastSegment();
		String imageName = null;

		if (segment instanceof HttpTransaction)
		{
			HttpTransaction txn = (HttpTransaction) segment;
			label.setText(getTestcase(path).getTitle(txn));

			label.setImage(TransactionImageClassifier.getImage(txn));
		}
		else if (segment instanceof WebPage)
		{
			WebPage page = (WebPage) segment;
			label.setText(getTestcase(path).getTitle(page));

			HttpTransaction pageTxn = page.getPageTransaction();
			// A page without a page transaction keeps whatever image the label already had.
			if (pageTxn != null) label.setImage(TransactionImageClassifier.getImage(pageTxn));
		}
		else
		{
			// An iNamed name takes priority over toString for every remaining node type.
			if (segment instanceof iNamed) label.setText(((iNamed) segment).getName());
			else label.setText(segment.toString());

			if (segment instanceof HTTPTestCase)
				imageName = "testcase.gif";
			else if (segment instanceof Repository)
				imageName = "repository.gif";

			// Nodes that are neither test cases nor repositories get text only.
			if (imageName != null)
				label.setImage(WPImageCache.getInstance().getImage(imageName));
		}
	}

	@Override
	public void update (ViewerCell cell)
	{
		Object element = cell.getElement();
		String imageName = null;

		if (element instanceof HttpTransaction)
		{
			HttpTransaction txn = (HttpTransaction) element;
			cell.setText(getTestcase(cell).getTitle(txn));

			cell.setImage(TransactionImageClassifier.getImage(txn));
		}
		else if (element instanceof WebPage)
		{
			WebPage page = (WebPage) element;
			cell.setText(getTestcase(cell).getTitle(page));

			HttpTransaction pageTxn = page.getPageTransaction();
			if (pageTxn != null) cell.setImage(TransactionImageClassifier.getImage(pageTxn));
		}
		else
		{
			if (element instanceof iNamed) cell.setText(((iNamed) element).getName());
			else cell.setText(element.toString());

			if (element instanceof HTTPTestCase)
				imageName = "testcase.gif";
			else if (element instanceof Repository)
				imageName = "repository.gif";

			if (imageName != null)
				cell.setImage(WPImageCache.getInstance().getImage(imageName));
		}
	}

	@Override
	public boolean isLabelProperty (Object element, String property)
	{
		if (PROPERTY_TITLE.equals(property)) return true;
		return false;
	}

}
