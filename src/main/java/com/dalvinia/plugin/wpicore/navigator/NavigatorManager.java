package com.dalvinia.plugin.wpicore.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.Repository;

/**
 * Finds the navigator view for the actions and tree elements, keeps the navigator's dialog
 * settings (tree state and recently used repositories) and decides which navigator actions a
 * selection enables.
 */
public class NavigatorManager
{
	private static NavigatorManager _instance;

	private NavigatorManager()
	{
	}

	public static synchronized NavigatorManager getInstance()
	{
		if (_instance == null)
			_instance = new NavigatorManager();
		return _instance;
	}

	/**
	 * The navigator's section of the plug-in's dialog settings.
	 */
	public IDialogSettings getSettings()
	{
		return WpiCore.getDefault().getSettings(NavigatorView.ID);
	}

	/**
	 * The full paths of the recently used repositories, most recent first, as NavigatorView
	 * stores them: each path followed by a comma.
	 */
	public static String[] getRecentlyUsedRepositories()
	{
		String saved = getInstance().getSettings().get(NavigatorView.RECENTLY_USED_NAME);
		List paths = new ArrayList();
		if (saved != null)
		{
			String[] items = saved.split(",");
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].length() > 0)
					paths.add(items[i]);
			}
		}
		return (String[])paths.toArray(new String[paths.size()]);
	}

	/**
	 * The navigator view open in the window: the one in its active page first, then one in any
	 * of its pages, then one open in any window. Null when none is open.
	 */
	public static NavigatorView findBestNavigatorView(IWorkbenchWindow window)
	{
		if (window != null)
		{
			NavigatorView view = findIn(window.getActivePage());
			if (view != null)
				return view;
			IWorkbenchPage[] pages = window.getPages();
			for (int i = 0; i < pages.length; i++)
			{
				if ((view = findIn(pages[i])) != null)
					return view;
			}
		}
		return getInstance().findOpenNavigatorView();
	}

	/**
	 * The navigator view already open, in the active window first; it is not opened here.
	 * 
	 * @return the view, or null when no window shows it
	 */
	public NavigatorView findOpenNavigatorView()
	{
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow active = workbench.getActiveWorkbenchWindow();
		if (active != null)
		{
			NavigatorView view = findIn(active.getActivePage());
			if (view != null)
				return view;
		}
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++)
		{
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++)
			{
				NavigatorView view = findIn(pages[j]);
				if (view != null)
					return view;
			}
		}
		return null;
	}

	/**
	 * The navigator view, opened in the active page when it is not open yet.
	 * 
	 * @return the view, or null when there is no page to show it in or it can't be created
	 */
	public NavigatorView getNavigatorView()
	{
		NavigatorView view = findOpenNavigatorView();
		if (view != null || !PlatformUI.isWorkbenchRunning())
			return view;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null || window.getActivePage() == null)
			return null;
		try
		{
			IViewPart part = window.getActivePage().showView(NavigatorView.ID);
			return part instanceof NavigatorView ? (NavigatorView)part : null;
		}
		catch (PartInitException e)
		{
			Debug.log.out("NavigatorManager.getNavigatorView(): Unable to open the navigator: ", e);
			return null;
		}
	}

	private static NavigatorView findIn(IWorkbenchPage page)
	{
		if (page == null)
			return null;
		IViewPart part = page.findView(NavigatorView.ID);
		return part instanceof NavigatorView ? (NavigatorView)part : null;
	}

	/**
	 * Enables the action when the selection is of a kind it works on. The flags, in the order the
	 * navigator keeps its selected items, allow: any selection within a repository, a testcase, a
	 * dataset, a load profile, a load test result.
	 */
	public void enableAction(IAction action, ISelection selection, boolean repository,
			boolean testcase, boolean dataset, boolean profile, boolean results)
	{
		Object element = selectedElement(selection);
		boolean enable = (repository && repositoryOf(selection, element) != null)
			|| (testcase && element instanceof HTTPTestCase)
			|| (dataset && element instanceof DataSet)
			|| (profile && element instanceof LoadProfile)
			|| (results && element instanceof LoadtestResult);
		action.setEnabled(enable);
	}

	/**
	 * Delete (and cut) works on a testcase, dataset, load profile or load test result, but not on
	 * the testcase being recorded or replayed.
	 */
	public void deleteSelectionChanged(IAction action, ISelection selection)
	{
		Object element = selectedElement(selection);
		boolean enable = element instanceof HTTPTestCase || element instanceof DataSet
			|| element instanceof LoadProfile || element instanceof LoadtestResult;
		if (element instanceof HTTPTestCase)
		{
			Recorder recorder = Recorder.getInstance();
			if (recorder != null && recorder.getRecording() && recorder.getTestcase() == element)
				enable = false;
			Replayer replayer = Replayer.getInstance();
			if ((replayer.isPlaying() || replayer.isPaused() || replayer.isThinking())
					&& replayer.getTestcase() == element)
				enable = false;
		}
		action.setEnabled(enable);
	}

	/**
	 * The selected repository, testcase, dataset, load profile or load test result: the first
	 * element of a navigator selection, or the element of a testcase, dataset, profile or results
	 * selection from another part. Null for anything else.
	 */
	private static Object selectedElement(ISelection selection)
	{
		if (selection == null || selection.isEmpty())
			return null;
		if (selection instanceof IStructuredSelection)
			return ((IStructuredSelection)selection).getFirstElement();
		if (selection instanceof TestcaseSelection)
			return ((TestcaseSelection)selection).getTestcase();
		if (selection instanceof DatasetSelection)
			return ((DatasetSelection)selection).getDataset();
		if (selection instanceof LoadProfileSelection)
			return ((LoadProfileSelection)selection).getLoadProfile();
		if (selection instanceof ResultsSelection)
			return ((ResultsSelection)selection).getResult();
		return null;
	}

	private static Repository repositoryOf(ISelection selection, Object element)
	{
		if (element instanceof Repository)
			return (Repository)element;
		if (selection instanceof IRepositoryElementSelection)
			return ((IRepositoryElementSelection)selection).getRepository();
		if (element != null && selection instanceof IStructuredSelection)
		{
			NavigatorView view = getInstance().findOpenNavigatorView();
			if (view != null)
				return view.getSelectedRepo();
		}
		return null;
	}
}
