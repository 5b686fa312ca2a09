/*
 * A web-form authentication wizard that walks the user through finding credentials in the test
 * case, choosing how to share them (a new dataset, an existing dataset or the test case identity),
 * optionally building a dataset, and then validating the identity. The page-changing listener
 * registered in setContainer carries state between pages. Leaving the search page runs the search,
 * stores the result in _configuration_state, blocks navigation if the search fails, and primes the
 * dataset page. Entering the validation page fills in a suggested identity and dataset based on
 * the page being left. findNextPage routes by the sharing option, and isComplete decides whether
 * Finish is allowed from the last viewed page.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AbstractAuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CreateDatasetPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.CredentialSharingPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.DatasetCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityEntryPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

public class WebFormWizard extends AbstractAuthenticationWizard {
	/**
	 * Stays null until a forward move off the search page succeeds; getSniffedIdentity tolerates
	 * null, but applyIdentity dereferences it directly.
	 */
	WebFormConfigurator _configuration_state = null;
	CredentialSearchPage _search_page;
	CredentialSharingPage _sharing_page;
	CreateDatasetPage _create_dataset;
	IdentityEntryPage _id_validate_page;
	private FormToolkitCreator _toolkit_creator;
	/**
	 * Set after a successful search and consumed once by the page-changed listener, so the dataset
	 * editor opens automatically only on the first arrival.
	 */
	boolean _auto_edit_new_dataset;
	DatasetCredentialOption _reuse_dataset_option;
	
	private final ProRequirementSynchronizer _requires_pro;
	final Repository _repo;
	
	/**
	 * isComplete requires an identity that maps both fields, and the same set is handed to the
	 * validation page twice.
	 */
	public static final Set<IdentityField> ESSENTIAL_FIELDS = 
			Collections.unmodifiableSet(EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
	public static final String WIZARD_NAME = TextFactory.getText("AuthenticationWizard.type.webform");
	
	public WebFormWizard(FormToolkitCreator toolkit_creator, Repository repo, HTTPTestCase httptc, ProRequirementSynchronizer pro_sync) {
		super(httptc);
		_toolkit_creator = toolkit_creator;
		// repo is checked here but pro_sync is not, even though addPages uses it on every call.
		Assert.isNotNull(repo);
		_repo = repo;
		_requires_pro = pro_sync;
		setWindowTitle(TextFactory.getText("WebFormWizard.window_title"));
	}

	@Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finish_array) {
	}
	
	@Override
	public void flatten(ArrayList<PrioritizedFinishable> finish_array) {
		// Before we do anything, check if we're allowed.
		finish_array.add(new PrioritizedFinishable(Integer.MIN_VALUE) {
			// A LITE result from requesting DEMO mode rejects the finish, as does a missing search
			// result; any other mode passes on to the configuration check.
			@Override public boolean preflight() {
				switch (ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.DEMO, _testcase)) {
					case LITE: return false;
					default: break;
				}
				
				// No configuration means the credential search never succeeded.
				if (_configuration_state == null) return false;
				return true;
			}

			// Does no work; this finishable only contributes its preflight check.
			@Override 
			public void run(IProgressMonitor progress) 
					throws InvocationTargetException, InterruptedException {
			}});
		super.flatten(finish_array);
	}
	
	@Override
	public boolean hasDynamicContent() {
		return true;
	}
	
	@Override
	protected void applyIdentity(Identity identity) {
		// The values are always assigned to the search configuration, but they are copied to the
		// test case only when it has no identity of its own yet.
		_configuration_state.assignValues(identity);
		if (_testcase.getIdentity(null) == null)
			super.applyIdentity(identity);
	}
	
	@Override
	protected FixedIdentity getSniffedIdentity() {
		if (_configuration_state == null) return null;
		return _configuration_state.getRecordedIdentity();
	}
	
	@Override
	public void addPages() {
		// The search and sharing pages connect to the pro synchronizer directly, while the dataset
		// and validation pages each get their own child synchronizer.
		_search_page = new CredentialSearchPage("search", _toolkit_creator);
		addPage(_search_page);
		_requires_pro.connectToWizardPage(_search_page);

		_reuse_dataset_option = new DatasetCredentialOption(_repo, null);
		_sharing_page = new CredentialSharingPage(
				"share", 
				_toolkit_creator,
				new CredentialOption("AuthenticationWizard.share.create_dataset", null),
				_reuse_dataset_option,
				new TestcaseCredentialOption(_repo, _testcase, null));
		_sharing_page.setPreferredSelections(OPTION_REUSE_TESTCASE, OPTION_CREATE_DATASET);
		// The listener is given this wizard so that toggling a sharing option can update it.
		_sharing_page.setToggleListener(new ButtonUpdateListener(this));
		// The wizard name is used as the format argument for the sharing texts and both page
		// titles.
		Object[] wm = new Object[] {WIZARD_NAME};
		_sharing_page.configureText("AuthenticationWizard.share",wm, wm, null, null);
		addPage(_sharing_page);
		_requires_pro.connectToWizardPage(_sharing_page);

		_create_dataset = new CreateDatasetPage("createds", _repo, _testcase, _requires_pro.createChild());
		_create_dataset.setTitle(TextFactory.getText("AuthenticationWizard.createds.title", wm));
		addPage(_create_dataset);

		_id_validate_page = new IdentityEntryPage(_repo, _testcase, ESSENTIAL_FIELDS, ESSENTIAL_FIELDS, _requires_pro.createChild());
		_id_validate_page.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", wm));
		addPage(_id_validate_page);
	}

	@Override
	public void setContainer(IWizardContainer container) {
		super.setContainer(container); 

		// A null container means the wizard is being detached, so there is nothing to attach
		// listeners to.
		if (container == null)
			return;

		// The idea behind this listener is to collect identities from any previous pages.
		IPageChangingListener listener = new IPageChangingListener() {
			@Override
			public void handlePageChanging(PageChangingEvent e) {
				final IWizardPage current = (IWizardPage)e.getCurrentPage();
				final Object to = e.getTargetPage();
				// A move counts as backward when the target is the current page's previous page.
				// Such moves are ignored, so going back never reruns the search or overwrites the
				// suggestions.
				final boolean back = current != null && current.getPreviousPage() == to;
				
				if (back)
					return;
				
				if (current == _search_page) {
					_configuration_state = _search_page.findUsages(_testcase);
					// Setting doit to false keeps the user on the search page, where findUsages
					// has already put an error message.
					e.doit = _configuration_state != null; 
					if (_configuration_state != null) {
						// Prime the create dataset page in case we use it.
						_create_dataset.fillDataset(Collections.<FixedIdentity>singletonList(
								_configuration_state.getRecordedIdentity()));
						_auto_edit_new_dataset = true;
					}
				} else if (to == _id_validate_page) {
					// Fill out the username and password from the testcase / dataset they selected for us.
					Identity suggestion = null;
					DataSet suggested_dataset = null;
					if (current == _sharing_page) {
						switch (_sharing_page.getSelectedOption()) {
						case OPTION_CREATE_DATASET:
							// Leaves both the dataset and the identity suggestion null.
							break;
						case OPTION_REUSE_DATASET:
							suggested_dataset = _reuse_dataset_option.getSelectedDataset();
							suggestion = _sharing_page.suggestIdentity(getSniffedIdentity());
							break;
						case OPTION_REUSE_TESTCASE:
							suggestion = _sharing_page.suggestIdentity(getSniffedIdentity());
							break;
						}
					} else if (current == _create_dataset) {
						suggested_dataset = _create_dataset.getDataset();
						suggestion = _create_dataset.createIdentity();
					} else {
						// Moves from any other page are only logged, and the validation page then
						// receives a null dataset and a null identity.
						Debug.log.out("WebFormWizard: got to id verify page from " + current);
					}
					_id_validate_page.setSuggestedDataSet(suggested_dataset);
					_id_validate_page.setIdentity(suggestion);
				}
			}
		};
		
		// The two dialog types are handled separately because each has its own
		// addPageChangingListener. Any other container is rejected.
		if (container instanceof WizardDialog) {
			((WizardDialog)container).addPageChangingListener(listener);
		} else if (container instanceof WpiWizardDialog2) {
			((WpiWizardDialog2)container).addPageChangingListener(listener);
		} else {
    		throw new IllegalArgumentException("Unsupported container type: " + container.getClass());
		}
		
		((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener() {
			@Override
			public void pageChanged(final PageChangedEvent e) {
				// This fires once only: the flag is cleared, so later visits to the dataset page
				// do not reopen the editor.
				if (e.getSelectedPage() == _create_dataset && _auto_edit_new_dataset) {
					_create_dataset.activateEditor();
					_auto_edit_new_dataset = false;
				}
			}});
	}
	
	@Override
	protected IWizardPage findNextPage(IWizardPage current) {
		// Notify any listeners.
		_requires_pro.notifyListeners();
		
		if (current == _sharing_page) {
			// For example, option 0 leads to the dataset page, options 1 and 2 lead to the
			// validation page, and any other value ends navigation.
			switch (_sharing_page.getSelectedOption()) {
			case OPTION_CREATE_DATASET: return _create_dataset;
			case OPTION_REUSE_DATASET:  return _id_validate_page;
			case OPTION_REUSE_TESTCASE: return _id_validate_page; 
			default:
				// Unknown option: no next page.
				return null;
			}
		} else if (current == _create_dataset && !_create_dataset.needsUserToAssociateFields()) {
			return null;
		}
		
		return super.findNextPage(current);
	}
	
	@Override 
	public boolean isComplete() {
		IWizardPage current = getLastViewedPage();
		// For example, finishing from the sharing page with option 1 fails below, because only
		// option 2 can finish there.
		if (current == null || !current.isPageComplete()) 
			return false;
		if (current == _sharing_page && _sharing_page.getSelectedOption() != OPTION_REUSE_TESTCASE)
			return false;
		if (current == _create_dataset && _create_dataset.needsUserToAssociateFields())
			return false;
		
		Identity id = getIntendedIdentity(current);
		if (id == null) return false;
		
		// An identity that maps only USERNAME fails here, because PASSWORD is missing from its key
		// set.
		return IdentityField.mapFields(id).keySet().containsAll(ESSENTIAL_FIELDS);
	}
	
	@Override 
	protected Identity getIntendedIdentity(IWizardPage current) {
		if (current == _sharing_page) {
			// The sniffed identity is null before a successful search, so the suggestion comes
			// from the sharing page alone.
			return _sharing_page.suggestIdentity(getSniffedIdentity());
		} else {
			return super.getIntendedIdentity(current);
		}
	}
	
	/**
	 * These values are compared against getSelectedOption, and they match the order in which
	 * addPages passes the three options to CredentialSharingPage.
	 */
	static final int OPTION_CREATE_DATASET = 0, OPTION_REUSE_DATASET = 1, OPTION_REUSE_TESTCASE = 2;
}
