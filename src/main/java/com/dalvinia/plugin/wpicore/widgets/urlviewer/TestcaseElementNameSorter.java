/*
 * Orders sibling tree nodes by the title their enclosing test case gives them, when both siblings
 * are pages or transactions. Any other pair falls back to the default TreePathViewerSorter
 * comparison. The reverse flag inverts the order.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreePathViewerSorter;
import org.eclipse.jface.viewers.Viewer;

public class TestcaseElementNameSorter
	extends TreePathViewerSorter
{
	private final boolean _reverse;

	public TestcaseElementNameSorter (boolean reverse)
	{
		_reverse = reverse;
	}

	private static String getLabel (HTTPTestCase testcase, Object element)
	{
		if (element instanceof WebPage)
			return testcase.getTitle((WebPage) element);

		if (element instanceof HttpTransaction)
			return testcase.getTitle((HttpTransaction) element);

		return null;
	}

	/**
	 * Starts at the last segment of the parent path, which may itself be the test case. Returns
	 * null when the path holds no test case, so compare then uses the fallback.
	 */
	private static HTTPTestCase getTestcase (TreePath path)
	{
		for (int i = path.getSegmentCount() - 1; i >= 0; i--)
		{
			Object segment = path.getSegment(i);
			if (segment instanceof HTTPTestCase)
				return (HTTPTestCase) segment;
		}

	    return null;
    }

	public int compare (Viewer viewer, TreePath parentPath, Object e1, Object e2)
	{
		// Swapping before either branch reverses both the title order and the fallback order.
		if (_reverse) { Object $ = e1; e1 = e2; e2 = $; }

		HTTPTestCase testcase = getTestcase(parentPath);
		if (testcase != null)
		{
			String label1 = getLabel(testcase, e1);
			String label2 = getLabel(testcase, e2);
			// A mixed pair, such as a page beside a repository, gives one null label and so uses
			// the default comparison.
			if (label1 != null && label2 != null)
				return getComparator().compare(label1, label2);
		}

		return super.compare(viewer, parentPath, e1, e2);
	}

}
