package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.AuthenticationScanner;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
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
import com.dalvinia.plugin.wpicore.wizards.authentication2.IdentityPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.TestcaseCredentialOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;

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

/**
 * Configures server authentication for a recorded HTTP testcase, plus proxy credentials when the
 * recording shows proxy authentication. The traffic is scanned once, in the constructor.
 */
public class ConnectionNegotiationWizard extends AbstractAuthenticationWizard
{
    /**
     * Construct the connection negotiation wizard.
     * @param creator			creator used to initialize and deploy tookits
     * @param repo				repository for storing or modifying identities
     * @param httptc			testcase to configure
     * @param requires_pro		controller identifying if Pro is required
     */
    public ConnectionNegotiationWizard(
    		FormToolkitCreator creator, 
    		Repository repo, 
    		HTTPTestCase httptc, 
    		ProRequirementSynchronizer requires_pro)
    {
        super(httptc);
        
        Assert.isNotNull(repo);
        _repo = repo;
        _toolkit_factory = creator;
        setWindowTitle(TextFactory.getText("ConnectionNegotiationWizard.windowtitle"));
        
        // The scan runs here, before any page exists. addPages, getSniffedIdentity, the
        // finishables and isConfigurationAdvised all read this one analysis.
        _auth_scanner = new AuthenticationScanner(httptc);
        _auth_scanner.run();
        
        _requires_pro = requires_pro;
    }
    
    @Override
	public void addPages()
    {
        // this should not be directly modified later as the pages depend on its build state
        ProRequirementSynchronizer dataset_sync = _requires_pro.createRequirement();
        // testcase_sync is shared by the "same identity" option and _constant_id_entry, so both
        // follow the same Pro requirement.
        ProRequirementSynchronizer testcase_sync = _requires_pro.createChild();
        
        // server authentication found in the recorded traffic
        AuthenticationUsageAnalysis analysis =_auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER);
        
        // create other options
        _reuse_dataset_option = new DatasetCredentialOption(_repo, dataset_sync);
        _constant_id_option = new CredentialOption("ConnectionNegotiationWizard.share.sameid", testcase_sync);
        
        // provide option to reuse identity (ie: nothing to configure)
        _use_diff_option = new CredentialSharingPage("share",
    			_toolkit_factory,
    			// create dataset
    			new CredentialOption("AuthenticationWizard.share.create_dataset",
    								_requires_pro.createRequirement()),
    			
    			// reuse (enter) dataset credentials
    			_reuse_dataset_option,
    			
    			// reuse recorded id
    			new TestcaseCredentialOption(_repo, _testcase, _requires_pro),
    			
    			// same identity
    			_constant_id_option,
    			
    			new CredentialOption("ConnectionNegotiationWizard.share.noid", null));
    	
        _requires_pro.connectToWizardPage(_use_diff_option);
    	
    	// set text for option set
    	Object[] args = new Object[] { WIZARD_NAME };
    	_use_diff_option.configureText("AuthenticationWizard.share",
    			args,
    			args,
    			null, null
    			);
    	
    	// sort options by "suggested"-ness
    	int options[];
    	// The order of the indices is the order of suggestion. With recorded authentication,
    	// reusing the testcase identity comes first, then creating a dataset. Without it, the
    	// dataset and manual-identity options are offered instead.
    	if (analysis.wasAuthenticationFound())
    	{
	    	options = new int[] { 
	    			OPTION_REUSE_TESTCASE,
	    			OPTION_CREATE_DATASET
	    	};
    	}
    	else
    	{
    		// no authentication found, reduce to just a couple
    		options = new int[] {
    				OPTION_REUSE_DATASET,
    				OPTION_MANUAL_IDENTITY
    		};
    	}
    	
    	_use_diff_option.setPreferredSelections(options);
        // isComplete depends on the selected option, so the buttons must refresh whenever the
        // selection toggles.
        _use_diff_option.setToggleListener(new ButtonUpdateListener(this));
        addPage(_use_diff_option);
               
