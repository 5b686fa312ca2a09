/*
 * Sets up a test case's identity from the pages of an authentication sub-wizard that the user
 * actually visited. The listener registered in setContainer keeps _pages_travelled as the current
 * forward path through this wizard's own pages, and cuts it short when the user goes back. flatten
 * adds a finishable whose preflight walks that path in order, finishes each FinishablePage and
 * applies the identity from the last page that produced one. hasDynamicContent and
 * getLastViewedPage read the same list.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class AbstractAuthenticationWizard extends SubWizard {
	public AbstractAuthenticationWizard(final HTTPTestCase httptc) {
		Assert.isNotNull(httptc);
		_testcase = httptc;
	}

	@Override
	public void flatten(final ArrayList<PrioritizedFinishable> finish_list) {
		finish_list.add(new PrioritizedFinishable() {
			@Override
			public boolean preflight() {
				Identity intended = null;
				// Later pages win: if visited pages A and B both yield identities, B's is applied.
				// Each FinishablePage is finished in visit order within this same loop.
				for (IWizardPage page: _pages_travelled) {
					Identity tmp = getIntendedIdentity(page);
					if (tmp != null)
						intended = tmp;
					if (page instanceof FinishablePage)
						((FinishablePage)page).finish();
				}
				// intended stays null when no visited page produced an identity, and that null is
				// passed on to the test case.
				applyIdentity(intended);
				return true;
			}
		});
	}
	
	/**
	 * Default mapping from a page to an identity; a page that is not an IdentityPage yields null,
	 * so it never overrides an earlier page's identity in preflight.
	 */
	protected Identity getIntendedIdentity(final IWizardPage page) {
		if (page instanceof IdentityPage)
			return ((IdentityPage)page).createIdentity();
		return null;
	}
	
	/**
	 * Calls createIdentity again on each visited IdentityPage, so every call builds fresh
	 * identities rather than reading a cached one.
	 */
	protected boolean hasDynamicContent() {
		for (IWizardPage page: _pages_travelled) {
			Identity tmp = getIntendedIdentity(page);
			if (tmp != null && tmp.hasDynamicContent())
				return true;
		}
		return false;
	}

	protected void applyIdentity(final Identity id) {
		_testcase.setIdentity(null, id);
	}

	protected abstract FixedIdentity getSniffedIdentity();

	/**
	 * Prefers the container's current page when it belongs to this wizard; otherwise falls back to
	 * the newest page in the travelled path, or null when none has been recorded.
	 */
	protected IWizardPage getLastViewedPage() {
		IWizardContainer container = getContainer();
		if (container != null) {
			IWizardPage page = container.getCurrentPage();
			if (page != null && page.getWizard() == this)
				return page;
		}
		if (_pages_travelled.isEmpty())
			return null;
		return CollectionUtils.last(_pages_travelled);
	}
	
	@Override
	public void setContainer(final IWizardContainer container) {
		super.setContainer(container);
		// With a null container only the superclass is updated and no listener is registered.
		// Otherwise the container must implement IPageChangeProvider, or the cast below throws
		// ClassCastException.
		if (container == null)
			return;
		((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener() {
			@Override
			public void pageChanged(final PageChangedEvent event) {
				// Record pages of this wizard as they are visited; going back drops the later ones.
				IWizardPage page = (IWizardPage)event.getSelectedPage();
				// Pages of other wizards sharing the container are ignored, so the path holds only
				// this wizard's pages.
				if (page.getWizard() != AbstractAuthenticationWizard.this)
					return;
				int index = _pages_travelled.indexOf(page);
				if (index < 0)
					_pages_travelled.add(page);
				else {
					// Example: with path [A,B,C], returning to B gives index 1, and subList(2,3)
					// is cleared, leaving [A,B].
					_pages_travelled.subList(index+1, _pages_travelled.size()).clear();
				}
			}
		});
	}

	/**
	 * Package-visible and ordered by visit; the initial capacity of 4 only sizes the backing
	 * array.
	 */
	final List<IWizardPage> _pages_travelled = new ArrayList<IWizardPage>(4);
	protected final HTTPTestCase _testcase;
}
