/*
 * Closes the repository shown in the open navigator view, from either a plugin.xml action set or a
 * workbench-part contribution. Both entry points funnel into run(). Enablement is recomputed on
 * selection changes: when the application is not idle the action is disabled. Otherwise the
 * delegate form enables the passed action, and the part form hands the decision to
 * NavigatorManager.enableAction.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class CloseRepoAction extends NavigatorAction
{
	/**
	 * The flag is read once when the class initialises, and it gates only the log lines below.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("CloseRepoAction.progress");

	/** The action sets of plugin.xml create it this way; the label is theirs. */
	public CloseRepoAction() { this(null, AS_PUSH_BUTTON); }

	public CloseRepoAction(String title, int style)
	{
		super(title, style);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_close.gif"));
		setDisabledImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_close-disabled.gif"));
	}
	
	public void run()
	{
		NavigatorView nv;
		
		// With no open navigator view there is nothing to close, so the click does nothing.
		if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nv.handleClose();
	}
	
	public void run(IAction action)
	{
		run();
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if (!checkState())
		{
			action.setEnabled(false);
			
			if (_debug_progress)
				Debug.log.out("CloseRepoAction.selectionChanged: enable = "+action.isEnabled());

			return;
		}
		
		if (_debug_progress)
			Debug.log.out("CloseRepoAction.selectionChanged: enable = "+action.isEnabled());
		
		action.setEnabled(true);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection sel)
	{
		if (!checkState())
		{
			setEnabled(false);
			if (_debug_progress)
				Debug.log.out("CloseRepoAction.selectionChanged: enable = "+isEnabled());
			
			return;
		}
		
		if (_debug_progress)
			Debug.log.out("CloseRepoAction.selectionChanged: enable = "+isEnabled());
		
		NavigatorManager.getInstance().enableAction(this, sel, true, false, false, false, false);
	}
}