        // option to create dataset and associate
        _create_dataset = new CreateDatasetPage("createds",
        		_repo, 
        		_testcase,
        		_requires_pro);
        _create_dataset.setTitle(TextFactory.getText("AuthenticationWizard.createds.title", args));
    	// The new dataset starts with the identities found in the recorded server traffic.
    	_create_dataset.fillDataset(analysis.getIdentities());
        addPage(_create_dataset);
        
        // ID editor for created identity
        _created_id_entry = new IdentityEntryPage(
        		_repo, 
        		_testcase, 
        		EnumSet.allOf(IdentityField.class), 
        		EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD), 
        		_requires_pro.createChild().createChild());
        _created_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", args));
        addPage(_created_id_entry);
        
        // ID editor for dataset identity
        _dataset_id_entry = new IdentityEntryPage(
        		_repo, 
        		_testcase, 
        		EnumSet.allOf(IdentityField.class),
        		EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD),
        		dataset_sync);
        _dataset_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", args));
        addPage(_dataset_id_entry);
        
        // ID editor for constant identity
        _constant_id_entry = new IdentityEntryPage(
        		_repo, 
        		_testcase, 
        		EnumSet.allOf(IdentityField.class),
                EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD),
                testcase_sync);
        _constant_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", args));
        addPage(_constant_id_entry);
        
        _reuse_testcase_id_entry = new IdentityEntryPage(
        		_repo, 
        		_testcase, 
        		EnumSet.allOf(IdentityField.class),
                EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD),
                _requires_pro.createChild());
        _reuse_testcase_id_entry.setTitle(TextFactory.getText("AuthenticationWizard.enterid.title", args));
        addPage(_reuse_testcase_id_entry);
        
        // add proxy page, if needed
        final AuthenticationUsageAnalysis proxy_analysis = _auth_scanner.getUsageAnalysis(HttpAuthenticationType.PROXY);
        // The proxy page is added only when proxy authentication was recorded. Otherwise
        // _proxy_page stays null, and every route to it below yields no next page, so the source
        // page becomes the last one.
        if (proxy_analysis.wasAuthenticationFound())
        {
        	_proxy_page = new ProxyIdentityPage("proxy", _toolkit_factory, proxy_analysis);
        	addPage(_proxy_page);
        }
    }
    
    /**
     * Get the next wizard page, given the page currently being previewed
     */
    @Override
	protected IWizardPage findNextPage(IWizardPage pg)
    {
    	if (pg == _use_diff_option)
    	{
    		// An index outside the known options falls through to the base class.
    		switch (_use_diff_option.getSelectedOption())
    		{
    		case OPTION_CREATE_DATASET:
                return _create_dataset;
    			
    		case OPTION_REUSE_DATASET:
    			return _dataset_id_entry;
    			
    		case OPTION_REUSE_TESTCASE:
    			return _reuse_testcase_id_entry;
    			
    		case OPTION_MANUAL_IDENTITY:
    			return _constant_id_entry;
    			
    		case OPTION_NO_IDENTITY:
    			return _proxy_page;
    		}
    	}
    	else if (pg == _create_dataset && !_create_dataset.needsUserToAssociateFields())
    	{
    		return _proxy_page;
    	}
    	else if (pg instanceof IdentityEntryPage)
    	{
    		return _proxy_page;
    	}
    	
    	return super.findNextPage(pg);
    }

    /**
     * Whether the wizard may finish from the last viewed page
     */
    @Override
	public boolean isComplete()
    {
    	IWizardPage pg = getLastViewedPage();
    	if (pg == null || !pg.isPageComplete()) return false;
    	
    	if (_proxy_page != null)
    	{
    		// proxy page is always the last one
    		return pg == _proxy_page;
    	}
    	else 
    	{
    	    if (pg == _use_diff_option)
    	    {
    	        // these options have no further page to configure
    	        return _use_diff_option.getSelectedOption() == OPTION_NO_IDENTITY || _use_diff_option.getSelectedOption() == OPTION_REUSE_TESTCASE;
    	    }
    	    else if (pg == _create_dataset)
    	    {
    	        return !_create_dataset.needsUserToAssociateFields();
    	    }
    	    else
    	    {
    	        // Any other complete identity page may finish the wizard.
    	        return pg instanceof IdentityPage;
    	    }
    	}
    }
    
    /**
     * Add listener to automatically prepare identity editors once it is determined
     * which one should be used
     */
	@Override
	public void setContainer(IWizardContainer wizard_container)
	{
		super.setContainer(wizard_container);
		
		// configure the page changing interface
		if (wizard_container == null) return;
		
		// This listener fills each identity editor before it is shown, so the editor reflects the
		// choices made on the page being left.
		IPageChangingListener chg_listener = new IPageChangingListener()
		{
			/**
			 * If going to an identity editor, populate with proper information
			 */
			public void handlePageChanging(PageChangingEvent event)
			{
				// Changes to any page other than an identity editor are ignored.
				if (!(event.getTargetPage() instanceof IdentityEntryPage)) return;
				
				Object origpage = event.getCurrentPage();
				
				// going to a dataset
				if (origpage == _use_diff_option && event.getTargetPage() == _dataset_id_entry)
				{
					// This is refreshed on every move from the selection page to the dataset
					// editor, so a dataset chosen after going back is picked up.
					DataSet dataset = _reuse_dataset_option.getSelectedDataset();
					_dataset_id_entry.setSuggestedDataSet(dataset);
				}
				
				// leaving the credential page: populate identity editors once
				if (origpage == _use_diff_option && _id_entry_pages_need_update)
				{
					_dataset_id_entry.setIdentity(
							_reuse_dataset_option.suggestIdentity(getSniffedIdentity()));
					
					_constant_id_entry.setIdentity(
							_constant_id_option.suggestIdentity(getSniffedIdentity()));
					
					// since options are modified at runtime and this routine may be called
					// as many times as the dialog back button is pressed, we do NOT want
					// to prepopulate server authentication information
					_id_entry_pages_need_update = false;
				}
				// going to reuse testcase id
				if (event.getTargetPage() == _reuse_testcase_id_entry)
				{
					_reuse_testcase_id_entry.setIdentity(
							_reuse_dataset_option.suggestIdentity(getSniffedIdentity()));
				}
				// going to created identity
				else if (origpage == _create_dataset)
				{
					// A fresh identity is built from the create-dataset page on every visit, so
					// edits made after pressing back are carried over.
					if (event.getTargetPage() == _created_id_entry)
					{
						DataSet dataset = _create_dataset.getDataset();
						Identity identity = _create_dataset.createIdentity();
						
						_created_id_entry.setSuggestedDataSet(dataset);
						_created_id_entry.setIdentity(identity);
					}
				}
			}
		};
		
		// Only these two container types take a page-changing listener. Any other container is
		// rejected, with its class name in the exception message.
		if (wizard_container instanceof WizardDialog)
		{
			((WizardDialog) wizard_container).addPageChangingListener(chg_listener);
		}
		else if (wizard_container instanceof WpiWizardDialog2)
		{
			((WpiWizardDialog2) wizard_container).addPageChangingListener(chg_listener);
		}
		else
		{
			throw new IllegalArgumentException(wizard_container.getClass().getName());
		}
		
		// activate the create identity viewer
		((IPageChangeProvider) wizard_container).addPageChangedListener(
				new IPageChangedListener()
				{
					public void pageChanged(PageChangedEvent event)
					{
						// wait for the page to be activated
						if (event.getSelectedPage() != _create_dataset) return;
						
						_create_dataset.activateEditor();
						// The listener removes itself, so the editor is activated only the first
						// time the create-dataset page is shown.
						event.getPageChangeProvider().removePageChangedListener(this);
					}
				});
	}
	
    /**
     * Add finishables, including the speculative authentication setting
     */
	@Override
	public void flatten(ArrayList<PrioritizedFinishable> flat)
	{
	    // Default settings are added first, then the base class's finishables, then speculative
	    // authentication.
	    this.flattenWithDefaultSettings(flat);
	    super.flatten(flat);
		flat.add(new PrioritizedFinishable()
        	{
    	    	@Override
				public boolean preflight()
    	    	{
    	    		// This follows the server analysis from construction, whatever credential
    	    		// option was chosen.
    	    		_testcase.setSpeculativeAuthentication(
    	    				_auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER).
    	    				recommendSpeculativeAuthentication());
    	    		
    	    		return true;
    	    	}
        	});
	}
    
    @Override
	protected FixedIdentity getSniffedIdentity()
    {
    	return _auth_scanner.getUsageAnalysis(HttpAuthenticationType.SERVER).getTopIdentity();
    }
    
    @Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> flat) 
    {
    	// The finishable acts on the testcase that is current at flatten time.
    	final HTTPTestCase testcase =_testcase;
    	
	    // change the order of the testcase as well as its corresponding
		// messages and then enumerate authentication additions
		PrioritizedFinishable finishable = new PrioritizedFinishable(-3)
        {
        	@Override
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException
        	{
        		// A total work of -1 is IProgressMonitor.UNKNOWN, so progress is shown as
        		// indeterminate.
        		monitor.beginTask(TextFactory.getText("ConnectionNegotiationWizard.organizing"), -1);
        		AuthenticationOrganizer.reorganize(testcase);
        		
            	// Enumeration runs after reorganize, so the applicator sees the reordered testcase
            	// and messages.
            	TestCaseEnumerator enumer = new TestCaseEnumerator(testcase, new AuthenticationApplicator());
            	enumer.enumerate();
            	
            	// If reorganize or enumerate throws, this line is not reached.
            	monitor.done();
        	}
        };
        
		
		flat.add(finishable);
    }
	
    /**
     * @return whether the scanner advises configuring authentication
     */
    public boolean isConfigurationAdvised()
    {
    	return _auth_scanner.isConfigurationAdvised();
    }
    
    
    // static information regarding wizard
    public static final String WIZARD_NAME = TextFactory.getText("AuthenticationWizard.type.http");

    /* configuration */
    private boolean _id_entry_pages_need_update = true;
    private FormToolkitCreator _toolkit_factory;
    final AuthenticationScanner _auth_scanner;
    
    final Repository _repo;				// repository for storing or modifying identities
    public final ProRequirementSynchronizer _requires_pro;	// controller object for identifying if Pro is required
    
    
    // options for customer to select from
    CredentialSharingPage _use_diff_option;		// page to select how credentials are provided
    CreateDatasetPage _create_dataset;			// dataset page for creating (reusing it too)
    IdentityEntryPage _created_id_entry;		// id entry for creating a dataset
    IdentityEntryPage _dataset_id_entry;		// exclusively dataset management
    IdentityEntryPage _constant_id_entry;		// exclusively constant identity
    IdentityEntryPage _reuse_testcase_id_entry;	// exclusively "reuse our own id"
    ProxyIdentityPage _proxy_page;
    
    // options that don't fit elsewhere
    DatasetCredentialOption _reuse_dataset_option;
    CredentialOption _constant_id_option;
    
    /* option constants */
    private static final int OPTION_CREATE_DATASET = 0;
    private static final int OPTION_REUSE_DATASET = 1;
    private static final int OPTION_REUSE_TESTCASE = 2;
    private static final int OPTION_MANUAL_IDENTITY = 3;
    private static final int OPTION_NO_IDENTITY = 4;
}
