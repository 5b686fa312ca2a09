/*
 * Leaf under the Reports node that stands for one report kind. Its integer type picks its caption,
 * dialog title and warning text from three parallel arrays. Processing a selection opens
 * OpenReportDialog for that type, or shows a warning when the repository's testcase list is empty.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Node that represents a report (Testcase, Baseline, or LoadTest).
 * This element, when selected, will 
 * open a selection dialog that will let the user select 
 * which report to open.
 */
public class ReportElement extends NavigatorElement {
  private int _type;
  
  /**
   * These values index NODE_NAMES, DIALOG_TITLES and WARNING_MESSAGES as well as the radio buttons
   * of OpenReportDialog, so they must stay 0, 1 and 2 in this order.
   */
  public final static int TYPE_TESTCASE = 0;
  public final static int TYPE_BASELINE = 1;
  public final static int TYPE_LOADTEST = 2;
  
	public ReportElement(int type, ReportNode parent) {
	  // type must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException here.
	  super(NODE_NAMES[type], parent);
	  _type = type;
	}

	public void clear() {
	}

  public Image getImage() {
    return getReadOnlyImage("report.gif", "report-readonly.gif");
	}

	public boolean isLabelProperty(String property) {
		return false;
	}

	public Object getSelection() {
		return null;
	}

	 public void processSelection() {
		 Repository repository = this.getRepository();
		 Shell shell = NavigatorManager.getInstance().getNavigatorView().getViewSite().getShell();
		 
		 if (repository.getTestcaseList().size() == 0) {
			 MessageDialog.openWarning(shell, 
					 TextFactory.getText(DIALOG_TITLES[_type]),
					 TextFactory.getText(WARNING_MESSAGES[_type]));
		 }
		 else {
			 new OpenReportDialog(shell, TextFactory.getText(DIALOG_TITLES[_type]), _type,  this.getRepository()).open();
		 }
	 }
    
	 /**
	  * Change the name but keep the tooltip.
	  */
	 public void setText(String s) {
		 _name = s;
	 }
	 
	 /**
	  * Mark this as the current selection.
	  */
	 public boolean select() {
	   // Selecting a report makes its repository the current one and clears the testcase, dataset,
	   // profile and result selections, so only the repository stays selected.
	   final NavigatorView navigator = NavigatorManager.getInstance().getNavigatorView();
	   navigator.setSelectedRepository(this.getRepository());
	   navigator.setSelectedTestcase(null);
	   navigator.setSelectedDataset(null);
	   navigator.setSelectedProfile(null);
	   navigator.setSelectedResults(null);
	   return true;
	 }
	 
	 /**
	  * Captions are resolved through TextFactory once, when the class is initialized.
	  */
	 private static final String[] NODE_NAMES = new String[] {
	   TextFactory.getText("Testcase"),
	   TextFactory.getText("Baseline"),
	   TextFactory.getText("Load_Test")
	 };
	 
	 /**
	  * These hold text keys rather than text; processSelection resolves them through TextFactory
	  * each time it runs.
	  */
	 private static final String[] DIALOG_TITLES = new String[] {
	   "NavigatorView.report.open.testcase",
	   "NavigatorView.report.open.baseline",
	   "NavigatorView.report.open.loadtest"
	 };
	 
	 private static final String[] WARNING_MESSAGES = new String[] {
	   "NavigatorView.report.open.testcase.warning",
	   "NavigatorView.report.open.baseline.warning",
	   "NavigatorView.report.open.loadtest.warning"
	 };
	 
}
