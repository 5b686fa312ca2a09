/*
 * Groups a repository's testcases under one localized node, with one TestcaseElement per testcase.
 * Children are built once from the repository's testcase list when the node is created. After
 * that, RepositoryNode routes new testcases here and addItem appends them one at a time. Selecting
 * a testcase in the tree means finding the child whose text matches the testcase name.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NameComparator;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

@SuppressWarnings("serial")
public class TestcaseNode extends NavContainerElement<TestcaseElement>
{
	/**
	 * Looked up once when the class loads, so every instance shares the same label text.
	 */
	private static final String name = TextFactory.getText("Testcases");

	public TestcaseNode(RepositoryNode parent, WptRepository repository)
	{
		super(name, parent);
		buildChildren(repository);
	}
	
	@Override
	public void clear()
	{
		super.clear();
	}
	
	private void buildChildren(WptRepository repository)
	{
		// Children follow the order of the repository's list and are not sorted here.
		List<HTTPTestCase> list = repository.getTestcaseList();
		for (HTTPTestCase testcase : list)
			_children.add(new TestcaseElement(testcase, this));
	}
	
	@Override
	public void sortChildren(TreeViewer treeViewer)
	{
		Repository repository = getRepository();
		// Sorts by name, then removes and re-adds each testcase in that order through the
		// repository. _children is not touched, so the tree's existing elements stay as they are.
		List<HTTPTestCase> list = repository.getTestcaseList();
		Collections.sort(list, NameComparator.INSTANCE);
		for (HTTPTestCase testcase : list)
		{
			repository.removeTestcase(testcase);
			repository.addTestcase(testcase);
		}
	}

	@Override
	public boolean isLabelProperty(String property)
	{
		return false;
	}

	@Override
	public boolean select()
	{
		NavigatorView navigator = NavigatorManager.getInstance().getNavigatorView();
		navigator.setSelectedRepository(getRepository());
		navigator.setSelectedTestcase(null);
		navigator.setSelectedDataset(null);
		navigator.setSelectedProfile(null);
		navigator.setSelectedResults(null);
		return true;
	}
	
	@Override
	public Object getSelection()
	{
		return getRepository();
	}
	
	@Override
	public void addItem(Object obj, TreeViewer treeViewer)
	{
		// The cast assumes an HTTPTestCase, which is the only type RepositoryNode routes here. The
		// new element goes at the end without re-sorting, and refresh with true also updates the
		// labels below this node.
		HTTPTestCase tc = (HTTPTestCase) obj;
		TestcaseElement element = new TestcaseElement(tc, this);
		_children.add(element);
		treeViewer.refresh(this, true);
	}
	
	@Override
	public void setSelection(Object obj, TreeViewer treeViewer)
	{
		HTTPTestCase tc = (HTTPTestCase) obj;
		for (TestcaseElement element : _children)
		{
			// The first child whose text equals the testcase name is selected. If none matches,
			// the tree selection is left unchanged.
			if (element.getFullText().equals(tc.getName()))
			{
				treeViewer.setSelection(new StructuredSelection(element));
				break;
			}
		}
	}
}
