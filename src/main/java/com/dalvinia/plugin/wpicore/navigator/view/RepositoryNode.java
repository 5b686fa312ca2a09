/*
 * Forms the top-level navigator tree node for one repository, holding four fixed child nodes for
 * testcases, datasets, load tests and reports. The node keeps the repository's file path rather
 * than the repository object, and looks the repository up in RepositoryManager whenever it needs
 * it. Add, remove and select requests are routed by object type to the matching child node.
 * Selecting this node resets the navigator's selection to just this repository.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.Arrays;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("serial")
public class RepositoryNode extends NavContainerElement<NavContainerElement<?>>
{
	private final NavigatorView _view;
	/**
	 * Full file path. It is the lookup key in RepositoryManager and the full text, while _name
	 * holds the short name used as the label.
	 */
	private String _repoName;
	private TestcaseNode _testcases;
	private DatasetNode _datasets;
	private LoadTestNode _loadtests;
	private ReportNode _reports;
	
	public RepositoryNode(WptRepository repository, NavigatorView view)
	{
		// A null parent is passed, so no container sits above this node.
		super(repository.getFilePath(), null);
		_name = repository.getShortName();
		_repoName = repository.getFilePath();
		_view = view;
		_testcases = new TestcaseNode(this, repository);
		_datasets = new DatasetNode(this, repository);
		_loadtests = new LoadTestNode(this, repository);
		_reports = new ReportNode(this);
		// Arrays.asList gives a fixed-size list, so these four children can never be added to or
		// removed later. Their order here is the order the tree receives them in.
		_children = Arrays.asList(_testcases, _datasets, _loadtests, _reports);
		// Only read-only repositories get a tooltip, which adds the localized read-only note below
		// the short name.
		if (!repository.isWriteEnabled())
			setTooltip(_name + "\n" + TextFactory.getText("ReadOnly"));
	}
	
	@Override
	public void clear()
	{
		// The base class is cleared first, then each child node clears its own contents.
		super.clear();
		if (_testcases != null)
			_testcases.clear();
		if (_datasets != null)
			_datasets.clear();
		if (_loadtests != null)
			_loadtests.clear();
		if (_reports != null)
			_reports.clear();
	}

	@Override
	public Image getImage()
	{
		return getReadOnlyImage("repository.gif", "repository-readonly.gif");
	}

	@Override
	public boolean isLabelProperty(String property)
	{
		return false;
	}
	
	@Override
	public boolean select()
	{
		// Uses the navigator registered with NavigatorManager, not _view. The repository is
		// fetched again by path, and the four narrower selections are nulled so nothing from an
		// earlier selection stays active.
		NavigatorView navigator = NavigatorManager.getInstance().getNavigatorView();
		navigator.setSelectedRepository(RepositoryManager.getInstance().getRepository(_repoName));
		navigator.setSelectedTestcase(null);
		navigator.setSelectedDataset(null);
		navigator.setSelectedProfile(null);
		navigator.setSelectedResults(null);
		return true;
	}

	@Override
	public Repository getRepository()
	{
		// Looked up by path on each call, so the result follows RepositoryManager's current state
		// rather than the object given to the constructor.
		return RepositoryManager.getInstance().getRepository(_repoName);
	}
	
	@Override
	public Object getSelection()
	{
		return getRepository();
	}
	
	private NavContainerElement<?> getTargetFor(Object obj)
	{
		// Picks the child node that holds this kind of object, or null if none does
		if (obj instanceof HTTPTestCase)
			return _testcases;
		else if (obj instanceof DataSet)
			return _datasets;
		else if (obj instanceof LoadProfile || obj instanceof LoadtestResult)
			return _loadtests;
		else
			return null;
	}

	@Override
	public void removeItem(Object obj, TreeViewer treeViewer)
	{
		// Objects of any other type, report items included, are ignored because getTargetFor
		// returns null for them.
		NavContainerElement<?> child = getTargetFor(obj);
		if (child != null)
			child.removeItem(obj, treeViewer);
	}
	
	@Override
	public void addItem(Object obj, TreeViewer treeViewer)
	{
		// Uses the same type routing as removeItem; for example, a LoadtestResult goes to the
		// load-test node.
		NavContainerElement<?> child = getTargetFor(obj);
		if (child != null)
			child.addItem(obj, treeViewer);
	}
	
	@Override
	public void setSelection(Object obj, TreeViewer treeViewer)
	{
		NavContainerElement<?> child = getTargetFor(obj);
		if (child != null)
			child.setSelection(obj, treeViewer);
	}

	@Override
	public String getFullText()
	{
		// Returns the full path, unlike the label, which shows the short name.
		return _repoName;
	}
	
	@Override
	public NavigatorView getView()
	{
		return _view;
	}
}
