/*
 * Toolbar action that opens the diagnostic log of each selected server row in the platform's
 * default text editor. A post-selection listener on the table viewer enables it only when the
 * selection is a non-empty StructuredSelection and the current provider has a log for every item
 * in it. run re-reads the selection and provider, skips rows without a log, and reports an editor
 * failure to the plug-in log and in an error dialog.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

class ShowAgentLogAction extends Action
{
	public ShowAgentLogAction(ServerTable table)
	{
		super(TextFactory.getText("Show_Log"),WPImageCache.getInstance().getImageDescriptor("text.gif"));
		Assert.isNotNull(table, "table");
		_table = table;
		// Stays disabled until the first selection event arrives.
		setEnabled(false);
		_table.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event)
			{
				setEnabled(shouldEnableFor(event.getSelection()));
			}
			
			private boolean shouldEnableFor(ISelection selection)
			{
				if (selection.isEmpty() || !(selection instanceof StructuredSelection))
					return false;
				
				// Read on every event, because the view swaps providers on the same table.
				ServerTableProvider provider = _table._table_data_provider;
				
				for (Object item : (StructuredSelection) selection) {
					if (provider.getDiagnosticLog(item) == null)
						return false;
				}
				return true;
			}
		});
	}

	@Override
	public void run()
	{
		ISelection selection = _table.getViewer().getSelection();
		if (selection.isEmpty() || !(selection instanceof StructuredSelection))
			return;

		IWorkbenchPage page = _table._view.getSite().getPage();
		ServerTableProvider provider = _table._table_data_provider;
		try {
			for (Object item : (StructuredSelection) selection) {
				IEditorInput input = provider.getDiagnosticLog(item);
				if (input == null) {
					// Skips rather than stops, since the provider may have changed after the
					// action was enabled.
					continue;
				}

				// The editor is activated; a PartInitException ends the loop, so later items are
				// not opened.
				page.openEditor(input, PLAIN_TEXT_EDITOR_ID, true);
			}
		}
		catch (PartInitException e) {
			//logging the error and showing it to the user
			Status status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", //$NON-NLS-1$
					e.getLocalizedMessage(), e);
			WpiCore.getDefault().getLog().log(status);
			ErrorDialog.openError(_table.getViewer().getControl().getShell(), null, null, status);
		}
	}

	final ServerTable _table;
	private static final String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
}
