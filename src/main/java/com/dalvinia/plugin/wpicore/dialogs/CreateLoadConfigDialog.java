/*
 * Collects a name, a maximum user count and a network speed, and turns them into a stepped load
 * profile for one test case. The constructor builds a temporary profile only to estimate a default
 * maximum, and recalculate derives the per-step user count from it. Each edit of the name or users
 * field runs revalidate. revalidate stores valid values back into the fields, shows a warning and
 * enables or disables the OK button, which is relabelled View_Report. getLoadProfile builds the
 * final profile from these fields and the speed picked in the combo. It parses the stored strings,
 * so it should run after a successful validation.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedSelectionListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.Duration;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateLoadConfigDialog extends TitleAreaDialog implements ModifyListener, NetworkSpeedSelectionListener{
    private Repository _repository;
    private ValidatedText _name, _users;
    private HTTPTestCase _testcase;
    private String _configName; // load profile name
    private String _maxUsers; // maximum number of users
    private String _numIncrUsers; // initial # of users and # by which users will increase in # of users.  The same as _maxUsers/10.
    private NetworkSpeedSetting _speedSetting;
    /**
     * Read only when the dialog area is built, to pick the speed setting that is selected at
     * first.
     */
    private int _bandwidth_BpS = 57344; // default network speed
    private Label _warningLabel;
    /**
     * One instance, set to run units 0 and duration 10 in the constructor, is shared by the
     * temporary profile and every profile getLoadProfile returns.
     */
    private FixedDurationConfiguration _durationConfig;
    private Composite _body;
    /**
     * Kept from createButton because setWarning enables and disables it.
     */
    private Button _okButton;
    

    public CreateLoadConfigDialog(Shell parentShell, Repository repos, HTTPTestCase testcase)
    {
        super(parentShell);
        
        _repository = repos;
        
        _testcase = testcase;
        VUProfileStep vups = new VUProfileStep();
        vups.setIncreaseDuration(new Duration(1, Duration.Unit.MINUTES));
        vups.setIncreasePeriod(new Duration(1, Duration.Unit.MINUTES));
        _durationConfig = new FixedDurationConfiguration();
        

        
        // This profile exists only to estimate a default maximum user count and is then discarded.
        LoadProfile lp = new LoadProfile("createtemplp");
        lp.setVUProfile(vups);
        lp.setTestDurationConfiguration(_durationConfig);
        LoadProfileEntry lpe = new LoadProfileEntry(testcase);
                
        lp.add(lpe);
        
        _maxUsers = Long.valueOf(lp.getEstimatedMaxUsers()).toString();
        _durationConfig.setRunUnits(0);
        _durationConfig.setRunDuration(10);

        // Derives _numIncrUsers from the estimate; for an estimate of 25 that is ceil(2.5) = 3.
        recalculate();
    }
   
    
    @Override   
    protected Control createContents(Composite parent) {
        Control result = super.createContents(parent);
	    setTitle(TextFactory.getText("CreateLoadConfigDialog.title"));
	    setMessage(TextFactory.getText("CreateLoadConfigDialog.message",new Object[]{_testcase.getName(), _repository.getShortName()}), IMessageProvider.INFORMATION);
	    
        return result;
    }
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        
        container.setLayout(new BorderLayout());
        _body = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);
       	    

        Composite panel = new Composite(_body, SWT.NONE);
        panel.setLayout(new GridLayout(1,false));
        panel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        
        Label line1 = new Label(panel, SWT.NONE);
        line1.setText(TextFactory.getText("CreateLoadConfigDialog.line1", new Object[]{_testcase.getName()}));
        line1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        
        // allow user to specify parameters
        
        Composite namePanel = new Composite(_body, SWT.NONE);
        namePanel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        namePanel.setLayout(new GridLayout(3,false));

        Label lblConfigName = new Label(namePanel, SWT.NONE);
        lblConfigName.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        lblConfigName.setText(TextFactory.getText("Name:"));
        _name = new ValidatedText(namePanel, SWT.BORDER);
        _name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        // Picks an unused default name before the modify listener is attached, so setting the text
        // does not trigger validation.
        getLoadProfileName();
        _name.setText(_configName);
        _name.addModifyListener(this);
        Label configNameInfo = new Label(namePanel, SWT.NONE);
        configNameInfo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        configNameInfo.setText("  "+TextFactory.getText("CreateLoadConfigDialog.configNameInfo"));
        
        Spacer s = new Spacer(_body,1,5);
        s.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
        
        Composite usersPanel = new Composite(_body, SWT.NONE);
        usersPanel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        usersPanel.setLayout(new GridLayout(3,false));

        
        Label lblUsers= new Label(usersPanel, SWT.NONE);
        lblUsers.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        lblUsers.setText(TextFactory.getText("Maximum_Users"));
        
    	_users = new ValidatedText(usersPanel, SWT.BORDER);
    	_users.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2 , 1));
    	_users.setText(_maxUsers);
        // The verifier limits typing, but revalidate still parses the text, so a value too large
        // for an int still gets warning3.
        _users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    	_users.addModifyListener(this);
        
    	Label usersHint = new Label(usersPanel, SWT.NONE);
    	usersHint.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
    	usersHint.setText("  "+TextFactory.getText("CreateLoadConfigDialog.maxInfo"));

    	Spacer s2 = new Spacer(_body,1,5);
    	s2.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));

    	// Network Speed
    	Composite speedPanel = new Composite(_body, SWT.NONE);
    	speedPanel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
    	speedPanel.setLayout(new GridLayout(3,false));
    	
    	Label speedLabel = new Label(speedPanel, SWT.NONE);
    	speedLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false , false, 1, 1));
    	speedLabel.setText(TextFactory.getText("Network_Speed"));
    	NetworkSpeedCombo speedCombo = new NetworkSpeedCombo(speedPanel);
    	// The speed setting matching the default bandwidth is used unless the user picks another
    	// one in the combo.
    	_speedSetting = NetworkSpeedSettingManager.getInstance().getSettingForValue(_bandwidth_BpS);
    	speedCombo.setSelection(_speedSetting);
    	speedCombo.addSelectionListener(this);

    	Label networkHint = new Label(speedPanel, SWT.NONE);
    	networkHint.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3 , 1));
    	networkHint.setText("  "+TextFactory.getText("CreateLoadConfigDialog.networkInfo"));
    	
    	Spacer s3 = new Spacer(_body,1,5);
    	s3.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
    	
    	_warningLabel = new Label(_body, SWT.NONE);
    	_warningLabel.setText("");
    	_warningLabel.setForeground(_warningLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
    	

        
        _body.layout();        
        
        return area;
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        if( id== IDialogConstants.OK_ID)
    	{
    		// The OK button is relabelled and kept so that validation can enable or disable it.
    		_okButton = super.createButton(parent, id, TextFactory.getText("View_Report"), defaultButton);
    		return _okButton;
    	}
    	else
    		return super.createButton(parent, id, label, defaultButton);
    }

    public String getTitle() {
        return "";
    }
    private void recalculate()
    {
    	synchronized(_maxUsers)
    	{
    		int nmax = Integer.parseInt(_maxUsers);
    		// Computes ceil(max / 10) in float arithmetic, used as both the starting users and the
    		// users added per step; for example 25 gives 3, 10 gives 1 and 0 gives 0.
    		_numIncrUsers = Integer.toString((new Double(Math.ceil(nmax/10.0f))).intValue());
    		
	    	
    	}
    }
    private void getLoadProfileName()
    {
        java.util.List<String> profileNames = new ArrayList<String>();
        for (LoadProfile loadprofile : (List<LoadProfile>)(List)_repository.getProfileList())
        {
            profileNames.add(loadprofile.getName());
        }
        // Builds the list of existing profile names so that NameManager can derive a new name from
        // the default profile name without clashing with any of them.
        _configName = NameManager.getInstance().getNewItemName(LoadProfile.getDefaultName(), profileNames);
    }
    /**
     * A failed validation closes the dialog with CANCEL, so the caller must check the return code
     * before calling getLoadProfile.
     */
    protected void okPressed() {
        if (!revalidate())
        {
            setReturnCode(CANCEL);
            close();
        }
        else
        {
            setReturnCode(OK);
            close();
        }
    }
    public void modifyText(ModifyEvent e) {
    	// Events are compared against the underlying text widgets, so only the name and users
    	// fields trigger validation.
    	if(e.getSource() == _name.getTextWidget() || 
    	   e.getSource() == _users.getTextWidget())
    	{
    		revalidate();
    	}
    }   
    
    private boolean revalidate()
    {
        String name = _name.getText().trim();
        // A name that is blank after trimming is rejected with warning1.
        if (name==null || name.equals(""))
        {
            setWarning("warning1");
            return false;
        }
        else
            _configName = name;
        
        // Make sure name is unique
        for (LoadProfile loadprofile : (List<LoadProfile>)(List)_repository.getProfileList())
        {
            // Names are compared exactly and case-sensitively against every profile in the
            // repository; a match gives warning2.
            if (loadprofile.getName().equals(name))
            {
                setWarning("warning2");
                return false;
            }
        }
        
        String susers = _users.getText().trim();
        // Both an empty count and one that does not parse as an int give warning3.
        if(susers==null || susers.equals(""))
        {
        	setWarning("warning3");
        	return false;
        }
        else
        {
        	try
        	{
        		Integer.parseInt(susers);
        	}
        	catch (NumberFormatException nfe)
        	{
        		setWarning("warning3");
        		return false;
        	}
        	// _maxUsers changes only after a successful parse, so recalculate never sees an
        	// unparseable value.
        	_maxUsers = susers;
        }
        
        
        recalculate();
        
        setWarning(null);
        
        return true;
    }
    private void setWarning(String text)
    {
        if (text == null)
        {
            _warningLabel.setText("");
            _okButton.setEnabled(true);
            _body.layout();
        }
        else
        {
            _warningLabel.setText(TextFactory.getText("CreateLoadConfigDialog."+text));
            _okButton.setEnabled(false);
            _body.layout();
        }
    }

	public void speedSettingChanged(NetworkSpeedCombo combo, NetworkSpeedSetting setting) 
	{
		// Records the combo's latest choice, which getLoadProfile applies to the profile entry.
		_speedSetting = setting;
	}
	/**
	 * Builds a new profile on each call: it starts with _numIncrUsers users and adds that many
	 * every minute up to _maxUsers. For example, a maximum of 25 starts at 3 and grows 3, 6, 9 and
	 * so on, with the limit capping it at 25.
	 */
	public LoadProfile getLoadProfile()
	{
		
		LoadProfile lp = new LoadProfile(_configName);
		LoadProfileEntry lpe = new LoadProfileEntry(_testcase);
		lpe.setSpeed(_speedSetting);
		
		lp.add(lpe);

		VUProfileStep vups = new VUProfileStep();
		vups.setIncreaseActive(true);
		int incr = Integer.parseInt(_numIncrUsers);
		vups.setStartUsers(incr);
		vups.setIncreaseUsers(incr);
		vups.setLimitActive(true);
		vups.setIncreaseDuration(new Duration(1, Duration.Unit.MINUTES));
		vups.setIncreasePeriod(new Duration(1, Duration.Unit.MINUTES));
		
		vups.setLimitUsers(Integer.parseInt(_maxUsers));
		lp.setVUProfile(vups);
        
		// Uses the same duration configuration object that the constructor prepared, not a copy.
		lp.setTestDurationConfiguration(_durationConfig);
		
		return lp;
	}
}
