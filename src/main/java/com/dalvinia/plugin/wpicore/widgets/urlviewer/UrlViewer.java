/*
 * Common contract for the interchangeable URL viewers the factory builds: input is a collection of
 * test cases, and callers add columns, filters and listeners, select a transaction and read the
 * selection.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;

public interface UrlViewer {
	public void addFilter(ViewerFilter wpitablefilter);
	
	public void removeFilter(ViewerFilter wpitablefilter);

	/**
	 * UrlGroupTree rebuilds its whole tree on each call.
	 */
	public void setInput(Collection<HTTPTestCase> testcases);

	public void addColumn(ColumnConfig table_order);

	public void addOpenListener(IOpenListener listener);

	public IPostSelectionProvider getPostSelectionProvider();

	public Control getControl();

	void refresh();

	public void update(Object kpi, String[] columns);

	public void select(HttpTransaction txn);
	
	public ISelection getSelection();
}
