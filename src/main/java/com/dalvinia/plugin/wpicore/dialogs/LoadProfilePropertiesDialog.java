/*
 * Edits a LoadProfile in a two-tab dialog: a General tab with the failure rate goal and proxy
 * configuration, and a Data Collection tab tied to the profile through an adapter. Each tab is
 * built by its own method when the dialog area is created, and each reads its starting values from
 * the profile. On OK, the data collection modifier commits, the goal is written back and the proxy
 * strategy is saved. Only when that save succeeds does the dialog close and every open load test
 * configuration editor revalidate. setActiveTab may be called before or after the dialog opens.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.ProfileDataCollectionModifier;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditor;
import com.dalvinia.plugin.wpicore.prefs.proxystrategy.ProxyStrategyConfigurationModifier;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LoadProfilePropertiesDialog extends WpiTitleAreaDialog
{
    /**
     * The profile is held for the dialog's lifetime; widgets read from it when they are built and
     * write to it on OK.
     */
    public LoadProfilePropertiesDialog(Shell shell, LoadProfile profile)
    {
        super(shell);
        _profile = profile;
    }

    public String getTitle() {
        return TextFactory.getText("Load_Configuration_Properties");
    }

    protected Control createDialogAreaControl(Composite parent)
    {
      _folder = new CTabFolder(parent, SWT.TOP);
      
      // The tab constants double as CTabItem insertion indexes, so General must be created first
      // to land at index 0 and Data Collection second at index 1; _active_tab then selects a tab
      // by that same index.
      final CTabItem general = new CTabItem(_folder, SWT.NULL, TAB_GENERAL);
      general.setControl(createGeneralSection(_folder));
      general.setText(TextFactory.getText("General"));
      
      final CTabItem data_collection = new CTabItem(_folder, SWT.NULL, TAB_DATA_COLLECTION);
      data_collection.setControl(createDataCollectionSection(_folder));
      data_collection.setText(TextFactory.getText("Data_Collection"));
      
      // Applies any tab chosen through setActiveTab before the folder existed.
      _folder.setSelection(_active_tab);
      return _folder;
    }

    private Control createGeneralSection(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        
        // One factory serves both rows because each create() call returns a fresh GridData; the
        // controls fill the width and grab extra horizontal space but not vertical space.
        final GridDataFactory common_gridding = GridDataFactory.swtDefaults();
        common_gridding.align(SWT.FILL, SWT.CENTER);
        common_gridding.grab(true, false);
        
        _failure_rate_goal = new FailureRateGoalEditor(composite,
           TextFactory.getText("Failure_Rate_Goal"), TextFactory.getText("LoadProfilePropertiesDialog.goal_enable"));
        
        final Control committed = _failure_rate_goal.getControl();
        committed.setLayoutData(common_gridding.create());
        
        _failure_rate_goal.setFailureRateGoal(_profile.getFailureRateGoal());
        
        final Group proxy_group = new Group(composite, SWT.NULL);
        proxy_group.setText(TextFactory.getText("Proxy_Configuration"));
        proxy_group.setLayoutData(common_gridding.create());
        
        final RowLayout proxy_layout = new RowLayout(SWT.VERTICAL);
        proxy_layout.fill = true;

        proxy_group.setLayout( proxy_layout );
        
        _proxy_selector = new ProxyStrategyConfigurationModifier(proxy_group, _profile.getProxyConfiguration());
        
        return composite;
    }
 
    private Control createDataCollectionSection(Composite parent)
    {
      final Composite control_frame = new Composite(parent, SWT.NONE);
      control_frame.setLayout(new RowLayout(SWT.VERTICAL));
      _data_collection_settings = new ProfileDataCollectionModifier(control_frame, null);
      
      // The modifier is given the profile through this adapter rather than directly.
      final ProfileDataCollectionConfigurationAdapter settings_adapter = new ProfileDataCollectionConfigurationAdapter(_profile);
      _data_collection_settings.setConfiguration(settings_adapter);
      
      return control_frame;
    }

    protected void okPressed() {
       _data_collection_settings.commitChanges();
       _profile.setFailureRateGoal(_failure_rate_goal.getFailureRateGoal());
       // If saving the proxy strategy fails, the dialog stays open, but the data collection
       // settings and failure rate goal written above are already on the profile.
       if (!_proxy_selector.saveStrategy()) return;
       super.okPressed();
       // Runs after the dialog has closed, so editors revalidate against the profile as just
       // updated.
       revalidateOpenEditors();
    }
    
    // asks every open load test configuration editor to refresh its validation
    private void revalidateOpenEditors()
    {
       IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
       for( IWorkbenchWindow window : windows )
       {
          IWorkbenchPage[] pages = window.getPages();
          for( IWorkbenchPage page : pages )
          {
             IEditorReference[] references = page.getEditorReferences();
             for( IEditorReference ref : references )
             {
                // Passing false avoids instantiating editors that have not been restored; those
                // return null and fail the instanceof test, so only live editors refresh.
                IEditorPart editor = ref.getEditor(false);
                if( editor instanceof LoadtestConfigEditor )
                {
                   ((LoadtestConfigEditor)editor).refreshValidation();
                }
             }
          }
       }
    }
    
    public void setActiveTab(int tab_id) {
       _active_tab = tab_id;
       // Before createDialogAreaControl runs, the folder is null, so the id is only stored and
       // applied at creation; afterwards the selection switches at once.
       if( _folder != null ) {
          _folder.setSelection(tab_id);
       }
    }
    
    private final LoadProfile _profile;
    private ProfileDataCollectionModifier _data_collection_settings;
    private FailureRateGoalEditor _failure_rate_goal;
    private ProxyStrategyConfigurationModifier _proxy_selector;
    private CTabFolder _folder;
    
    public static final int TAB_GENERAL = 0;
    public static final int TAB_DATA_COLLECTION = 1;
    
    private int _active_tab = TAB_GENERAL;
}
