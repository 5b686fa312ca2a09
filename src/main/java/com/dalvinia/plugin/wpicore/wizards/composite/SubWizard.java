package com.dalvinia.plugin.wpicore.wizards.composite;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class SubWizard extends WpiWizard {
	
	protected CompoundWizard _parent_wizard;
	
	@Override
	public boolean needsProgressMonitor() {
		// A progress monitor is needed if either this wizard or its parent asks for one.
		return super.needsProgressMonitor() || ( _parent_wizard != null && _parent_wizard.needsProgressMonitor() );
	}
	
	/**
	 * Completion state of this wizard on its own.  canFinish() uses this when there is no
	 * parent wizard, and routes to the parent wizard otherwise.
	 */
	public boolean isComplete() {
		return super.canFinish();
	}
	
	public abstract void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> subwizards);

	public abstract void flatten(ArrayList<PrioritizedFinishable> subwizards);
	
	//canFinish() and getNextPage() are final.
	//therefore, you should override "isComplete" and "findNextPage()" instead if you must muck with those.
	public final boolean canFinish() {
		if ( _parent_wizard == null ) {
			return isComplete();
		}
		return _parent_wizard.canFinish();
	}
	
	protected IWizardPage findNextPage(IWizardPage currentPage) {
		return super.getNextPage(currentPage);
	}

	//canFinish() and getNextPage() are final.
	//therefore, you should override "isComplete" and "findNextPage()" instead if you must muck with those.
	public final IWizardPage getNextPage(IWizardPage currentPage) {
		IWizardPage rc = findNextPage(currentPage);
		if ( rc == null && _parent_wizard != null ) {
			// When this wizard runs out of pages, navigation continues in the parent's sequence
			// from the same page.
			rc = _parent_wizard.getNextPage(currentPage);
		}
		return rc;
	}
	
	public boolean performFinish() {
		//with a parent, route the finish back to the parent.  Otherwise run everything that's
		//selected for execution, in priority order.
		if ( _parent_wizard != null ) {
			return _parent_wizard.performFinish();
		}
		ArrayList<PrioritizedFinishable> subwizards = new ArrayList<PrioritizedFinishable>();
		flatten(subwizards);
		// The tasks are ordered by PrioritizedFinishable's natural ordering.
		Collections.sort(subwizards);
		for ( PrioritizedFinishable subwizard : subwizards ) {
			String error_message = null;
			boolean failed = false;
			// A failed preflight aborts the rest and returns false, while tasks that already ran
			// stay done.
			if ( ! subwizard.preflight() ) {
				return false;
			}
			try {
				// fork=true and cancelable=true; cancelling surfaces as InterruptedException.
				getContainer().run(true, true, subwizard);
			} catch (InvocationTargetException e) {
				Debug.log.out("BaseWizardOption - unable to run automatic configuration",e);
				error_message = ExceptionUtils.getMessageForUser(e);
				failed = true;
			} catch (InterruptedException e) {
				error_message = TextFactory.getText("Operation_Canceled");
				failed = true;
			}
			// An error or cancel stops the remaining tasks and finishing returns false; tasks that
			// already ran stay done. A null message clears an earlier one.
			if ( getContainer() instanceof TitleAreaDialog ) { 
				((TitleAreaDialog)getContainer()).setErrorMessage(error_message);
			}
			if ( failed ) {
				return false;
			}
		}
		return true;
	}

	public final void setParentWizard(CompoundWizard parent) {
		_parent_wizard = parent;
	}
}
