/*
 * Action that opens the diagnostic logs of the selected engines in the plain text editor. It
 * starts disabled, and a post-selection listener enables it only when the selection is structured,
 * not empty, and every selected element has a diagnostic log from the table's current data
 * provider. run repeats the selection check and opens one editor per element that has a log. If an
 * editor fails to open, it logs the error and shows an error dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines;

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

class ShowEngineLogAction extends Action {
	private static final String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

	public ShowEngineLogAction(EngineTable table) {
		super(TextFactory.getText("Show_Log"),
				WPImageCache.getInstance().getImageDescriptor("text.gif"));
		
		Assert.isNotNull(table, "table");
		_table = table;
		
		setEnabled(false);
		_table.getViewer().addPostSelectionChangedListener( new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent event) {
				setEnabled(shouldEnableFor( event.getSelection() ));
			}
			
			private boolean shouldEnableFor(ISelection selection) {
				// One selected element without a log disables the action for the whole selection.
				if( selection.isEmpty() || !(selection instanceof StructuredSelection) )
					return false;
				EngineDataProvider data_provider = _table._provider.getDataProvider();
				for( Object element : ((StructuredSelection) selection) )
					if( data_provider.getDiagnosticLog(element) == null )
						return false;
				return true;
			}
		});
	}
	
	@Override public void run() {
		// Identify the selected engines
		ISelection selection = _table.getViewer().getSelection();
		if( selection.isEmpty() || !(selection instanceof StructuredSelection) )
			return;
		StructuredSelection structured_selection = (StructuredSelection) selection;
		
		// Get the page in which to open the editor
		IWorkbenchPage page = _table._view.getSite().getPage();
		
		// Create an editor for each selected engine
		EngineDataProvider data_provider = _table._provider.getDataProvider();
		try {
			// A PartInitException ends the loop, so engines after the failing one get no editor.
			for( Object element : structured_selection ) {
				IEditorInput input = data_provider.getDiagnosticLog(element);
				if( input == null )
					continue;
				
				page.openEditor(input, PLAIN_TEXT_EDITOR_ID, true);
			}
		} catch (PartInitException e) {
			// The status is attributed to the plugin id and carries the exception, so the log
			// entry and the dialog both show its details.
			Status status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e);
			WpiCore.getDefault().getLog().log(status);
			ErrorDialog.openError(_table.getViewer().getControl().getShell(), null, null, status);
		}
	}
	
	final EngineTable _table;
}
