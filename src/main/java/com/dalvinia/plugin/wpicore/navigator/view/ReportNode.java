/*
 * Fixed container that holds one ReportElement per report type. The constructor creates them in
 * TYPE_ constant order, so the child at position n has type n. The node takes its repository from
 * the parent RepositoryNode and, when selected, makes that repository the current one.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

/**
 * Node that represents the Reports container node.
 */
public class ReportNode extends NavContainerElement<ReportElement> {
  
  // The node name.
  private static final String name = TextFactory.getText("Reports");
  
	public ReportNode(RepositoryNode parent) {
	  super(name, parent);
	  buildChildren();
	}

	private void buildChildren() {
	  _children.add(new ReportElement(ReportElement.TYPE_TESTCASE, this));
	  _children.add(new ReportElement(ReportElement.TYPE_BASELINE, this));
	  _children.add(new ReportElement(ReportElement.TYPE_LOADTEST, this));
	}

	public void clear() {
	  super.clear();
	}

	public boolean isLabelProperty(String property){
		return false;
	}

	public Object getSelection(){
		// Selecting the container yields the owning repository rather than a report.
		return getRepository();
	}

	public Repository getRepository() {
		return _parent.getRepository();
	}

   /**
    * Mark this as the current selection.
    * 
    * @return true
    */
   public boolean select() {
     final NavigatorView navigator = NavigatorManager.getInstance().getNavigatorView();
     // Same effect as selecting a ReportElement: only the repository remains selected.
     navigator.setSelectedRepository(this.getRepository());
     navigator.setSelectedTestcase(null);
     navigator.setSelectedDataset(null);
     navigator.setSelectedProfile(null);
     navigator.setSelectedResults(null);
     return true;
   }
 	 
}
