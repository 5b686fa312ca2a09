/*
 * Extends the base selection view by remembering the testcase carried by the current selection.
 * When that testcase is removed, either from an observed list or from the repository this view
 * listens to, the selection is cleared. The testcase is picked up whenever the base class
 * subscribes listeners for a handled selection. It is dropped again on clearSel and on dispose,
 * and testcaseClosed lets subclasses react after a removal.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.Repository;

import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;

public abstract class TestcaseSelectionView extends WPSelectionView
    implements ISelectionListener, INullSelectionListener, ListObserver, IPartListener2
{
	public void dispose()
    {
        super.dispose();
        _selected_testcase = null;
    }
    
	public void subscribeListeners()
	{
	    super.subscribeListeners();
        if (_selection != null)
        {
            // Only an iTestcaseSelection replaces the remembered testcase, and any other selection
            // leaves the previous value in place.
            if (_selection instanceof iTestcaseSelection)
            {
                _selected_testcase = ((iTestcaseSelection) _selection).getTestcase();
            }
        }
    }
    
	public void elementRemoved(List list, Object object, int index)
	{
	    // The base call runs first and clears the selection if the removed element is the selected
	    // repository.
	    super.elementRemoved(list, object, index);
		if (object == _selected_testcase)
		{
			// Clearing happens before the hook, so testcaseClosed sees a null selection and
			// repository.
			clearSel();
			testcaseClosed();
		}
	}
	
	public void itemRemoved(Repository repository, Object item)
	{
		// The base view registers for the current selection's repository, so item removals there
		// arrive here and are matched by identity.
		if (item == _selected_testcase)
		{
			clearSel();
			testcaseClosed();
		}
	}

    public void clearSel()
    {
        super.clearSel();
    	// This is reset after the base clearSel has dropped the repository listener and selection,
    	// so the testcase does not outlive them.
    	_selected_testcase = null;
    }
    
    /**
     * This is the default implementation.
     * Subclasses may override it with better information.
     */
	public String getUpdatePendingMessage()
	{
		return TextFactory.getText("TestcaseSelectionView.update_message");
	}
	
    public HTTPTestCase _selected_testcase;
    
    public static boolean _debug_selections = DebugProperties.
        getDebugState("TestcaseSelectionView.showSelections");
}
