/*
 * Builds a test-case configuration wizard from optional hostname pages, a novice page and an
 * expert page, each listing options that run sub-wizards or tasks on finish. One
 * ProRequirementSynchronizer root, made first, hands child nodes to the options and pushes its Pro
 * state to both pages' charts when a toggle changes or the user navigates. The novice page's
 * advanced toggle decides whether the expert page is visited. The expert page's toggle disables
 * the expert options and limits finishing to the hostname step.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.verification.NetworkArtifactRemover;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Runner;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.GuidedAndAutomaticOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.plugin.wpicore.wizards.composite.RunTaskOption;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnameFilterWizardPage;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnamePickerWizardPage;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationWizard;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ConfigurationWizardStarter2 extends CompoundWizard {
	public ConfigurationWizardStarter2(TestcaseSelection selection) {
		// Must exist before createNoviceOptions runs below, since that method calls createChild
		// and createRequirement on it.
		_requires_pro = new ProRequirementSynchronizer(selection._testcase);
		FormToolkitCreator toolkitCreator = new FormToolkitCreator(this);
		_test_selection = (TestcaseSelection)selection.clone();
		_toolkit_creator = toolkitCreator;
		_novice_options = createNoviceOptions(selection,_toolkit_creator);
		_expert_options = createExpertOptions(selection,_toolkit_creator);
		setDefaultPageImageDescriptor( WPImageCache.getInstance().getImageDescriptor("logo32.png") );
		setWindowTitle( TextFactory.getText("ConfigurationWizardStarter.window_title",new Object[] { selection.getRootTestcase().getName()} ) );
	}
	
	public void dispose() {
		_toolkit_creator.dispose(this);
		super.dispose();
	}

	/**
	 * Order matters: findNextPage skips the expert page by asking for the page after it, so the
	 * expert page must follow the novice page.
	 */
	public void addPages() {
		addHostnameConfigurationPages();
		createNovicePage();
		addPage(_novice_page);
		createExpertPage();
		addPage(_expert_page);
	}
	
	private void addHostnameConfigurationPages() {
		_hostname_picker_page = new HostnamePickerWizardPage("hostname_picker",_test_selection.getRootTestcase());
		_hostname_filter_page = new HostnameFilterWizardPage("hostname_filter",_test_selection.getRootTestcase());
		_hostname_picker_page.addListener(new Listener() {
			public void handleEvent(Event event) {
				// Each new hostname choice becomes the filter's primary hostname, and the filter
				// view is rebuilt.
				_hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());
				_hostname_filter_page.refresh();
			}
		});
		// The initial selection is copied over below because the listener only reacts to later
		// changes.
		_hostname_picker_page.configure(_hostname_filter_page.getPreferences());
		_hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());
		// With no meaningful choices neither page is added, yet the finish preflight still calls
		// apply on the filter page.
		if ( _hostname_filter_page.hasMeaningfulChoices() ) {
			if ( _hostname_filter_page.needsPreferredHostname() ) { 
				addPage(_hostname_picker_page);
			}
			addPage(_hostname_filter_page);
		}
	}

	private void createNovicePage() {
		_novice_page = new MultiWizardLaunchPageWithToggle("noviceWizards",_toolkit_creator,_novice_options);
		_novice_page.configureText("WizardLaunchPage.noviceWizards",null,null,new String[] { _test_selection.getRootTestcase().getName() },null);	
		// connectToWizardPage registers a listener that immediately evaluates the requirement tree
		// and sets the page chart's label.
		_requires_pro.connectToWizardPage(_novice_page);
		_novice_page.addAdvancedToggleListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Unchecked means the user stays on the default path, so expert options go back to
				// their default selections.
				boolean useDefaultSelections = !((Button)e.widget).getSelection();
				//in the "Off" mode, reset the checks back to their regular states
				if ( useDefaultSelections ) {
					for ( SubWizardOption option : _expert_options ) {
						option.restoreDefaultSelection();
					}
				}
				// Next-page behaviour depends on this toggle through findNextPage, so the buttons
				// are refreshed.
				getContainer().updateButtons();
				//you can hit the expert page from the novice wizard
				_requires_pro.notifyListeners();
			}
		});
	}

	private void createExpertPage() {
		_expert_page = new MultiWizardLaunchPageWithToggle("expertWizards",_toolkit_creator,_expert_options);
		_requires_pro.connectToWizardPage(_expert_page);
		_expert_page.configureText("WizardLaunchPage.expertWizards",null,null,new String[] { _test_selection.getRootTestcase().getName() },null);
		_expert_page.addAdvancedToggleListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: checking the toggle gives false here, so expert options are disabled,
				// going back is blocked, and shouldRunWizards turns false.
				boolean useDefaultSelections = !((Button)e.widget).getSelection();
				for ( SubWizardOption option : _expert_options ) {
					option.setEnabled(useDefaultSelections);
				}
				_expert_page.allowFlipToPreviousPage(useDefaultSelections);
				getContainer().updateButtons();
				_requires_pro.notifyListeners();
			}
		});
	}

	private SubWizardOption[] createNoviceOptions(TestcaseSelection selection, FormToolkitCreator toolkitCreator) {
		HTTPTestCase rootTestcase = selection.getRootTestcase();
		// The authentication wizard and its option are both handed the same child node under the
		// root.
		ProRequirementSynchronizer authRequiresPro = _requires_pro.createChild();
		AuthenticationWizard authenticator = new AuthenticationWizard(toolkitCreator, selection._repository, rootTestcase, authRequiresPro);
		BaseWizardOption authOption = new BaseWizardOption(authenticator,"WizardLaunchPage.authentication.",authRequiresPro);
		authOption.setDefaultRunState(authenticator.isConfigurationAdvised());
		
		// The ASM task gets a child whose own entry already requires Pro.
		RunTaskOption asmOption = new RunTaskOption(new Asm2Runner(rootTestcase),"WizardLaunchPage.asm.",_requires_pro.createRequirement());
		
		return new SubWizardOption[] { authOption, asmOption };
	}
	
	private SubWizardOption[] createExpertOptions(TestcaseSelection selection, FormToolkitCreator toolkitCreator) {
		HTTPTestCase rootTestcase = selection.getRootTestcase();
		
		RunTaskOption errorRemover = new RunTaskOption(new NetworkArtifactRemover(rootTestcase),"WizardLaunchPage.neterror.",null);
		// Replaces RunTaskOption's run-by-default with the system-wide network-error preference.
		errorRemover.setDefaultRunState(SystemProperties.getInstance().isRemoveNetworkErrors());
		
		GuidedAndAutomaticOption validationOption = new GuidedAndAutomaticOption(new ValidationWizard(rootTestcase, toolkitCreator),"WizardLaunchPage.validator.",null);
		return new SubWizardOption[] { errorRemover, validationOption };
	}
	
	public void flatten(ArrayList<PrioritizedFinishable> subwizards) {
		if ( !_finished ) {
			// Added even when the expert toggle stops the options; its preflight applies the
			// filter page's settings and returns true.
			subwizards.add(new PrioritizedFinishable(-1) {
				public boolean preflight() {
					_hostname_filter_page.apply();
					return true;
				}
			});
			if ( shouldRunWizards() ) {
				super.flatten(subwizards);
			}
		}
	}
	
	@Override
	public boolean performFinish() {
		try {			
			// On false, _finished stays false and the test case stays unconfigured, so a retry
			// flattens everything again.
			if ( !super.performFinish() ) {
				return false;
			}
			_finished = true;
			_test_selection.getRootTestcase().setConfigured(true);
			return true;
		} finally {
			// In finally, so the dynamic-content rescan and the immediate display refresh happen
			// after success, failure or an exception alike.
			_test_selection._testcase.scanForDynamicContent();
			RefreshManager.getInstance().refreshNow(getShell().getDisplay());
		}
	}

	@Override
	public boolean isComplete() {
		// With the expert toggle checked the wizard can finish regardless of the options' own
		// completion state.
		if ( !shouldRunWizards() ) { 
			return true;
		}
		return super.isComplete();
	}
	
	private boolean shouldRunWizards() {
		// Reads the expert page's toggle, so it needs that page's control to have been created.
		return !_expert_page.isAdvancedSelected();
	}
	
	protected IWizardPage findNextPage(IWizardPage currentPage) {
		//you can hit the expert page from the novice wizard
		_requires_pro.notifyListeners();
		// Example: on the expert page with its toggle checked there is no next page.
		if ( currentPage == _expert_page ) {
			if ( !shouldRunWizards() ) { 
				return null;
			}
		} else if ( currentPage == _novice_page && !_novice_page.isAdvancedSelected() ) {
			//without the advanced toggle on the novice page, skip past the expert page
			currentPage = _expert_page;
		}
		return super.findNextPage(currentPage);
	}
	
	//no going back from the expert page once its advanced toggle is selected
	public IWizardPage getPreviousPage(IWizardPage page) {
		if ( page == _expert_page && _expert_page.isAdvancedSelected() ) {
			return null;
		}
		return super.getPreviousPage(page);
	}
	
	private boolean _finished = false;	//used to mark that the test has been correctly configured
	private final SubWizardOption[] _novice_options;
	private final SubWizardOption[] _expert_options;
	
	private final TestcaseSelection _test_selection;
	private final ProRequirementSynchronizer _requires_pro;
	
	//for tracking the hostname pickers
	private HostnamePickerWizardPage _hostname_picker_page;
	private HostnameFilterWizardPage _hostname_filter_page;
	
	//for completing the forms
	private FormToolkitCreator _toolkit_creator;
	
	/**
	 * Created in addPages, not the constructor, so these are null until the pages are added.
	 */
	MultiWizardLaunchPageWithToggle _novice_page;
	MultiWizardLaunchPageWithToggle _expert_page;
}
