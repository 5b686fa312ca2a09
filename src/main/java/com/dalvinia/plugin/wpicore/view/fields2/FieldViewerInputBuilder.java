/*
 * Runs as a background job that builds a field structure, walks every root and descendant to
 * evaluate the text and colours of each shown column, and then hands the structure and the saved
 * selection back to the viewer. Progress is measured in 3 * estimateWorkSize units, of which
 * resolveFields reports exactly size. Cancellation is checked between phases and inside the walk,
 * and a cancelled run returns CANCEL_STATUS without calling inputBuildCompleted.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;

public class FieldViewerInputBuilder extends Job{
	
	public FieldViewerInputBuilder(FieldViewer viewer, StructuredSelection viewer_selection, FieldStructure structure) {
		super(TextFactory.getText("FieldViewerInputBuilder.parsing"));
		_viewer = viewer;
		_viewer_selection = viewer_selection;
		_structure = structure;
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		try{
			int size = _structure.estimateWorkSize();
			monitor.beginTask(TextFactory.getText("FieldViewerInputBuilder.parsing"), 3 * size);
			_structure.build(monitor);
			if(monitor.isCanceled())
				return Status.CANCEL_STATUS;
			monitor.subTask(TextFactory.getText("FieldViewerInputBuilder.analyzing"));
			resolveFields(_structure, monitor, size);
			if(monitor.isCanceled())
				return Status.CANCEL_STATUS;
			monitor.subTask(TextFactory.getText("FieldViewerInputBuilder.updating"));
			_viewer.inputBuildCompleted(_structure, _viewer_selection, this);
			monitor.done();
			return Status.OK_STATUS;
		}catch(RuntimeException re){
			Debug.log.out("FieldViewerInputBuilder - ", re);
			throw re;
		}
	}

	private void resolveFields(FieldStructure structure, IProgressMonitor monitor, int size) {
		FieldElement[] roots = structure.getRoots();
		int workdone = 0;
		// Fractional progress per root is summed and reported in whole units. Example: size 10
		// over 4 roots gives 2.5 per root, reported as 2, 3, 2, 3. With no roots the loop does not
		// run.
		float progresspp = (float)size/roots.length;
		float progressToWrite = 0;
		for(FieldElement child:roots) {
			if(monitor.isCanceled())
				return;
		    resolveFieldsForElement(child, monitor);
		    progressToWrite += progresspp;
            if(progressToWrite >= 1) {
            	workdone += (int)progressToWrite;
            	monitor.worked((int)progressToWrite);
                progressToWrite -= (int)progressToWrite;
            }
		}
        // Reports the whole units still unreported, so this phase totals size even with rounding
        // or zero roots.
        monitor.worked(size - workdone);
	}

	private void resolveFieldsForElement(FieldElement element, IProgressMonitor monitor) {
		List<XViewerColumn> viewer_columns = _structure.getCustomizations().getColumnData().getColumns();
		for(XViewerColumn column : viewer_columns) {
			if (column.isShow()){
				// The return values are discarded; the getters are called here so their work
				// happens inside the job, before the viewer receives the structure.
				element.getColumnText(column.getId());
				element.getForeground();
				element.getBackground();
			}
		}
		for(FieldElement child:element.getChildren()) {
			if(monitor.isCanceled())
				return;
		    resolveFieldsForElement(child, monitor);
		}
	}
	
	private FieldViewer _viewer;
	private StructuredSelection _viewer_selection;
	private FieldStructure _structure;
}
