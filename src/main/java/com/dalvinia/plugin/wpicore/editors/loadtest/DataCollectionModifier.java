/*
 * Builds the data collection section of a load profile editor as one SWT group: a sample period
 * duration widget, an embedded feature editor, and a "More..." link that opens the profile
 * properties dialog on its data collection tab. setProfile binds a profile. It points the feature
 * editor at that profile and shows its sample period. On the first call it also attaches a
 * listener that writes edited periods back. The link and that listener read _profile when they
 * fire, so setProfile is expected before either is used, and later edits always go to the most
 * recently set profile.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

class DataCollectionModifier
{
  /**
   * Root group returned by getControl; every other widget here is its child.
   */
  private final Group _control;
  final DurationWidget _sample_period;
  final SimpleDataCollectionModifier<ProfileDataCollectionConfigurationAdapter> _data_collection_features;
  
  /**
   * Null until the first setProfile; that null-to-set change is what decides whether the modify
   * listener still has to be attached.
   */
  LoadProfile _profile;
  
  DataCollectionModifier(Composite parent)
  {
    this._control = new Group(parent, SWT.NONE);
    this._control.setText(TextFactory.getText("Data_Collection"));
    // Three columns: the label takes one cell and the duration widget two; on the next row the
    // feature editor spans two and the link takes the third.
    this._control.setLayout(new GridLayout(3, false));
    
    Label sample_period_label = new Label(this._control, SWT.NONE);
    sample_period_label.setText(TextFactory.getText("DataCollectionViewer.sample_period"));
    sample_period_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    
    // EnumSet.range follows enum declaration order, so the widget offers SECONDS through MINUTES
    // inclusive.
    this._sample_period = new DurationWidget(this._control, SWT.NONE, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
    this._sample_period.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    this._data_collection_features = new SimpleDataCollectionModifier<>(this._control, true, null);
    GridData grid = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    grid.verticalIndent = 4;
    this._data_collection_features.getControl().setLayoutData(grid);
    
    final Link more = new Link(this._control, 8388616);
    more.setText("<a>" + TextFactory.getText("More...") + "</a>");
    more.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        // The dialog receives the live profile and edits it in place rather than a copy held here.
        LoadProfilePropertiesDialog dialog = new LoadProfilePropertiesDialog(DataCollectionModifier.this.getControl().getShell(), DataCollectionModifier.this._profile);
        dialog.setActiveTab(LoadProfilePropertiesDialog.TAB_DATA_COLLECTION);
        dialog.setBlockOnOpen(true);
        // Features are reread only when the dialog returns OK, because the dialog may have changed
        // the profile's settings (into a metric configuration of its own when the profile had none).
        if (dialog.open() == Window.OK)
        {
          DataCollectionModifier.this._data_collection_features.setConfiguration(new ProfileDataCollectionConfigurationAdapter(DataCollectionModifier.this._profile));

        }
        
      }
    });
    grid = new GridData(SWT.CENTER, SWT.CENTER, false, false);
    grid.verticalIndent = 4;
    more.setLayoutData(grid);
  }
  
  public void setProfile(LoadProfile profile)
  {
    Assert.isNotNull(profile);
    
    // True only when no profile was bound before, so the listener is attached once; without this
    // check each further setProfile call would stack another listener, and every edit would be
    // written back once per listener.
    boolean first = this._profile == null;
    this._profile = profile;
    // A fresh adapter is wrapped around each new profile, so the feature editor never keeps
    // showing settings of the previous one.
    this._data_collection_features.setConfiguration(new ProfileDataCollectionConfigurationAdapter(profile));
    // Periods above Duration.MINUTES_999 are shown as MINUTES_999, and shorter ones as they are;
    // on the first call the listener is added only after this, so this initial value is not
    // written back through it.
    this._sample_period.setSelection(Duration.min(profile.getSamplePeriodDuration(), Duration.MINUTES_999));
    if (first)
    {
      this._sample_period.addModifyListener(new ModifyListener()
      {
        public void modifyText(ModifyEvent event)
        {
          Duration delay = DataCollectionModifier.this._sample_period.getSelection();
          Duration filtered_value = delay;
          if (delay != filtered_value) {
            DataCollectionModifier.this._sample_period.setSelection(filtered_value);
          }
          // Writes into whatever profile _profile holds when the event fires, not the profile that
          // was current when the listener was added.
          DataCollectionModifier.this._profile.setSamplePeriod(filtered_value);
        }
      });
    }
  }
  
  public Control getControl()
  {
    return this._control;
  }
}
