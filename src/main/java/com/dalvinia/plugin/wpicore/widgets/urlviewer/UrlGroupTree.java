/*
 * Shows the URL group tree for chosen test cases, with a list of those test cases above it in a
 * vertical sash. Choosing test cases in the list, or setting the input, detaches the old
 * synchronizer, builds a new one over the chosen test cases and makes its root the tree input, so
 * the tree is rebuilt from scratch each time. Transactions are then looked up in that root to
 * select their group.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.NamedLabelProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class UrlGroupTree extends SimpleUrlViewer {
	/**
	 * Set on the first addColumn call so the URL column is created once, ahead of every other
	 * column.
	 */
	boolean _has_columns = false;
	

	/**
	 * Test cases the current synchronizer is attached to; kept so the next update can detach from
	 * exactly these.
	 */
	private Collection<HTTPTestCase> _visible_testcases = Collections.emptyList();

	private UrlGroupSynchronizer _synchronizer = null;

	private final SashForm _body;

	private final ListViewer _testcase_list_viewer;

	final TreeViewer _viewer;
	

	public static final int LEVEL_PROTOCOL = 1; //Protocol groups are the first tree level
	public static final int LEVEL_HOST = 2; //Host groups are one level below the protocol
	

	public UrlGroupTree(Composite parent, int style) {
		_body = new SashForm(parent, SWT.SMOOTH | SWT.VERTICAL);
		Composite composite = new Composite(_body, SWT.NONE);
		composite.setLayout(new GridLayout());
		Label label = new Label(composite,SWT.LEFT);
		label.setText(TextFactory.getText("Testcases"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		_testcase_list_viewer = new ListViewer(composite);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalIndent=5;
		_testcase_list_viewer.getControl().setLayoutData(data);
		_testcase_list_viewer.setContentProvider(ArrayContentProvider.getInstance());
		_testcase_list_viewer.setLabelProvider(new NamedLabelProvider());
		// Each settled change in the list rebuilds the tree from the chosen test cases; an empty
		// selection gives an empty tree.
		_testcase_list_viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				final List list;
				if (event.getSelection().isEmpty()) {
					list = Collections.emptyList();
				} else {
					list = ((IStructuredSelection)event.getSelection()).toList();
				}
				updateSelectedTestcases(list);
			}
		});
		_viewer = new TreeViewer(_body, style);
		// Hash lookup maps elements to tree items through the equals and hashCode of the groups.
		_viewer.setUseHashlookup(true);

		_viewer.setLabelProvider(new UrlGroupLabelProvider());
		_viewer.setContentProvider(new UrlGroupContentProvider());
		// The test-case list gets one quarter of the height and the tree three quarters.
		_body.setWeights(new int[]{1,3});
	}

	

	@Override
	public void addColumn(ColumnConfig column) {
		if (!_has_columns) {
			_has_columns = true;
			//Add special URL column
			ColumnConfig col = new ColumnConfig();
			col.setWidth(300);
			col._heading = TextFactory.getText("URL");
			col.setSortByLabel();
			col._label_provider = new UrlGroupLabelProvider();
			col.createColumn(_viewer);
		}
		column.createColumn(_viewer);
	}

	/**
	 * Detaching from the previous test cases stops the old synchronizer feeding its root before a
	 * new one replaces it.
	 */
	protected void updateSelectedTestcases(Collection<HTTPTestCase> list) {
		if (_synchronizer != null) {
			for (HTTPTestCase httptc : _visible_testcases) {
				_synchronizer.detachFrom(httptc, false);
			}
		}
		_visible_testcases = list;
		_synchronizer = new UrlGroupSynchronizer(getControl().getDisplay(), list);
		_viewer.setInput(_synchronizer.getRoot());
	}

	@Override
	protected ColumnViewer getViewer() {
		return _viewer;
	}

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	public void setInput(Collection<HTTPTestCase> testcases) {
		Control c = null;
		// With exactly one test case the list has nothing to choose, so the tree is maximized and
		// the list hidden; otherwise null shows both panes again.
		if (testcases.size() == 1) {
			c = _viewer.getControl();
		}
		_body.setMaximizedControl(c);
		_testcase_list_viewer.setInput(testcases);
		// All test cases start selected, and the tree is built from all of them by the direct call
		// below.
		_testcase_list_viewer.getList().selectAll();
		updateSelectedTestcases(testcases);
	}

	public Collection<HTTPTestCase> getVisibleTestcases() {
		return Collections.unmodifiableCollection(_visible_testcases);
	}

	@Override
	public void select(HttpTransaction txn) {
		select(getGroup(txn));
	}

	public void select(UrlGroup group) {
		if (group != null) {
			// Passing true also scrolls the tree to reveal the group.
			_viewer.setSelection(new StructuredSelection(group), true);
		} else {
			_viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Needs a synchronizer built by setInput or a list selection; a null transaction gives null,
	 * as does one not found in the current root.
	 */
	public UrlMatchGroup getGroup(HttpTransaction txn) {
		UrlMatchGroup group = null;
		if (txn != null) {
			group = _synchronizer.getRoot().findTransaction(txn);
		}
		return group;
	}
	
	public void setAutoExpansionLevel(int level) {
		_viewer.setAutoExpandLevel(level);
	}
	
	public void setTreeLabelProviderCache(Map<?,?> cache) {
		IContentProvider content_provider = _viewer.getContentProvider();
		if (content_provider instanceof UrlGroupContentProvider) {
			((UrlGroupContentProvider)content_provider).setGroupCache(cache);
		}
	}
}
